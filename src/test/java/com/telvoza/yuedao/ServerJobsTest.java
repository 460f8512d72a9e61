/*
 * Tests for the flows that go through the local SDK server and the Bluetooth scanner:
 * registration, scanning, binding and unbinding, firmware checks, the connection service,
 * broadcast mapping and closing. Before each test, a fresh server lists NUMBER as an allowed
 * device, Bluetooth is prepared, and the app and its Dart executor are started; after each test
 * the server is stopped. register calls registerUser and waits until the app either connects a
 * bound device or starts a scan. lastArguments and toDart read outgoing calls while holding the
 * toDart list's lock, because the app's replies are checked through Sdk.await polling.
 */
package com.telvoza.yuedao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.dalmemex.broadcastReceiver.FibretManager;
import com.torvoro.utils.SharePreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import standin.SdkServer;
import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private static final String HEART = "heart.HeartMethodChannel.android";
    /**
     * DEVICE is the advertised name, and NUMBER is that name without its "YY-" prefix; the bound
     * device's serial is expected to equal NUMBER.
     */
    private static final String DEVICE = "YY-01A2B3C4D5E6";
    private static final String NUMBER = "01A2B3C4D5E6";
    private final Application app = RuntimeEnvironment.getApplication();
    private SdkServer server;
    private MainActivity activity;
    private DartExecutor dart;

    @Before
    public void start() throws Exception {
        server = Sdk.server();
        // Only devices in this list are accepted by the server.
        server.devices.add(NUMBER);
        Sdk.bluetooth();
        activity = Sdk.startApp();
        dart = Sdk.dart(activity);
    }

    @After
    public void stop() {
        // Stops this test's server once the test has finished.
        server.stop();
    }

    private void register(String mobile) throws Exception {
        // a fractional weight is cut to whole kilograms
        dart.callFromDart(HEART, "registerUser", Sdk.user(mobile, "62.5"));
        // registered once the bound device is connecting, or else the scan has started
        assertTrue(Sdk.await(() -> activity.bingDevice != null
                || !shadowOf(Sdk.bluetooth().getBluetoothLeScanner()).getScanCallbacks().isEmpty(), 5000));
    }

    private Object lastArguments(String method) {
        // Holds the list's lock while reading, as toDart() below also does.
        synchronized (dart.toDart) {
            // Searches newest first so the latest call's arguments win; the result is null when
            // the method was never sent.
            for (int i = dart.toDart.size() - 1; i >= 0; i--) {
                if (dart.toDart.get(i).call.method.equals(method)) return dart.toDart.get(i).call.arguments;
            }
        }
        return null;
    }

    @Test
    public void registerUserWithABoundDeviceStartsConnectingToIt() throws Exception {
        // A binding maps a serial to the bound user's mobile and the device name; here the mobile
        // is the user about to register.
        server.bindings.put(NUMBER, new String[]{"13800000001", DEVICE});

        register("13800000001");

        assertTrue(Sdk.await(() -> activity.bingDevice != null, 5000));
        assertEquals(NUMBER, activity.bingDevice.getDeviceSn());
        // The connect service was started with a macBean extra that names DEVICE.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CustomService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getStringExtra("macBean").contains(DEVICE));
    }

    @Test
    public void registerUserWithNoBoundDeviceStartsAScan() throws Exception {
        register("13800000002");

        assertTrue(Sdk.await(() -> !shadowOf(Sdk.bluetooth().getBluetoothLeScanner()).getScanCallbacks().isEmpty(), 5000));
        assertEquals(null, activity.bingDevice);
    }

    @Test
    public void registerUserWithANonNumericWeightSendsRegisterError() throws Exception {
        // A weight that is not a number fails before the server is asked, so no token is issued.
        dart.callFromDart(HEART, "registerUser", Sdk.user("13800000003", "heavy"));

        assertTrue(Sdk.sent(dart, "registerError"));
        assertTrue(server.tokens.isEmpty());
    }

    @Test
    public void registerUserThatTheServerRefusesSendsRegisterError() throws Exception {
        Map<String, String> user = Sdk.user("13800000004", "62");
        // A wrong sign makes the server refuse the registration.
        user.put("sign", "wrong");

        dart.callFromDart(HEART, "registerUser", user);

        assertTrue(Sdk.await(() -> Sdk.sent(dart, "registerError"), 5000));
    }

    @Test
    public void scanDeviceSendsTheAllowedDevicesToDart() throws Exception {
        register("13800000004");
        // The second device is allowed but bound to another mobile, and "Headphones" is not a
        // device name, so only NUMBER should reach Dart.
        server.devices.add("01A2B3C4D5E7");
        server.bindings.put("01A2B3C4D5E7", new String[]{"13900000000", "YY-01A2B3C4D5E7"});

        dart.callFromDart(HEART, "scanDevice", null);
        Sdk.scanSees(DEVICE, "11:22:33:44:55:66");
        Sdk.scanSees("YY-01A2B3C4D5E7", "11:22:33:44:55:67");
        Sdk.scanSees("Headphones", "11:22:33:44:55:68");

        // Waits up to twelve seconds for the list of discovered devices.
        assertTrue(Sdk.await(() -> Sdk.sent(dart, "discoverDevice"), 12000));
        assertEquals(Collections.singletonList(NUMBER), lastArguments("discoverDevice"));
    }

    @Test
    public void bindDeviceBindsADiscoveredDeviceOrReportsTheRefusal() throws Exception {
        register("13800000005");
        dart.callFromDart(HEART, "scanDevice", null);
        Sdk.scanSees(DEVICE, "11:22:33:44:55:66");
        assertTrue(Sdk.await(() -> Sdk.sent(dart, "discoverDevice"), 12000));

        // This serial was never discovered, so within 300 ms neither a success nor a failure is
        // sent.
        dart.callFromDart(HEART, "bindDevice", Collections.singletonMap("deviceName", "FFFFFFFFFFFF"));
        Sdk.await(() -> false, 300);
        assertFalse(Sdk.sent(dart, "bindDeviceSuccess") || Sdk.sent(dart, "bindDeviceFailure"));

        // Bound to another mobile: the bind is refused.
        server.bindings.put(NUMBER, new String[]{"13900000000", DEVICE});
        dart.callFromDart(HEART, "bindDevice", Collections.singletonMap("deviceName", NUMBER));
        assertTrue(Sdk.await(() -> Sdk.sent(dart, "bindDeviceFailure"), 5000));

        // With no binding left the bind succeeds; the server records this user, and the activity
        // and manager both take the device.
        server.bindings.clear();
        dart.callFromDart(HEART, "bindDevice", Collections.singletonMap("deviceName", NUMBER));
        assertTrue(Sdk.await(() -> Sdk.sent(dart, "bindDeviceSuccess"), 5000));
        assertEquals("13800000005", server.bindings.get(NUMBER)[0]);
        assertEquals(NUMBER, activity.bingDevice.getDeviceSn());
        assertEquals(DEVICE, FibretManager.getInstance().macBean.getMac_name());
    }

    @Test
    public void manualBindDeviceBindsTheDeviceWhenTheScanSeesIt() throws Exception {
        register("13800000006");

        // The lower-case tail matches DEVICE's serial but not the first advertised name, so only
        // the second sighting binds.
        dart.callFromDart(HEART, "manualBindDevice", Collections.singletonMap("deviceName", "c4d5e6"));
        Sdk.scanSees("YY-01A2B3FFFFFF", "11:22:33:44:55:60");
        Sdk.scanSees(DEVICE, "11:22:33:44:55:66");

        assertTrue(Sdk.await(() -> Sdk.sent(dart, "bindDeviceSuccess"), 5000));
        assertEquals("13800000006", server.bindings.get(NUMBER)[0]);
    }

    @Test
    public void unBindDeviceUnbindsOrSendsTheServersMessage() throws Exception {
        server.bindings.put(NUMBER, new String[]{"13800000007", DEVICE});
        register("13800000007");
        assertTrue(Sdk.await(() -> activity.bingDevice != null, 5000));

        // The first unbind removes the server binding and reports success.
        dart.callFromDart(HEART, "unBindDevice", null);
        assertTrue(Sdk.await(() -> Sdk.sent(dart, "unBindDeviceSuccess"), 5000));
        assertTrue(server.bindings.isEmpty());

        // A second unbind fails, and the server's message is passed to Dart as the argument.
        dart.callFromDart(HEART, "unBindDevice", null);
        assertTrue(Sdk.await(() -> Sdk.sent(dart, "unBindDeviceFailure"), 5000));
        assertEquals("没有绑定设备", lastArguments("unBindDeviceFailure"));
    }

    @Test
    public void aReportedFirmwareVersionIsCheckedOnTheServer() throws Exception {
        server.bindings.put(NUMBER, new String[]{"13800000008", DEVICE});
        // The firmware table is keyed by the "YY" name prefix and holds the newest version and its
        // file.
        server.firmware.put("YY", new String[]{"2.3.0", "yy-2.3.0.zip"});
        register("13800000008");
        assertTrue(Sdk.await(() -> activity.bingDevice != null, 5000));

        Intent intent = new Intent("com.bodyCode.service.upgrade");
        // controlType 0 reports the device's current firmware version for NUMBER.
        intent.putExtra("controlType", 0);
        intent.putExtra("getFirmVersion", "2.1.0");
        intent.putExtra("MAC_NAME", NUMBER);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);

        assertTrue(Sdk.await(() -> FibretManager.getInstance().getBeanOta() != null, 5000));
        assertEquals("2.3.0", FibretManager.getInstance().getBeanOta().getNewFirmwareAlias());
        assertEquals("2.1.0", FibretManager.getInstance().getBeanOta().getCurrentFirmwareAlias());
        // The reported version is also passed to Dart as getDeviceVersion.
        assertTrue(Sdk.await(() -> "2.1.0".equals(lastArguments("getDeviceVersion")), 1000));
    }

    /**
     * Builds an SDK status broadcast; sdk_type selects which kind of update it carries.
     */
    private static Intent sdk(int type) {
        return new Intent("com.electro.clothes.ApplicationReceiver").putExtra("sdk_type", type);
    }

    /**
     * Each entry reads "method arguments", which matches the strings asserted below.
     */
    private List<String> toDart() {
        List<String> calls = new ArrayList<>();
        synchronized (dart.toDart) {
            for (DartExecutor.ToDart call : dart.toDart) calls.add(call.call.method + " " + call.call.arguments);
        }
        return calls;
    }

    @Test
    public void connectDeviceStartsTheForegroundServiceWhoseLicenceCheckRefuses() throws Exception {
        server.bindings.put(NUMBER, new String[]{"13800000030", DEVICE});
        register("13800000030");
        dart.callFromDart(HEART, "connectDevice", null);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CustomService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getStringExtra("userBean").contains("13800000030"));
        // The service is created and started with that intent as start id 1.
        CustomService service = Robolectric.buildService(CustomService.class, started).create().startCommand(0, 1).get();

        ShadowService shadow = shadowOf(service);
        // The service runs in the foreground with notification id 1215 on the "clothes" channel
        // and saves the device and user in preferences.
        assertEquals(1215, shadow.getLastForegroundNotificationId());
        Notification notification = shadow.getLastForegroundNotification();
        assertEquals("clothes", notification.getChannelId());
        assertTrue(SharePreferenceUtil.getString(service, "InformServiceMAC", "").contains(DEVICE));
        assertTrue(SharePreferenceUtil.getString(service, "InformServiceUserBean", "").contains("13800000030"));
        // refused: the Bluetooth service is never bound
        Sdk.await(() -> false, 300);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void connectDeviceWithNoBoundDeviceSendsConnectError() throws Exception {
        register("13800000030");

        dart.callFromDart(HEART, "connectDevice", null);

        // There is no bound device, so connectError is sent before the call returns; no wait is
        // needed.
        assertTrue(Sdk.sent(dart, "connectError"));
    }

    @Test
    public void theSdksBroadcastsReachDartAsMainActivityMapsThem() throws Exception {
        server.bindings.put(NUMBER, new String[]{"13800000030", DEVICE});
        register("13800000030");
        // Clears earlier calls so only the replies to the broadcasts below are counted.
        dart.toDart.clear();

        // Type 1 carries the connection state, 0 the voltage, 3 the heart rate and 2 the signal;
        // type 10 combines state, voltage and heart rate.
        app.sendBroadcast(sdk(1).putExtra("sdk_state", 2).putExtra("sdk_bluetooth_name", DEVICE));
        app.sendBroadcast(sdk(0).putExtra("sdk_vol", 80));
        app.sendBroadcast(sdk(3).putExtra("sdk_hr", 72));
        app.sendBroadcast(sdk(2).putExtra("sdk_impedance", true));
        app.sendBroadcast(sdk(10).putExtra("sdk_state", 0).putExtra("sdk_vol", 80).putExtra("sdk_hr", 0));
        Sdk.await(() -> false, 200);

        List<String> calls = toDart();
        assertTrue(calls.toString(), calls.contains("deviceStateDidChange 已连接"));
        assertTrue(calls.contains("getDeviceVoltage 80"));
        assertTrue(calls.contains("getHeartRate 72"));
        assertTrue(calls.contains("getDeviceSignal 无信号"));
        // The heart rate of 0 in the type-10 broadcast is not passed on.
        assertFalse(calls.contains("getHeartRate 0"));
        int fail = calls.indexOf("connectDevicesFail null");
        // A type-10 broadcast with state 0 sends connectDevicesFail, followed directly by the
        // disconnected state.
        assertTrue(fail >= 0 && calls.get(fail + 1).equals("deviceStateDidChange 断开"));
    }

    @Test
    public void closeSdkStopsTheScanRemovesTheListenersAndSendsTheStopControl() throws Exception {
        server.bindings.put(NUMBER, new String[]{"13800000030", DEVICE});
        register("13800000030");
        dart.callFromDart(HEART, "scanDevice", null);
        // A scan is running before the close.
        assertFalse(shadowOf(Sdk.bluetooth().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        dart.toDart.clear();

        dart.callFromDart(HEART, "closeSDK", null);

        assertTrue(shadowOf(Sdk.bluetooth().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // The close sends the control broadcast with controlType 5.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                "com.electro.clothes.control".equals(i.getAction()) && i.getIntExtra("controlType", -1) == 5));
        app.sendBroadcast(sdk(1).putExtra("sdk_state", 2));
        app.sendBroadcast(sdk(0).putExtra("sdk_vol", 80));
        Sdk.await(() -> false, 200);
        // After the close, SDK broadcasts no longer reach Dart.
        assertTrue(toDart().toString(), toDart().isEmpty());
    }

    @Test
    public void stopBluetoothScanStopsARunningScan() throws Exception {
        register("13800000030");
        // Registering without a bound device left a scan running.
        assertFalse(shadowOf(Sdk.bluetooth().getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        dart.callFromDart(HEART, "stopBluetoothScan", null);

        assertTrue(shadowOf(Sdk.bluetooth().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }
}
