// The start command: starts the app under Robolectric as Android does (MyApp, then MainActivity on the cached
// engine), with the SDK's server stand-in beside it on this machine (yuedao.baseUrl points the app at it), and
// plays the Flutter UI's part from a script named by -Dscript: one line a call, "channel method [JSON arguments]";
// blank lines and lines starting with # are skipped. Lines for the hosts: "server company ID SIGN" and
// "server device NUMBER" fill the server; "scan NAME ADDRESS" lets the running Bluetooth scans see a device. It prints each
// answer and each call the app makes back to Dart, waiting -Dwait milliseconds (default 6000) after each line.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;
import com.telvoza.yuedao.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import io.flutter.embedding.engine.dart.DartExecutor;

@RunWith(RobolectricTestRunner.class)
public class DartScript {

    @Test
    public void run() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        SdkServer server = new SdkServer(Files.createTempDirectory("sdk-server").toFile());
        System.setProperty("yuedao.baseUrl", server.baseUrl());
        shadowOf(((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        long wait = Long.getLong("wait", 6000);
        int shown = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\s+", 3);
            if (parts[0].equals("server")) {
                String[] words = line.split("\\s+");
                if (words[1].equals("company")) server.companies.put(words[2], words[3]);
                else server.devices.add(words[2]);
                continue;
            }
            if (parts[0].equals("scan")) {
                new EcgDevice(parts[1], parts[2]).advertise();
                shown = settle(dart.toDart, shown, wait);
                continue;
            }
            Object arguments = parts.length > 2 ? new Gson().fromJson(parts[2], Object.class) : null;
            System.out.println("> " + parts[0] + " " + parts[1] + (arguments == null ? "" : " " + arguments));
            System.out.println("< " + dart.callFromDart(parts[0], parts[1], arguments));
            shown = settle(dart.toDart, shown, wait);
        }
    }

    /** Runs the main looper for a while, its clock moving with real time, printing each call back to Dart as it comes. */
    static int settle(List<DartExecutor.ToDart> toDart, int shown, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            while (shown < toDart.size()) {
                System.out.println("  toDart: " + toDart.get(shown++));
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return shown;
    }
}
