/*
 * Tests TorvoroSDKUtils twice over. saveLocalECG writes a minute's samples into the folder Program
 * derives from that minute and phone number, and unzipFile turns the .edx file there into
 * tab-separated CSV. With the placeholder app id and key, init reports a local licence failure and
 * binds nothing.
 */
package com.torvoro.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.torvoro.utils.Program;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class TorvoroSDKUtilsTest {

    @Test
    public void saveLocalEcgWritesTheMinuteFileAndUnzipFileTurnsItIntoCsv() throws Exception {
        Sdk.reset();
        // Sdk.reset cleared Program's storage path, so it is set again before any path is derived.
        Program.upDateSDTorvoRoDataPath(Program.TORVORO_PATH);
        String dir = TorvoroSDKUtils.getInstance().saveLocalECG("13800000000", "202612171230", Arrays.asList(5, -7, 120));

        assertEquals(Program.getDataPathByMinute("202612171230", "13800000000"), dir);
        assertTrue(dir.startsWith(Environment.getExternalStorageDirectory().getPath()));
        File edx = new File(dir, "ECGData_202612171230.edx");
        TorvoroSDKUtils.getInstance().unzipFile(edx);

        List<String> csv = Files.readAllLines(new File(dir, "ECGData_202612171230.csv").toPath());
        long start = Long.parseLong(csv.get(0).split("\t")[0]);
        // Only the first timestamp is read from the file; the rows must rise by 4 from it (start,
        // start+4, start+8) and keep the samples 5, -7, 120 in order.
        assertEquals(Arrays.asList(start + "\t5", (start + 4) + "\t-7", (start + 8) + "\t120"), csv);
    }

    @Test
    public void theLicenceCheckRefusesThePlaceholdersTheServicePasses() {
        String[] result = new String[1];

        TorvoroSDKUtils.getInstance().setContext(RuntimeEnvironment.getApplication(), "YOUR_APP_ID", "YOUR_APP_KEY",
                (ok, content) -> result[0] = ok + " " + content);
        TorvoroSDKUtils.getInstance().init(null);

        assertEquals("false LOCAL CHECK FAIL", result[0]);
        // No bound connection means the check stopped init before BleConnectionService was bound.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }
}
