/*
 * Runs BleConnectionService against an EcgDevice under Robolectric, while Recorder keeps
 * everything the service reports. The connect helper gives the service a user and the device's
 * MAC, scans, lets the device advertise, and waits until the link is set up. Each test starts from
 * Sdk.reset and then drives the device with ECG, lead-off, drops, cached minutes or firmware. It
 * polls with Sdk.await until the expected callbacks, saved files or device commands appear. The
 * tests cover live readings, one file per measured minute, Nordic DFU for YY devices, offline
 * history for device types 2, 11 and 3, and framed firmware for type 3.
 */
package com.torvoro.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dalmemex.broadcastReceiver.FibretManager;
import com.dalmemex.constant.CompareConstant;
import com.torvoro.data.TorvoroUserInfo;
import com.torvoro.operation.TorvoroCallback;
import com.torvoro.utils.Program;

import android.content.Intent;
import android.os.Environment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import no.nordicsemi.android.dfu.DfuBaseService;
import standin.EcgDevice;
import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class BleDeviceTest {

    /** What the service told its callback. */
    static class Recorder implements TorvoroCallback {
        /**
         * Synchronized lists and volatile fields let Sdk.await's polling read values that
         * callbacks wrote on any thread.
         */
        final List<Integer> states = Collections.synchronizedList(new ArrayList<>());
        final List<Integer> hrs = Collections.synchronizedList(new ArrayList<>());
        final List<Boolean> impedance = Collections.synchronizedList(new ArrayList<>());
        final List<String> dfu = Collections.synchronizedList(new ArrayList<>());
        final List<long[]> progress = Collections.synchronizedList(new ArrayList<>());
        volatile int[] filtered;
        /**
         * Starts at -1, so the later wait for 87 cannot pass on the default value.
         */
        volatile float voltage = -1;
        volatile String firmware;

        public void firmVersion(String json) { firmware = json; }
        public void getUploadPath(String path) { }
        public void getBleState(int state) { states.add(state); }
        public void getFileValid(String filePath, int checkSum, int size) { }
        public void localTransProgress(long transferred, long total) { progress.add(new long[]{transferred, total}); }
        public void getVoltage(float value) { voltage = value; }
        public void getImpedance(boolean is, int ohm) { impedance.add(is); }
        public void getRssi(int rssi) { }
        public void getHr(int hr) { hrs.add(hr); }
        public void getPnn50(float pnn50, String msg, int rate) { }
        public void getOrigEcgResult(int[] orig) { }
        public void getFilterEcg(int[] filter) { filtered = filter; }
        public void getGronData(int[] data) { }
        public void getStep(int step) { }
        public void getPos(String position) { }
        public void getAccel(int[] xyz) { }
        public void openTheRecord(String path) { }
        public void setOffState(int offState) { }
        public void dfuStarting() { dfu.add("starting"); }
        public void dfuProgress(int i) { dfu.add("progress " + i); }
        public void dfuError(String error) { dfu.add("error " + error); }
        public void dfuComplete() { dfu.add("complete"); }
        public void test(long id, String timestamp, int seqNum, String msg) { }
        public void getCalories(int calories) { }
        public void initComplete() { }
        public void getTranquillizationResult(String msg) { }
    }

    /** BleConnectionService bound as TorvoroSDKUtils.init binds it (behind the licence check), scanning for the device. */
    static BleConnectionService connect(EcgDevice device, Recorder recorder) throws Exception {
        // Sdk.reset nulls FibretManager's singleton, so it is initialised again on each
        // connection.
        FibretManager.init(RuntimeEnvironment.getApplication());
        BleConnectionService service = Robolectric.buildService(BleConnectionService.class).create().get();
        service.setCallback(recorder);
        TorvoroUserInfo user = new TorvoroUserInfo("13800000020", 1, 170, 62, "1990-05-01", "张三", "13800000020");
        user.setUid("13800000020");
        user.setAccountCode("13800000020");
        service.setUserInfo(user);
        // The MAC is derived from the device's name, and setContains accepts a scan result when
        // CompareConstant matches the result's name to that MAC.
        service.setMac(CompareConstant.getDeviceNo(device.name));
        service.setContains((found, mac) -> CompareConstant.MacMatching(found.getName(), mac));
        // The scan starts first because an advertisement is seen only by scans already running.
        service.startScan();
        device.advertise();
        // set up once the notifications are on and the status query has come
        assertTrue(Sdk.await(() -> recorder.states.contains(2) && recorder.firmware != null && !device.commands.isEmpty(), 15000));
        return service;
    }

    /**
     * Gathers every plain file under folder, descending into subfolders so files in per-minute
     * folders are found; a folder that does not exist gives an empty list, since listFiles returns
     * null.
     */
    private static List<File> minuteFiles(File folder) {
        List<File> files = new ArrayList<>();
        File[] children = folder.listFiles();
        if (children != null) for (File child : children) {
            if (child.isDirectory()) files.addAll(minuteFiles(child));
            else files.add(child);
        }
        return files;
    }

    @Test
    public void theServiceConnectsToTheDeviceAndReadsItsEcgHeartRateBatteryAndFirmware() throws Exception {
        Sdk.reset();
        Program.upDateSDTorvoRoDataPath(Program.TORVORO_PATH);
        EcgDevice device = new EcgDevice("YY-01A2B3C4D5E6", "11:22:33:44:55:66");
        device.heartRate = 75;
        Recorder recorder = new Recorder();

        BleConnectionService service = connect(device, recorder);
        // The first three state reports must be 3, 1, 2, the 2 being the state connect waited for.
        assertEquals(List.of(3, 1, 2), recorder.states.subList(0, 3));
        assertEquals("1.0.8", recorder.firmware);
        device.firmware = "1.0.9";
        // The device now answers with another version, so the callback proves getFirmVersion asked
        // again rather than reusing the first reply.
        service.getFirmVersion(1);
        assertTrue(Sdk.await(() -> "1.0.9".equals(recorder.firmware), 3000));

        // 1900 yields 7600 samples (a minute of 7500 and 100 more, as the next test notes), enough
        // for one ECG minute file.
        device.sendEcg(1900);
        File userData = new File(Program.getDataPathByUid("13800000020"));
        assertTrue(Sdk.await(() -> minuteFiles(userData).stream().anyMatch(f -> f.getName().startsWith("ECGData")), 10000));
        assertEquals(252, recorder.filtered.length);
        assertTrue(Sdk.await(() -> recorder.voltage == 87f, 3000));
        // -1 while a beat is still being counted
        int hr = recorder.hrs.stream().filter(h -> h > 0).reduce((first, second) -> second).orElse(0);
        // The last positive report must be within 2 of the 75 bpm the device was given.
        assertTrue("hr " + hr, Math.abs(hr - 75) <= 2);
        // With the leads on, the latest impedance report is false.
        assertEquals(Boolean.FALSE, recorder.impedance.get(recorder.impedance.size() - 1));

        // With leadOff set, more ECG must turn the latest impedance report true.
        device.leadOff = true;
        device.sendEcg(200);
        assertTrue(Sdk.await(() -> recorder.impedance.get(recorder.impedance.size() - 1), 5000));

        device.disconnect();
        // Once the device drops, the latest state report must be 0.
        assertTrue(Sdk.await(() -> recorder.states.get(recorder.states.size() - 1) == 0, 5000));
        // buildService only created the service, so onDestroy is called by hand to end it.
        service.onDestroy();
    }

    @Test
    public void aMeasuredMinuteIsSavedOnceAndTheNextMinuteStartsEmpty() throws Exception {
        Sdk.reset();
        Program.upDateSDTorvoRoDataPath(Program.TORVORO_PATH);
        EcgDevice device = new EcgDevice("YY-01A2B3C4D5E6", "11:22:33:44:55:66");
        BleConnectionService service = connect(device, new Recorder());
        service.setMeasure(true, 3, 4);

        // a minute (7500 samples) and 100 more
        device.sendEcg(1900);

        File userData = new File(Program.getDataPathByUid("13800000020"));
        assertTrue(Sdk.await(() -> minuteFiles(userData).stream().anyMatch(f -> f.getName().startsWith("ECGData")), 12000));
        // The condition is never true, so this only keeps the looper and device running about a
        // second, time enough for a second file to appear if one were written.
        Sdk.await(() -> false, 1000);
        // Exactly one file: the 100 samples past the minute must not be saved as a minute of their
        // own.
        assertEquals(1, minuteFiles(userData).stream().filter(f -> f.getName().startsWith("ECGData")).count());
        service.onDestroy();
    }

    @Test
    public void upgradeDevice2StartsNordicsDfuAndReportsItsProgress() throws Exception {
        Sdk.reset();
        EcgDevice device = new EcgDevice("YY-01A2B3C4D5E6", "11:22:33:44:55:66");
        Recorder recorder = new Recorder();
        BleConnectionService service = connect(device, recorder);
        // The bytes don't matter; only how the DFU service is started is checked.
        File firmware = new File(RuntimeEnvironment.getApplication().getFilesDir(), "yy-2.3.0.zip");
        Files.write(firmware.toPath(), new byte[]{1, 2, 3});

        service.upgradeDevice2(firmware);

        // For this device, upgradeDevice2 starts DfuService with the device's address and the
        // file's path rather than sending the file itself.
        Intent dfu = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DfuService.class.getName(), dfu.getComponent().getClassName());
        assertEquals("11:22:33:44:55:66", dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(firmware.getPath(), dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        // what Nordic's service broadcasts while it transfers the file to the device
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        // Each broadcast carries the device's address; the service must turn PROGRESS_STARTING
        // into dfuStarting, 42 into dfuProgress(42) and PROGRESS_COMPLETED into dfuComplete.
        for (int progress : new int[]{DfuBaseService.PROGRESS_STARTING, 42, DfuBaseService.PROGRESS_COMPLETED}) {
            broadcasts.sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                    .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, device.address).putExtra(DfuBaseService.EXTRA_DATA, progress));
        }
        broadcasts.sendBroadcast(new Intent(DfuBaseService.BROADCAST_ERROR).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, device.address)
                .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.ERROR_FILE_INVALID).putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_OTHER));

        // Four callbacks in broadcast order; only the error's prefix is checked, as the service
        // builds its text.
        assertTrue(Sdk.await(() -> recorder.dfu.size() == 4, 3000));
        assertEquals(List.of("starting", "progress 42", "complete"), recorder.dfu.subList(0, 3));
        assertTrue(recorder.dfu.get(3).startsWith("error"));
        service.onDestroy();
    }

    /**
     * True if any file below folder has a name starting with prefix and containing minute, e.g.
     * ECGData and 202612170800.
     */
    private static boolean saved(File folder, String prefix, String minute) {
        return minuteFiles(folder).stream().anyMatch(f -> f.getName().startsWith(prefix) && f.getName().contains(minute));
    }

    /** The samples of a saved ECG minute: a gzip file, past its 16-byte header (which holds the time). */
    private static byte[] ecg(File folder, String minute) throws Exception {
        // get() throws when no such file exists, so callers wait on saved first.
        File file = minuteFiles(folder).stream().filter(f -> f.getName().startsWith("ECGData") && f.getName().contains(minute)).findFirst().get();
        try (InputStream in = new GZIPInputStream(new FileInputStream(file))) {
            byte[] bytes = in.readAllBytes();
            // Dropping the header leaves only samples, so two minutes with the same beats compare
            // equal though their times differ.
            return Arrays.copyOfRange(bytes, 16, bytes.length);
        }
    }

    /** The ECG channel's open commands (FF 45 06 01 01 offset), as offsets. */
    private static List<Integer> ecgOpenOffsets(EcgDevice device) {
        // Each offset is bytes 5 to 7, little-endian, masked with 0xff against sign extension; for
        // example, 7488 arrives as 40 1D 00.
        List<Integer> offsets = new ArrayList<>();
        // Iterates while holding the list's lock, as the type-3 test does when it streams it.
        synchronized (device.commands) {
            for (byte[] c : device.commands) {
                if (c[1] == 0x45 && c[3] == 1) offsets.add((c[5] & 0xff) | (c[6] & 0xff) << 8 | (c[7] & 0xff) << 16);
            }
        }
        return offsets;
    }

    /** A device holding two minutes recorded from the given start, and a fresh SDK. */
    private static EcgDevice recording(String name, String address, String start) throws Exception {
        // The device will report two cached minutes starting at start.
        Sdk.reset();
        Program.upDateSDTorvoRoDataPath(Program.TORVORO_PATH);
        EcgDevice device = new EcgDevice(name, address);
        device.cachedMinutes = 2;
        device.recordStart = start;
        return device;
    }

    @Test
    public void offlineHistoryOfDeviceType2IsReadSavedAndResumedAfterADrop() throws Exception {
        EcgDevice device = recording("YY-01A2B3C4D5E6", "11:22:33:44:55:66", "20261217080000");
        device.historyFrameMillis = 15;
        Recorder recorder = new Recorder();
        File userData = new File(Program.getDataPathByUid("13800000020"));

        BleConnectionService service = connect(device, recorder);
        // The drop comes only after the first cached minute is saved, so the second minute must
        // come from the resumed read.
        assertTrue(Sdk.await(() -> saved(userData, "ECGData", "202612170800"), 40000));
        device.disconnect();
        assertTrue(Sdk.await(() -> service.bleState == 0, 5000));

        // No second connect: the service keeps its callback, user and MAC, so scanning and
        // advertising again is enough to reconnect.
        service.startScan();
        device.advertise();
        assertTrue(Sdk.await(() -> saved(userData, "ECGData", "202612170801"), 40000));
        // the resumed minute starts on its minute: at 72 bpm every minute holds the same 72 beats
        assertArrayEquals(ecg(userData, "202612170800"), ecg(userData, "202612170801"));
        // the first connection reads from the start, the second from the first whole minute on (7500 in 96-sample frames)
        List<Integer> offsets = ecgOpenOffsets(device);
        // 7488 = 78 × 96, the start of the last whole 96-sample frame within 7500 samples; 79 × 96
        // = 7584 would run past the minute.
        assertEquals(0, (int) offsets.get(0));
        assertTrue(offsets.toString(), offsets.size() > 1 && offsets.subList(1, offsets.size()).stream().allMatch(o -> o == 7488));
        // 15000 of 15000 is two cached minutes of 7500 samples each.
        assertTrue(Sdk.await(() -> recorder.progress.stream().anyMatch(p -> p[0] == 15000 && p[1] == 15000), 15000));
        // at the end the recorder is restarted (queued behind the channel commands' retries): a new recording, nothing cached
        assertTrue(Sdk.await(() -> device.cachedMinutes == 0 && device.recordStart == null, 40000));
        service.onDestroy();
    }

    @Test
    public void offlineHistoryOfDeviceType11IsReadAndSaved() throws Exception {
        EcgDevice device = recording("mi-rhythm-0A1B2C3", "11:22:33:44:55:77", "20261217090000");
        device.xyzPerMinute = 1450;
        Recorder recorder = new Recorder();
        File userData = new File(Program.getDataPathByUid("13800000020"));

        BleConnectionService service = connect(device, recorder);

        // A name starting mi-rhythm makes the service use device type 11.
        assertEquals(11, service.deviceType);
        assertTrue(Sdk.await(() -> saved(userData, "ECGData", "202612170900") && saved(userData, "ECGData", "202612170901"), 45000));
        // progress weighs XYZ, battery and ECG samples together, and ends complete
        assertTrue(Sdk.await(() -> recorder.progress.stream().anyMatch(p -> p[0] == p[1] && p[1] == 2900 * 10 + 2 * 52 + 15000), 15000));
        assertTrue(Sdk.await(() -> device.cachedMinutes == 0 && device.recordStart == null, 40000));
        // 2900 accelerations: a whole minute and a part, which is saved too
        assertTrue(saved(userData, "Accel", "202612170900") && saved(userData, "Accel", "202612170901"));
        service.onDestroy();
    }

    @Test
    public void offlineHistoryOfDeviceType3IsReadFileByFileAndALostFrameIsAskedForAgain() throws Exception {
        EcgDevice device = recording("FT-ECG-01A2B3C4D5E6", "11:22:33:44:55:88", "20261217070000");
        device.dropFrameOnce = 5;
        Recorder recorder = new Recorder();
        File userData = new File(Program.getDataPathByUid("13800000020"));

        BleConnectionService service = connect(device, recorder);

        // An FT-ECG name makes the service use device type 3.
        assertEquals(3, service.deviceType);
        // the file's time is taken as GMT+8, and each minute is labelled by its end
        assertTrue(Sdk.await(() -> saved(userData, "ECGData", "202612171501") && saved(userData, "ECGData", "202612171502"), 45000));
        synchronized (device.commands) {
            // dropFrameOnce = 5 loses that frame once; a 238-byte command starting 0x89 with 5 in
            // byte 4 shows it was asked for again.
            assertTrue(device.commands.stream().anyMatch(c -> c.length == 238 && c[0] == (byte) 0x89 && c[4] == 5));
        }
        // Here progress is counted per file and must end at 2 of 2.
        assertTrue(Sdk.await(() -> recorder.progress.stream().anyMatch(p -> p[0] == 2 && p[1] == 2), 15000));
        assertTrue(Sdk.await(() -> device.commands.stream().anyMatch(c -> c.length == 20 && c[0] == 0x07 && c[1] == 0x08), 5000));
        service.onDestroy();
    }

    @Test
    public void firmwareOfDeviceType3IsSentInFramesAndTheDevicesAnswerIsReported() throws Exception {
        Sdk.reset();
        EcgDevice device = new EcgDevice("FT-ECG-01A2B3C4D5E6", "11:22:33:44:55:88");
        Recorder recorder = new Recorder();
        BleConnectionService service = connect(device, recorder);
        // The file is not created yet, so the first upgrade must fail.
        File firmware = new File(Environment.getExternalStorageDirectory(), "ft-3.1.0.bin");
        // a file that is not there is reported, and a later upgrade still runs
        service.upgradeDevice2(firmware);
        // A missing file is reported through dfuError with this text; clearing dfu then keeps it
        // apart from the next run.
        assertTrue(Sdk.await(() -> recorder.dfu.contains("error 蓝牙断开"), 10000));
        recorder.dfu.clear();
        Files.write(firmware.toPath(), new byte[3000]);

        service.upgradeDevice2(firmware);

        // 3000 bytes: two blocks of 2048 (and 4 bytes), nine frames of 228 each
        assertTrue(Sdk.await(() -> recorder.dfu.contains("complete"), 20000));
        // 18 = 2 blocks × 9 frames, so the 952 bytes left after the first 2048 still go out as
        // nine frames.
        assertEquals(18, device.firmwareFrames.size());
        assertEquals("starting", recorder.dfu.get(0));
        assertTrue(recorder.dfu.contains("progress 100"));

        recorder.dfu.clear();
        device.firmwareFrames.clear();
        // When the device refuses the firmware, the service reports error 0 and never completes.
        device.refuseFirmware = true;
        service.upgradeDevice2(firmware);
        assertTrue(Sdk.await(() -> recorder.dfu.contains("error 0"), 20000));
        assertFalse(recorder.dfu.contains("complete"));
        service.onDestroy();
    }
}
