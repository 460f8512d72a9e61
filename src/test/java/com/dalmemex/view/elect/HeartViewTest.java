/*
 * Robolectric tests for the heart-trace pipeline. Samples arrive in an HR-data broadcast and are
 * drawn by the GL surface view behind the Flutter platform view; disposing the view stops its
 * thread. A proxy GL10 captures grid draw calls to check which vertex indices each line uses. With
 * artificial-limb mode on, incoming samples are replaced by a waveform read from an asset.
 * startedForDevice runs initSDK through the heart channel, names the device and starts the
 * manager; sendEcg broadcasts a sample array.
 */
package com.dalmemex.view.elect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dalmemex.broadcastReceiver.FibretManager;
import com.telvoza.yuedao.FlutterHeartView;
import com.telvoza.yuedao.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class HeartViewTest {

    private static FibretManager startedForDevice(MainActivity activity) {
        // initSDK must run before getInstance; elsewhere in these tests the manager is still null
        // until initialisation.
        Sdk.dart(activity).callFromDart("heart.HeartMethodChannel.android", "initSDK", null);
        FibretManager manager = FibretManager.getInstance();
        manager.macBean.setMac_name("FT-ECG-0001");
        manager.startDalmeMex();
        return manager;
    }

    private static void sendEcg(int[] samples) {
        // The samples travel as an int array in the sdk_ecg extra of this action.
        Intent intent = new Intent("com.electro.clothes.HrData");
        intent.putExtra("sdk_ecg", samples);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    @Test
    public void heartViewDrawsTheSamplesOfTheHrDataBroadcastUntilDisposed() throws Exception {
        MainActivity activity = Sdk.startApp();
        startedForDevice(activity);
        FlutterHeartView view = (FlutterHeartView) activity.getFlutterEngine().getPlatformViewsController()
                .createView("android.heartViewID", 7, Collections.singletonMap("id", "ecg"));
        ECGGLSurfaceView ecg = (ECGGLSurfaceView) view.getView();
        int[] samples = new int[20];
        for (int i = 0; i < samples.length; i++) samples[i] = 100 * i;

        sendEcg(samples);

        assertTrue(Sdk.await(() -> ecg.numberPoint == 20, 3000));
        // ECGData stores the samples newest first: index 0 holds sample 19 and index 19 holds
        // sample 0, compared exactly.
        for (int i = 0; i < 20; i++) assertEquals(samples[19 - i], ecg.ECGData[i], 0f);
        view.dispose();
        // Disposing must clear the thread reference within a second and leave drawFlag false.
        assertTrue(Sdk.await(() -> ecg.thread == null, 1000));
        assertFalse(ecg.drawFlag);
        // the Flutter UI may create the view without creation parameters
        activity.getFlutterEngine().getPlatformViewsController().createView("android.heartViewID", 8, null).dispose();
    }

    @Test
    public void inTheTwoThousandPointModeTheTraceGoesPastEightHundredPoints() throws Exception {
        MainActivity activity = Sdk.startApp();
        startedForDevice(activity);
        ECGGLSurfaceView ecg = new ECGGLSurfaceView(activity);
        // In this mode all 850 samples must be counted, not cut off at 800.
        ecg.setEcgMode(ECGGLSurfaceView.ECG_MODE_0);
        ecg.start();

        sendEcg(new int[850]);

        assertTrue(Sdk.await(() -> ecg.numberPoint == 850, 10000));
        // Stops the drawing started above so it does not outlive the test.
        ecg.stop();
    }

    @Test
    public void aResizedGridDrawsOnlyItsOwnVertices() {
        OpenGLECGGrid grid = new OpenGLECGGrid();
        // With a height of 50 and a width of 120 the grid should draw 51 and 121 lines.
        grid.setHighSize(50);
        grid.setWidthSize(120);
        int[] vertices = new int[1];
        List<Integer> lines = new ArrayList<>();
        // glVertexPointer's buffer holds three floats per vertex, so capacity / 3 is the vertex
        // count; each glDrawElements records 1 when its second index falls inside that count, else
        // 0; every call returns null.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (proxy, method, args) -> {
            if (method.getName().equals("glVertexPointer")) vertices[0] = ((FloatBuffer) args[3]).capacity() / 3;
            if (method.getName().equals("glDrawElements")) {
                // & 0xFF reads the index byte as unsigned, so indices 128–255 are not treated as
                // negative.
                int last = ((ByteBuffer) args[3]).get(1) & 0xFF;
                lines.add(last < vertices[0] ? 1 : 0);
            }
            return null;
        });

        grid.drawGrid(gl);

        // 51 horizontal and 121 vertical lines, each between two vertices of its own buffer
        assertEquals(51 + 121, lines.size());
        // No 0 means that no line indexed past the vertex buffer set just before it.
        assertFalse(lines.contains(0));
    }

    @Test
    public void artificialLimbPlaysTheAssetWaveformIntoTheQueue() throws Exception {
        FibretManager manager = startedForDevice(Sdk.startApp());

        manager.setArtificialLimbState(true);
        sendEcg(new int[70]);
        // Waits 100 ms, long enough for the broadcast to be handled.
        Sdk.await(() -> false, 100);

        // Row 0 of assets/artificialLimb.json starts at 0.0 and peaks at 1.199 at index 33; at the default
        // 80 bpm each point is played twice, times 10000.
        List<Integer> queued = new ArrayList<>(manager.queue);
        assertEquals(70, queued.size());
        assertEquals(Integer.valueOf(0), queued.get(0));
        // Index 33 played twice lands at queue slots 66 and 67, and 1.199 × 10000 = 11990.
        assertEquals(Integer.valueOf(11990), queued.get(66));
        assertEquals(Integer.valueOf(11990), queued.get(67));
    }
}
