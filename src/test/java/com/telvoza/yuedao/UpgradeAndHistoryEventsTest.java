/*
 * Tests for the broadcasts on the firmware-upgrade action. Offline-history progress must reach
 * Dart until the whole history has been read, and controlTypes 1 to 4 must reach the OnUpgrade
 * listener in order. A receiver created while the manager reports state 2 must ask the device for
 * its firmware version.
 */
package com.telvoza.yuedao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dalmemex.bean.BeanGetDevice;
import com.dalmemex.broadcastReceiver.FibretManager;
import com.dalmemex.broadcastReceiver.YunYouTransferBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.engine.dart.DartExecutor;
import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class UpgradeAndHistoryEventsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds an upgrade broadcast whose controlType selects the event.
     */
    private static Intent upgrade(int controlType) {
        return new Intent("com.bodyCode.service.upgrade").putExtra("controlType", controlType);
    }

    @Test
    public void offlineProgressReachesDartUntilAllIsRead() throws Exception {
        MainActivity activity = Sdk.startApp();
        DartExecutor dart = Sdk.dart(activity);
        dart.callFromDart("heart.HeartMethodChannel.android", "initSDK", null);
        FibretManager.getInstance().macBean.setMac_name("YY-01A2B3C4D5E6");
        // Sets the bound device directly instead of going through the server.
        activity.bingDevice = new BeanGetDevice();
        activity.bingDevice.setDeviceSn("01A2B3C4D5E6");
        activity.setConnectDevices();
        // connected: MainActivity listens for the offline history
        app.sendBroadcast(new Intent("com.electro.clothes.ApplicationReceiver").putExtra("sdk_type", 1).putExtra("sdk_state", 2));
        Sdk.await(() -> false, 100);

        // 40 of 100 read: a progress call only.
        app.sendBroadcast(upgrade(5).putExtra("historySum", 100L).putExtra("historyAlready", 40L));
        Sdk.await(() -> false, 100);
        // 100 of 100 read: one more progress call, then the success call, which must be the last
        // call sent.
        app.sendBroadcast(upgrade(5).putExtra("historySum", 100L).putExtra("historyAlready", 100L));
        Sdk.await(() -> false, 100);

        List<String> methods = new ArrayList<>();
        synchronized (dart.toDart) {
            dart.toDart.forEach(c -> methods.add(c.call.method));
        }
        assertEquals(2, methods.stream().filter("uploadOfflineProgress"::equals).count());
        assertEquals("uploadOfflineDataSuccess", methods.get(methods.size() - 1));
    }

    @Test
    public void upgradeBroadcastsReachTheOnUpgradeListeners() throws Exception {
        Sdk.startApp();
        // Initialises the manager directly rather than through the channel.
        FibretManager.init(app);
        List<String> events = new ArrayList<>();
        YunYouTransferBroadcastReceiver.getInstance().setOnFirmwareChange(new YunYouTransferBroadcastReceiver.OnUpgrade() {
            public void dfuStarting() { events.add("starting"); }
            public void dfuError(String error) { events.add("error " + error); }
            public void dfuProgress(int progress) { events.add("progress " + progress); }
            public void dfuComplete() { events.add("complete"); }
        });

        // Types 1 to 4 map to starting, progress, error and complete, and reach the listener in
        // the order they were sent.
        app.sendBroadcast(upgrade(1));
        app.sendBroadcast(upgrade(2).putExtra("progress", 37));
        app.sendBroadcast(upgrade(3).putExtra("error", "0"));
        app.sendBroadcast(upgrade(4));
        Sdk.await(() -> false, 100);

        assertEquals(List.of("starting", "progress 37", "error 0", "complete"), events);
    }

    @Test
    public void theReceiverCreatedWhileConnectedAsksForTheFirmwareVersion() throws Exception {
        Sdk.startApp();
        FibretManager.init(app);
        // State 2 is the connected state used in the offline-progress test above.
        FibretManager.getInstance().state = 2;
        Field instance = YunYouTransferBroadcastReceiver.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clears the singleton through reflection so the next getInstance builds a new receiver.
        instance.set(null, null);

        YunYouTransferBroadcastReceiver.getInstance();

        // The new receiver sends the control broadcast with controlType 11 and setFirmVersion 1.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.electro.clothes.control".equals(i.getAction())
                && i.getIntExtra("controlType", 0) == 11 && i.getIntExtra("setFirmVersion", 0) == 1));
    }
}
