package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalmemex.broadcastReceiver.FibretManager;
import com.dalmemex.broadcastReceiver.YunYouTransferBroadcastReceiver;
import com.telvoza.yuedao.MainActivity;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import io.flutter.embedding.engine.dart.DartExecutor;

/** Test helpers: a fresh SDK for each test, the app started as Android starts it, and waiting for results. */
public final class Sdk {
    private Sdk() {
    }

    /** The SDK keeps singletons in statics, which outlive one Robolectric test: clear them. */
    public static void reset() throws Exception {
        for (Object[] field : new Object[][]{{FibretManager.class, "fibretManager"}, {YunYouTransferBroadcastReceiver.class, "instance"}}) {
            Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    public static MainActivity startApp() throws Exception {
        reset();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static DartExecutor dart(MainActivity activity) {
        return activity.getFlutterEngine().getDartExecutor();
    }

    /** Runs the main looper until the condition holds, for at most the given time. */
    public static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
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
