/*
 * Robolectric tests that render two ECG canvas views into bitmaps and then probe their pixels and
 * touch handling. The small view must draw normal samples in one colour and the abnormal sample
 * range in another. The scrolling view is checked for paging past the end, a pinch on its pointer,
 * a one-finger drag that moves the start sample, and a two-finger vertical spread that scales the
 * amplitude. A final check starts and stops playback. Helpers build sample lists, draw a laid-out
 * view, search a pixel column for a colour, and create single-pointer touch events.
 */
package com.dalmemex.view.abnormalEcg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EcgCanvasViewsTest {

    /**
     * The values repeat from 0 to 99, so ramp(250) gives 0..99, 0..99, 0..49; the amplitude stays
     * the same however long the list is.
     */
    private static List<Integer> ramp(int n) {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < n; i++) list.add(i % 100);
        return list;
    }

    private static Bitmap draw(View view) {
        // The bitmap takes the view's laid-out size, so layout must run first; a view with zero
        // width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static boolean columnHas(Bitmap bitmap, int x, int color) {
        // A pixel matches when it has any alpha and its RGB equals the colour's RGB, so edge
        // pixels drawn with partial alpha still count.
        for (int y = 0; y < bitmap.getHeight(); y++) if (Color.alpha(bitmap.getPixel(x, y)) > 0 && (bitmap.getPixel(x, y) & 0xFFFFFF) == (color & 0xFFFFFF)) return true;
        return false;
    }

    private static MotionEvent touch(int action, float x, float y) {
        // Down time and event time are both now, with meta state 0; the returned event holds one
        // pointer at (x, y).
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    @Test
    public void smallEcgViewFillsTheSamplesAndMarksTheAbnormalRange() {
        SmallEcgView view = new SmallEcgView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 200, 100);
        view.setEcgColor(0xFF00FF00);
        view.setAbnormalEcgColor(0xFFFF0000);
        // Samples 100 to 150 form the abnormal range that setDataList colours differently.
        view.setAbnStartNumber(100);
        view.setAbnStopNumber(150);

        view.setDataList(ramp(200), 0, 100);
        Bitmap bitmap = draw(view);

        // With 200 samples across 200 px, column 60 lies in the normal part and column 120 inside
        // samples 100–150; the last assert shows the abnormal colour replaces the normal one
        // rather than drawing over it.
        assertTrue(columnHas(bitmap, 60, 0xFF00FF00));
        assertTrue(columnHas(bitmap, 120, 0xFFFF0000));
        assertFalse(columnHas(bitmap, 120, 0xFF00FF00));
    }

    @Test
    public void abnormalEcgViewShowsDragsScalesAndPlaysTheSamples() throws Exception {
        SimpleAbnormalEcgElectView view = new SimpleAbnormalEcgElectView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 400, 200);
        view.setAbnormalEcgColor(0xFFFF0000);
        // The range covers every sample, so any drawn column should show the abnormal colour.
        view.setAbnStartNumber(0);
        view.setAbnStopNumber(100000);
        int[] lastTime = new int[1];
        // The listener keeps only its third argument, the end sample reported after a drag.
        view.setOnTouchEvent((x, time, end) -> lastTime[0] = end);

        view.setDate(ramp(20000));
        // pointCount is the number of samples one screen shows; later expectations are given in
        // terms of it.
        int window = view.pointCount;
        assertEquals(0, view.getStartData());
        assertTrue(columnHas(draw(view), 100, 0xFFFF0000));
        // a start less than a window from the end shows nothing new and does not throw
        view.setStartData(20000 - window / 2);
        // Resets to the first sample so the touch checks begin from 0.
        view.setStartData(0);

        // a pinch begun on the pointer (at 0) while nothing plays starts no playback when released
        view.setTwoOperation(true);
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The first pointer keeps the default id 0, so the two pointers have different ids.
        props[1].id = 1;
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 50));
        // The pointer index 1 is packed into the action bits; both fingers sit at x = 10, 100 px
        // apart vertically.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, new MotionEvent.PointerCoords[]{coords(10, 50), coords(10, 150)}, 0, 0, 1, 1, 0, 0, 0, 0));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 10, 50));
        // isDrawFlag stays false, so lifting the finger did not start playback.
        assertFalse(view.isDrawFlag());

        // drag left by 100 px away from the pointer: 100 samples later
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 390, 50));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 290, 50));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 290, 50));
        // A 100 px drag moves the start by 100 samples, one sample per pixel at this width, and
        // the listener receives start plus one window.
        assertEquals(100, view.getStartData());
        assertEquals(100 + window, lastTime[0]);

        // two fingers spread vertically from 100 to 150 px: amplitude 20 becomes 30; no horizontal
        // spread leaves the speed
        MotionEvent.PointerCoords[] down = {coords(100, 50), coords(100, 150)};
        MotionEvent.PointerCoords[] spread = {coords(100, 25), coords(100, 175)};
        // At pointer-down the fingers are 100 px apart vertically and 0 px apart horizontally.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, down, 0, 0, 1, 1, 0, 0, 0, 0));
        // The move spreads them to 150 px vertically with still no horizontal gap, so 150 / 100 ×
        // 20 gives 30.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, props, spread, 0, 0, 1, 1, 0, 0, 0, 0));
        assertEquals(30, view.getAmplitude());
        // The mode value stays 10 because the horizontal distance did not change.
        assertEquals(10, view.getmEcgMode());
        // then slowly, a pixel a move, on to 200 px: 40
        for (int d = 151; d <= 200; d++) {
            // The fingers sit symmetrically around y = 100, exactly d px apart.
            MotionEvent.PointerCoords[] step = {coords(100, 100 - d / 2f), coords(100, 100 + d / 2f)};
            view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, props, step, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // One-pixel moves must not be lost: the result equals a single jump to 200 px, 200 / 100 ×
        // 20 = 40.
        assertEquals(40, view.getAmplitude());

        view.startDraw();
        // Playback must advance the start from 100 to at least 200 within three seconds.
        assertTrue(Sdk.await(() -> view.getStartData() >= 200, 3000));
        // Stopping ends playback so it does not keep running after the test.
        view.stopDraw();
    }

    /**
     * Only x and y are set; the other axes keep their defaults.
     */
    private static MotionEvent.PointerCoords coords(float x, float y) {
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.x = x;
        c.y = y;
        return c;
    }
}
