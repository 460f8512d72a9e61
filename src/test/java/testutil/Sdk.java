package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.dalmemex.broadcastReceiver.FibretManager;
import com.dalmemex.broadcastReceiver.UploadFilesUtils;
import com.dalmemex.broadcastReceiver.YunYouTransferBroadcastReceiver;
import com.telvoza.yuedao.MainActivity;
import com.torvoro.utils.Program;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import io.flutter.embedding.engine.dart.DartExecutor;
import standin.EcgDevice;
import standin.SdkServer;

/** Test helpers: a fresh SDK for each test, the app started as Android starts it, and waiting for results. */
public final class Sdk {
    private Sdk() {
    }

    /** The SDK keeps singletons and the storage path in statics, which outlive one Robolectric test: clear them. */
    public static void reset() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (Object[] field : new Object[][]{{FibretManager.class, "fibretManager"}, {YunYouTransferBroadcastReceiver.class, "instance"}, {UploadFilesUtils.class, "instance"}, {Program.class, "sdDirString"}}) {
            Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    public static MainActivity startApp() throws Exception {
        reset();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The SDK's server stand-in, with company "c1" (sign "s1") and the app pointed at it. */
    public static SdkServer server() throws Exception {
        SdkServer server = new SdkServer(Files.createTempDirectory("sdk-server").toFile());
        server.companies.put("c1", "s1");
        System.setProperty("yuedao.baseUrl", server.baseUrl());
        return server;
    }

    public static BluetoothAdapter bluetooth() {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (!adapter.isEnabled()) shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** A device with this name advertises: the scans running now see it. */
    public static void scanSees(String name, String address) {
        new EcgDevice(name, address).advertise();
    }

    /** registerUser as the Flutter UI sends it. */
    public static Map<String, String> user(String mobile, String weight) {
        Map<String, String> user = new HashMap<>();
        user.put("companyId", "c1");
        user.put("sign", "s1");
        user.put("mobile", mobile);
        user.put("name", "张三");
        user.put("sex", "1");
        user.put("weight", weight);
        user.put("height", "170");
        user.put("brithday", "1990-05-01");
        user.put("deviceName", "");
        return user;
    }

    public static DartExecutor dart(MainActivity activity) {
        return activity.getFlutterEngine().getDartExecutor();
    }

    /** Runs the main looper until the condition holds, for at most the given time. */
    public static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // the main looper's clock moves on with real time, so delayed work runs when it is due
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }

    public static boolean sent(DartExecutor dart, String method) {
        synchronized (dart.toDart) {
            return dart.toDart.stream().anyMatch(c -> c.call.method.equals(method));
        }
    }
}
