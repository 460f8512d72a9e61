/*
 * Robolectric tests that run the SDK against a local SdkServer and check registration, device
 * scanning, hourly zip uploads, chunked uploads and device status sync end to end. Each test
 * registers with its own phone number, so server-side records do not mix. Callback results are
 * collected into arrays or lists and polled with Sdk.await under a timeout, because the SDK
 * answers asynchronously.
 */
package com.dalmemex.broadcastReceiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.dalmemex.bean.MacBean;
import com.dalmemex.listener.OnResultListener;
import com.dalmemex.upload.IRequest;
import com.dalmemex.upload.RequestUpload;
import com.dalmemex.upload.UploadServerUtils;
import com.telvoza.yuedao.CustomService;
import com.torvoro.operation.TorvoroSDKUtils;
import com.torvoro.utils.Program;
import com.torvoro.utils.ToolJson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import standin.SdkServer;
import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class SdkServerCallsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SdkServer server;

    @Before
    public void start() throws Exception {
        // Order matters: the server starts, SDK state is reset, then FibretManager is initialized
        // and pointed at the server's base URL, so every request in the test reaches this server.
        server = Sdk.server();
        Sdk.reset();
        FibretManager.init(app);
        FibretManager.getInstance().setBaseUrl(server.baseUrl());
    }

    @After
    public void stop() {
        // Stops this test's server so it does not outlive the test.
        server.stop();
    }

    /** registerUserBySDK as MainActivity calls it; the answer: null for success, else the error message. */
    private String register(String phoneNumber, String sign) throws Exception {
        // Slot 0 marks that some callback ran, and slot 1 holds the error message. An array is
        // used because the anonymous listener cannot assign a local variable.
        String[] answer = new String[2];
        FibretManager.getInstance().registerUserBySDK(1, 62, 170, "1990-05-01", "张三", phoneNumber, sign, "c1", new OnResultListener() {
            @Override
            public void onsucceed() {
                answer[0] = "done";
            }

            @Override
            public void onError(String errorCode, String msg) {
                answer[0] = "done";
                answer[1] = msg;
            }
        });
        // Fails if neither callback arrives within 5000 ms. On success, slot 1 is still null.
        assertTrue(Sdk.await(() -> answer[0] != null, 5000));
        return answer[1];
    }

    @Test
    public void aRefusedSignReachesTheListenersOnError() throws Exception {
        // A refused sign arrives through onError with the server's message, and no token is kept,
        // so getToken returns "".
        assertEquals("签名错误", register("13800000010", "wrong"));
        assertEquals("", FibretManager.getInstance().getToken());
    }

    @Test
    public void theScanTimesOutOnlyWhenTheServerAllowsNoneOfTheDevicesFound() throws Exception {
        register("13800000011", "s1");
        // Allows this serial for the just-registered user on the server side.
        server.devices.add("01A2B3C4D5E6");
        ScanningBluetooth scanning = new ScanningBluetooth();
        Sdk.bluetooth();
        scanning.init(app);
        List<String> events = new ArrayList<>();
        scanning.setOnscanBindingResultListener(new ScanningBluetooth.OnScanBindingResultListener() {
            @Override
            public void onBluetoothList(List<MacBean> beans) {
                events.add("list " + beans.size());
            }

            @Override
            public void onScanTimeout() {
                events.add("timeout");
            }

            @Override
            public void onError(String msg, String code) {
                events.add("error " + msg);
            }
        });

        // the last round's answer comes after the timeout check: two rounds, so the check sees the first answer
        scanning.startScan(2);
        // The advertised name is the serial with a "YY-" prefix, and the scan must report it as
        // one device.
        Sdk.scanSees("YY-01A2B3C4D5E6", "11:22:33:44:55:66");
        // Two rounds give two events, each a list of one.
        assertTrue(Sdk.await(() -> events.size() == 2, 14000));
        // A wait that always runs out, so any late extra event lands before the exact compare
        // below.
        Sdk.await(() -> false, 300);
        assertEquals(Arrays.asList("list 1", "list 1"), events);

        events.clear();
        // With no allowed device, the same two-round scan must end in a timeout and report no
        // list.
        server.devices.clear();
        scanning.startScan(2);
        assertTrue(Sdk.await(() -> events.contains("timeout"), 14000));
        assertFalse(events.contains("list 1"));
    }

    @Test
    public void upDataBeanUploadsEachHoursZipUntilNoneIsLeft() throws Exception {
        UploadFilesUtils uploads = UploadFilesUtils.getInstance();
        IRequest<String> ignored = new IRequest<String>() {
            @Override
            public void onNext(String tag, String s) {
            }

            @Override
            public void onError(String tag, String code, String error) {
            }
        };
        // upDataBean returns UNREGISTERED before registration. After registration, with no files
        // saved yet, it returns NO_FILE.
        assertEquals(uploads.UNREGISTERED, uploads.upDataBean(app, "DalmeMex", ignored));
        register("13800000012", "s1");
        assertEquals(uploads.NO_FILE, uploads.upDataBean(app, "DalmeMex", ignored));

        // minute files where the service keeps them (FtSdkService.setSdPath), in two hours
        Program.upDateSDTorvoRoDataPath("DalmeMex");
        // Two minutes fall in the 09 hour and one in the 10 hour, so two zips are expected, each
        // named after its hour's last minute: 0931, holding two files, and 1015.
        for (String minute : new String[]{"202612170930", "202612170931", "202612171015"}) {
            TorvoroSDKUtils.getInstance().saveLocalECG("13800000012", minute, Arrays.asList(1, 2, 3));
        }
        File userData = new File(Program.getDataPathByUid("13800000012"));
        // a folder that is not a dated one is left alone
        File stray = new File(userData, "notes/drafts/a.edx");
        stray.getParentFile().mkdirs();
        Files.write(stray.toPath(), new byte[]{1});
        List<String> sent = new ArrayList<>();
        IRequest<String> recorder = new IRequest<String>() {
            @Override
            public void onNext(String tag, String s) {
                // Only the name of the tag is kept, so the compare does not depend on the local
                // path.
                sent.add(new File(tag).getName());
            }

            @Override
            public void onError(String tag, String code, String error) {
            }
        };

        // this call's listener hears of the uploads, not the first caller's
        assertEquals(uploads.TO_UPLOAD, uploads.upDataBean(app, "DalmeMex", recorder));

        File first = server.received("13800000012", "HistoryData_202612171015.zip");
        File second = server.received("13800000012", "HistoryData_202612170931.zip");
        // Waits until both zips reach the server and no dated entry containing "2026" remains in
        // the user's data folder.
        assertTrue(Sdk.await(() -> first.exists() && second.exists() && !Arrays.toString(userData.list()).contains("2026"), 10000));
        assertTrue(Sdk.await(() -> sent.size() == 2, 2000));
        // The newest hour is sent first: 1015 before 0931.
        assertEquals(List.of("HistoryData_202612171015.zip", "HistoryData_202612170931.zip"), sent);
        assertTrue(stray.exists());
        try (ZipFile zip = new ZipFile(second)) {
            // The 09 hour zip holds the 0930 and 0931 minute files.
            assertEquals(2, zip.size());
        }
    }

    @Test
    public void theServiceSyncsTheDeviceStatus() throws Exception {
        register("13800000013", "s1");
        FibretManager manager = FibretManager.getInstance();
        // The bound device is set on the manager by hand. The user, device, phone and token then
        // go to the service as intent extras.
        manager.macBean.setMac_name("YY-01A2B3C4D5E6");
        manager.macBean.setMac("01A2B3C4D5E6");
        Intent intent = new Intent(app, CustomService.class);
        intent.putExtra("userBean", ToolJson.toJson(manager.userBean));
        intent.putExtra("macBean", ToolJson.toJson(manager.macBean));
        intent.putExtra("phoneNumber", manager.getPhoneNumber());
        intent.putExtra("token", manager.getToken());
        // Robolectric creates the service, then delivers onStartCommand with flags 0 and start id
        // 1.
        Robolectric.buildService(CustomService.class, intent).create().startCommand(0, 1);

        // Reports status 2. The wait below accepts any synced entry for this phone with status "2"
        // and the bound serial.
        manager.uploadingBluetooth(2);

        // the service's own loop syncs a status too, in either order
        assertTrue(Sdk.await(() -> server.statuses.getOrDefault("13800000013", List.of()).stream()
                .anyMatch(s -> "2".equals(s.get("status").getAsString())
                        && "01A2B3C4D5E6".equals(s.get("deviceSn").getAsString())), 5000));
    }

    /** uploadSplitFile in chunks of 1000 bytes: "next" or "error". */
    private String uploadSplit(File file) throws Exception {
        // Exactly one callback is expected, and whichever runs fills the slot.
        String[] result = new String[1];
        new UploadServerUtils(new RequestUpload() {
            @Override
            public void onNext(String urls, String tag) {
                result[0] = "next";
            }

            @Override
            public void onError(String msg, String tag) {
                result[0] = "error";
            }
        }).uploadSplitFile(file, 1000, server.baseUrl() + "/split", "13800000014", FibretManager.getInstance().getToken());
        assertTrue(Sdk.await(() -> result[0] != null, 10000));
        return result[0];
    }

    @Test
    public void uploadSplitFileSendsChunksThatTheServerJoins() throws Exception {
        register("13800000014", "s1");
        // 2500 bytes at 1000 per chunk gives three chunks: 1000, 1000 and a short last one of 500.
        byte[] content = new byte[2500];
        // (byte)(i * 7) varies the content, so a chunk joined out of place fails the byte compare.
        for (int i = 0; i < content.length; i++) content[i] = (byte) (i * 7);
        // with an extension or without
        for (String name : new String[]{"ECG_202612171230.dat", "ECG_202612171231"}) {
            File file = new File(app.getFilesDir(), name);
            Files.write(file.toPath(), content);

            assertEquals("next", uploadSplit(file));
            // The joined file must match the original byte for byte, and no ".part" file may
            // remain.
            assertArrayEquals(content, Files.readAllBytes(server.received("13800000014", file.getName()).toPath()));
            assertFalse(new File(server.received("13800000014", file.getName()) + ".part").exists());
        }

        // This file was never written, so it does not exist and the upload must end in onError.
        assertEquals("error", uploadSplit(new File(app.getFilesDir(), "ECG_202612171232.dat")));
    }

    @Test
    public void aTargetedScanBindsTheDeviceEachTimeItIsStarted() throws Exception {
        register("13800000015", "s1");
        server.devices.add("01A2B3C4D5E6");
        ScanningBluetooth scanning = new ScanningBluetooth();
        Sdk.bluetooth();
        scanning.init(app);
        List<String> answers = new ArrayList<>();
        OnResultListener listener = new OnResultListener() {
            @Override
            public void onsucceed() {
                answers.add("bound");
            }

            @Override
            public void onError(String errorCode, String msg) {
                answers.add("error " + msg);
            }
        };

        // no getUserDevice lookup first; then bound again, as after an unbind
        for (int times = 1; times <= 2; times++) {
            // Each round scans for the serial directly and must add exactly one more answer.
            scanning.startScan("01A2B3C4D5E6", listener);
            Sdk.scanSees("YY-01A2B3C4D5E6", "11:22:33:44:55:66");
            int expected = times;
            assertTrue(Sdk.await(() -> answers.size() == expected, 5000));
        }
        assertEquals(List.of("bound", "bound"), answers);
        // Only the first key of the server's bindings is checked, and it must be the serial.
        assertEquals("01A2B3C4D5E6", server.bindings.keySet().iterator().next());
    }
}
