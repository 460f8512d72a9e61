package com.telvoza.yuedao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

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
import java.util.List;

import io.flutter.embedding.engine.dart.DartExecutor;
import standin.SdkServer;
import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class SdkBroadcastsTest {
    private static final String HEART = "heart.HeartMethodChannel.android";
    private static final String DEVICE = "YY-01A2B3C4D5E6";
    private static final String NUMBER = "01A2B3C4D5E6";
    private final Application app = RuntimeEnvironment.getApplication();
    private SdkServer server;
    private MainActivity activity;
    private DartExecutor dart;

    @Before
    public void start() throws Exception {
        server = Sdk.server();
        server.devices.add(NUMBER);
        Sdk.bluetooth();
        activity = Sdk.startApp();
        dart = Sdk.dart(activity);
    }

    @After
    public void stop() {
        server.stop();
    }

    private void register(boolean bound) throws Exception {
        if (bound) server.bindings.put(NUMBER, new String[]{"13800000030", DEVICE});
        dart.callFromDart(HEART, "registerUser", Sdk.user("13800000030", "62"));
        assertTrue(Sdk.await(() -> activity.bingDevice != null
                || !shadowOf(Sdk.bluetooth().getBluetoothLeScanner()).getScanCallbacks().isEmpty(), 5000));
    }

    private static Intent sdk(int type) {
        return new Intent("com.electro.clothes.ApplicationReceiver").putExtra("sdk_type", type);
    }

    private List<String> toDart() {
        List<String> calls = new ArrayList<>();
        synchronized (dart.toDart) {
            for (DartExecutor.ToDart call : dart.toDart) calls.add(call.call.method + " " + call.call.arguments);
        }
        return calls;
    }

    @Test
    public void connectDeviceStartsTheForegroundServiceWhoseLicenceCheckRefuses() throws Exception {
        register(true);
        dart.callFromDart(HEART, "connectDevice", null);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CustomService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getStringExtra("userBean").contains("13800000030"));
        CustomService service = Robolectric.buildService(CustomService.class, started).create().startCommand(0, 1).get();

        ShadowService shadow = shadowOf(service);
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
        register(false);

        dart.callFromDart(HEART, "connectDevice", null);

        assertTrue(Sdk.sent(dart, "connectError"));
    }

    @Test
    public void theSdksBroadcastsReachDartAsMainActivityMapsThem() throws Exception {
        register(true);
        dart.toDart.clear();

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
        assertFalse(calls.contains("getHeartRate 0"));
        int fail = calls.indexOf("connectDevicesFail null");
        assertTrue(fail >= 0 && calls.get(fail + 1).equals("deviceStateDidChange 断开"));
    }

    @Test
    public void closeSdkStopsTheScanRemovesTheListenersAndSendsTheStopControl() throws Exception {
        register(true);
        dart.callFromDart(HEART, "scanDevice", null);
        assertFalse(shadowOf(Sdk.bluetooth().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        dart.toDart.clear();

        dart.callFromDart(HEART, "closeSDK", null);

        assertTrue(shadowOf(Sdk.bluetooth().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                "com.electro.clothes.control".equals(i.getAction()) && i.getIntExtra("controlType", -1) == 5));
        app.sendBroadcast(sdk(1).putExtra("sdk_state", 2));
        app.sendBroadcast(sdk(0).putExtra("sdk_vol", 80));
        Sdk.await(() -> false, 200);
        assertTrue(toDart().toString(), toDart().isEmpty());
    }

    @Test
    public void stopBluetoothScanStopsARunningScan() throws Exception {
        register(false);
        assertFalse(shadowOf(Sdk.bluetooth().getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        dart.callFromDart(HEART, "stopBluetoothScan", null);

        assertTrue(shadowOf(Sdk.bluetooth().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }
}
