package com.telvoza.yuedao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalmemex.broadcastReceiver.FibretManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import standin.SdkServer;
import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private static final String HEART = "heart.HeartMethodChannel.android";
    private static final String DEVICE = "YY-01A2B3C4D5E6";
    private static final String NUMBER = "01A2B3C4D5E6";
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

    private void register(String mobile) throws Exception {
        dart.callFromDart(HEART, "registerUser", Sdk.user(mobile, "62.5"));
        // registered once the bound device is connecting, or else the scan has started
        assertTrue(Sdk.await(() -> activity.bingDevice != null
                || !shadowOf(Sdk.bluetooth().getBluetoothLeScanner()).getScanCallbacks().isEmpty(), 5000));
    }

    private Object lastArguments(String method) {
        synchronized (dart.toDart) {
            for (int i = dart.toDart.size() - 1; i >= 0; i--) {
                if (dart.toDart.get(i).call.method.equals(method)) return dart.toDart.get(i).call.arguments;
            }
        }
        return null;
    }

    @Test
    public void registerUserWithABoundDeviceStartsConnectingToIt() throws Exception {
        server.bindings.put(NUMBER, new String[]{"13800000001", DEVICE});

        register("13800000001");

        assertTrue(Sdk.await(() -> activity.bingDevice != null, 5000));
        assertEquals(NUMBER, activity.bingDevice.getDeviceSn());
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
        dart.callFromDart(HEART, "registerUser", Sdk.user("13800000003", "heavy"));

        assertTrue(Sdk.sent(dart, "registerError"));
        assertTrue(server.tokens.isEmpty());
    }

    @Test
    public void scanDeviceSendsTheAllowedDevicesToDart() throws Exception {
        register("13800000004");
        server.devices.add("01A2B3C4D5E7");
        server.bindings.put("01A2B3C4D5E7", new String[]{"13900000000", "YY-01A2B3C4D5E7"});

        dart.callFromDart(HEART, "scanDevice", null);
        Sdk.scanSees(DEVICE, "11:22:33:44:55:66");
        Sdk.scanSees("YY-01A2B3C4D5E7", "11:22:33:44:55:67");
        Sdk.scanSees("Headphones", "11:22:33:44:55:68");

        assertTrue(Sdk.await(() -> Sdk.sent(dart, "discoverDevice"), 12000));
        assertEquals(Collections.singletonList(NUMBER), lastArguments("discoverDevice"));
    }

    @Test
    public void bindDeviceBindsADiscoveredDeviceOrReportsTheRefusal() throws Exception {
        register("13800000005");
        dart.callFromDart(HEART, "scanDevice", null);
        Sdk.scanSees(DEVICE, "11:22:33:44:55:66");
        assertTrue(Sdk.await(() -> Sdk.sent(dart, "discoverDevice"), 12000));

        dart.callFromDart(HEART, "bindDevice", Collections.singletonMap("deviceName", "FFFFFFFFFFFF"));
        Sdk.await(() -> false, 300);
        assertFalse(Sdk.sent(dart, "bindDeviceSuccess") || Sdk.sent(dart, "bindDeviceFailure"));

        server.bindings.put(NUMBER, new String[]{"13900000000", DEVICE});
        dart.callFromDart(HEART, "bindDevice", Collections.singletonMap("deviceName", NUMBER));
        assertTrue(Sdk.await(() -> Sdk.sent(dart, "bindDeviceFailure"), 5000));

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

        dart.callFromDart(HEART, "unBindDevice", null);
        assertTrue(Sdk.await(() -> Sdk.sent(dart, "unBindDeviceSuccess"), 5000));
        assertTrue(server.bindings.isEmpty());

        dart.callFromDart(HEART, "unBindDevice", null);
        assertTrue(Sdk.await(() -> Sdk.sent(dart, "unBindDeviceFailure"), 5000));
        assertEquals("没有绑定设备", lastArguments("unBindDeviceFailure"));
    }

    @Test
    public void aReportedFirmwareVersionIsCheckedOnTheServer() throws Exception {
        server.bindings.put(NUMBER, new String[]{"13800000008", DEVICE});
        server.firmware.put("YY", new String[]{"2.3.0", "yy-2.3.0.zip"});
        register("13800000008");
        assertTrue(Sdk.await(() -> activity.bingDevice != null, 5000));

        Intent intent = new Intent("com.bodyCode.service.upgrade");
        intent.putExtra("controlType", 0);
        intent.putExtra("getFirmVersion", "2.1.0");
        intent.putExtra("MAC_NAME", NUMBER);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);

        assertTrue(Sdk.await(() -> FibretManager.getInstance().getBeanOta() != null, 5000));
        assertEquals("2.3.0", FibretManager.getInstance().getBeanOta().getNewFirmwareAlias());
        assertEquals("2.1.0", FibretManager.getInstance().getBeanOta().getCurrentFirmwareAlias());
        assertTrue(Sdk.await(() -> "2.1.0".equals(lastArguments("getDeviceVersion")), 1000));
    }
}
