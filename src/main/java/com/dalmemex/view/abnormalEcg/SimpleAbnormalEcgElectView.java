/*
 * Draws an ECG trace from a list of integer samples, with a vertical pointer, and lets the user
 * drag the pointer, pan the trace, jump through a bottom strip, or pinch to rescale. ECGData holds
 * the visible window newest-first. startData is one past the newest shown sample index, and
 * pointCount is the window length, derived from the measured width and mEcgMode. startDraw runs a
 * thread that advances startData in chunks under ecgLock while onDraw paints the strip and
 * pointer. setTime reports the pointer position and sample indices to the listener after each
 * change.
 */
package com.dalmemex.view.abnormalEcg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class SimpleAbnormalEcgElectView extends View {
    /**
     * Scales pointCount as (usable px / 5 dp) / mEcgMode * 250. At density 2, 5 dp is 10.5 px, so
     * 1000 usable px with mEcgMode 10 gives 95.24 / 10 * 250 = 2380 samples.
     */
    public static final int WalkingSpeedK = 250;
    private OnTouchEvent onTouchEvent;
    private ScaleChange scaleChange;
    /**
     * Divisor in the pointCount formula. setmEcgMode clamps it to 2..1000, so doubling it halves
     * the number of samples shown.
     */
    private int mEcgMode = 10;
    public int pointCount = 800;
    private boolean selfAdaptionAmplitude = false;
    private Paint dynamicPaint;
    private Paint pointPaint;
    private int height;
    private float width;
    private boolean isStart;
    private float per_width;
    private float per_height = 1f;
    /**
     * Sample units that span the whole usable height, since y offset = sample * per_height /
     * perECGSize. At density 2 with amplitude 20 it is 10.5 * 1000 / 20 = 525.
     */
    float perECGSize = 100;
    private int amplitude = 20;
    private final float amplitudeK = dip2px(5);
    /**
     * Milliseconds the drawing thread waits before each chunk of up to 10 samples, so 40 ms plays
     * at most about 250 samples per second.
     */
    private int sleep = 40;

    /**
     * Replaced as a whole by setDate. Every window refill indexes into it relative to startData.
     */
    private List<Integer> dataList = new ArrayList<Integer>();
    /**
     * oneOperation gates the single-finger gestures and twoOperation gates the pinch.
     */
    private boolean oneOperation = true, twoOperation = false;
    private boolean openPanorama = false;
    private int leftEcgColor = 0xFF1FC675;
    private int rightEcgColor = 0xFF9DA1A9;
    private int abnormalEcgColor = 0xFFF83110;

    private float circleRadius = dip2px(3) / 2;
    private float x_change = 0;
    private float view_show_x;
    /**
     * Samples per usable pixel, set in setDate, used to map a touch x in the bottom strip to a
     * sample index.
     */
    private float panorama = 1f;
    private float startMapX = 0;
    private int startData = 0;
    /**
     * Pointer position in sample slots from the left. Segments with index below it take
     * leftEcgColor.
     */
    private int startX = 0;
    private float startPanoramaX = 0;
    /**
     * Current gesture: 0 drags the pointer, 1 pans the trace, 2 scrubs the bottom strip, 3
     * pinches.
     */
    private int touchType = 0;
    private boolean lodDrawFlag = true;
    private float zoomAmplitude, zoomEcgMode;
    private boolean zoomIn = false;
    /**
     * Visible window with index 0 as the newest sample. Its length is pointCount, or the sample
     * count when fewer samples exist.
     */
    float[] ECGData = new float[pointCount];
    /**
     * Guards the window, startData and pointCount against the drawing thread while setDate or
     * setmEcgMode rebuild them.
     */
    public Object ecgLock = new Object();
    private boolean drawFlag = false;
    Thread thread;
    float x1, x2, y1, y2;
    /**
     * Created without a looper argument, so it binds to the constructing thread's looper, and
     * setTime runs there when the drawing thread posts message 0.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                setTime();
            }
        }
    };
    /**
     * Sample indices bounding the abnormal section. Both ends are exclusive in drawPerStrip.
     */
    private int abnStartNumber = 0;
    private int abnStopNumber = 0;

    /**
     * Called with the clamped values after setAmplitude, setmEcgMode and setDate.
     */
    public interface ScaleChange {
        void walkingSpeedChange(int scale);

        void amplitudeChange(int scale);
    }

    /**
     * Receives the pointer x in pixels, the sample index under the pointer, and startData.
     */
    public interface OnTouchEvent {
        void onTouchEvent(float x, int time, int scale);
    }

    public SimpleAbnormalEcgElectView(Context context) {
        super(context);
        init();
    }

    public SimpleAbnormalEcgElectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SimpleAbnormalEcgElectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        height = h;
        width = w;
        // Same formula that setDate and setmEcgMode use, so the window length depends on width,
        // density and mEcgMode.
        pointCount = (int) (((float) (w - getPaddingLeft() - getPaddingRight()) / dip2px(5)) / mEcgMode * WalkingSpeedK);
        perECGSize = amplitudeK * 1000 / amplitude;
        // The pointer starts in the middle of the window.
        startX = pointCount / 2;
        per_width = (float) (w - getPaddingLeft() - getPaddingRight()) * 1f / (float) pointCount;
        per_height = (float) (h - getPaddingTop() - getPaddingBottom()) * 1f;
    }

    private void init() {
        dynamicPaint = new Paint();
        dynamicPaint.setAntiAlias(true);
        dynamicPaint.setStyle(Paint.Style.STROKE);
        dynamicPaint.setStrokeWidth(dip2px(getContext(), 2));
        pointPaint = new Paint();
        pointPaint.setStrokeWidth(2);
        pointPaint.setStyle(Paint.Style.FILL);
        pointPaint.setColor(Color.BLACK);
        pointPaint.setAntiAlias(true);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        initStrip(canvas);
        if (isPoint) {
            initPointer(canvas);
        }
    }

    private void initStrip(Canvas canvas) {
        canvas.save();
        // Puts the origin at the bottom edge, so drawPerStrip uses negative y to draw upward.
        canvas.translate(0, height);
        dynamicPaint.setStyle(Paint.Style.STROKE);
        if (dataList.size() == 0) {
            return;
        }
        if (selfAdaptionAmplitude) {
            // scale the visible samples so their range fits the view height
            float ECGDataMax = 0;
            float ECGDataMin = 0;
            // Max and min both start at 0, so the measured range always includes zero.
            for (int j = 0; j < ECGData.length; j++) {
                if (ECGData[j] > ECGDataMax) {
                    ECGDataMax = ECGData[j];
                }
                if (ECGData[j] < ECGDataMin) {
                    ECGDataMin = ECGData[j];
                }
            }
            float number = ECGDataMax - ECGDataMin;
            if (number != 0) {
                // per_height / 5 * 2.5 is half the height, so the factor is 2 and perECGSize
                // becomes twice the range. A range of 400 gives 800, so the trace fills half the
                // usable height.
                perECGSize = per_height / (float) (per_height - per_height / 5 * 2.5) * number;
            }
        } else {
            perECGSize = amplitudeK * 1000 / amplitude;
        }

        // Stops one short because segment i joins window entries i and i + 1.
        for (int i = 0; i < ECGData.length - 1; i++) {
            drawPerStrip(canvas, i);
        }
        canvas.restore();
    }

    private void initPointer(Canvas canvas) {
        // Pointer pixel x. A pointer at slot 0 or less draws nothing.
        float stX = per_width * startX;
        if (stX <= 0)
            return;
        if (dataList.size() == 0) {
            return;
        }
        canvas.save();
        canvas.restore();
        canvas.save();
        stX = stX + x_change;
        view_show_x = stX;
        if (stX < 0) {
            stX = 0;
            view_show_x = 0;
        }
        // Border lines at the bottom and top of the view, drawn before the pointer line and its
        // two end circles.
        pointPaint.setColor(0xFFF1F1F1);
        canvas.drawLine(0, 0, width, 0, pointPaint);
        canvas.drawLine(0, -height, width, -height, pointPaint);
        pointPaint.setColor(Color.BLACK);
        canvas.drawLine(stX, -circleRadius, stX, -height, pointPaint);
        canvas.drawCircle(stX, -circleRadius, circleRadius, pointPaint);
        canvas.drawCircle(stX, -(height - circleRadius), circleRadius, pointPaint);

    }

    private void drawPerStrip(Canvas canvas, int i) {

        canvas.save();
        // ECGData is stored newest-first, so map the drawing position back to its data index
        int l = startData - (ECGData.length - i - 1);
        if (i < startX) {
            dynamicPaint.setColor(leftEcgColor);
        } else {
            dynamicPaint.setColor(rightEcgColor);
        }
        // Applied after the left/right choice, so the abnormal colour overrides it.
        if (l > abnStartNumber && l < abnStopNumber) {
            dynamicPaint.setColor(abnormalEcgColor);
        }
        float y1, y2;
        // With the bottom strip open, the trace centre rises to 0.6 of the usable height above the
        // bottom padding (300 px instead of 250 for a 500 px height), leaving room for the strip.
        if (openPanorama) {
            y1 = -ECGData[ECGData.length - i - 1] * per_height / perECGSize - getPaddingBottom() - (per_height + per_height / 5) / 2;
            y2 = -ECGData[ECGData.length - i - 2] * per_height / perECGSize - getPaddingBottom() - (per_height + per_height / 5) / 2;
        } else {
            y1 = -ECGData[ECGData.length - i - 1] * per_height / perECGSize - getPaddingBottom() - per_height / 2;
            y2 = -ECGData[ECGData.length - i - 2] * per_height / perECGSize - getPaddingBottom() - per_height / 2;
        }
        canvas.drawLine(getPaddingLeft() + per_width * i, y1, getPaddingLeft() + per_width * i + per_width, y2, dynamicPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction() & event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // The playback state at touch down is restored on ACTION_UP, which restarts the thread
            // if playback was running before a pan or pinch.
            lodDrawFlag = drawFlag;
            if (oneOperation) {
                float stX = event.getX();
                isStart = true;
                // A touch in the bottom fifth of the height scrubs the strip only while the
                // panorama is open.
                if ((height - event.getY()) < height / 5 && openPanorama) {
                    touchType = 2;
                    startPanoramaX = stX;
                    upDatePanorama();
                } else if (stX > view_show_x - 100 && stX < view_show_x + 100) {
                    touchType = 0;
                    startX = (int) (stX / per_width);
                    // Rounds the touch to a slot, stepping up once the remainder reaches 5 px.
                    if (stX % per_width >= 5) {
                        startX += 1;
                    }
                } else {
                    touchType = 1;
                    // Panning pauses playback.
                    startMapX = stX;
                    drawFlag = false;
                }
            }
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            if (twoOperation) {
                touchType = 3;
                zoomAmplitude = amplitude;
                zoomEcgMode = mEcgMode;
                // Pointer 0 and pointer 1 positions become the reference spreads for the first
                // pinch move.
                y2 = event.getY(1);
                x2 = event.getX(1);
                y1 = event.getY(0);
                x1 = event.getX(0);
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (touchType == 0 && oneOperation) {
                if (dataList.size() == 0) {
                    return true;
                }
                if (isStart) {
                    // Clamps the pointer to the padded area and rounds to the nearest slot. The
                    // half-slot threshold here differs from the 5 px one used at touch down.
                    if (event.getX() < width) {
                        if (event.getX() >= (width - getPaddingRight())) {
                            startX = (int) ((width - getPaddingRight()) / per_width);
                            if ((width - getPaddingRight()) % per_width >= per_width / 2) {
                                startX += 1;
                            }
                        } else if (event.getX() <= getPaddingLeft()) {
                            startX = (int) ((float) getPaddingLeft() / per_width);
                            if (getPaddingLeft() % per_width >= per_width / 2) {
                                startX += 1;
                            }
                        } else {
                            startX = (int) (event.getX() / per_width);
                            if (event.getX() % per_width >= per_width / 2) {
                                startX += 1;
                            }
                        }
                        invalidate();
                    }
                }
                setTime();

            } else if (touchType == 1 && oneOperation) {
                // Panning needs a full window, so it is ignored while there are fewer samples than
                // pointCount.
                if (dataList.size() < pointCount) {
                    return true;
                }
                float edX = event.getX();
                // One pixel moves one sample. Dragging right 40 px from startData 3000 gives 2960,
                // showing older data. The result is clamped between pointCount and the sample
                // count.
                if ((startData - (int) (edX - startMapX)) > dataList.size()) {
                    startData = dataList.size();
                } else {
                    startData -= (int) (edX - startMapX);
                    if (startData < pointCount) {
                        startData = pointCount;
                    }
                }
                // Resets the reference so the next move applies only its own delta.
                startMapX = edX;
                try {

                    ECGData.clone();
                    for (int i = 0; i < pointCount; i++) {
                        // Refills the window newest-first from the pointCount samples ending
                        // before startData.
                        ECGData[pointCount - 1 - i] = dataList.get(startData - pointCount + i);
                    }
                    invalidate();
                } catch (Exception e) {
                }
                setTime();
            } else if (touchType == 2 && oneOperation) {
                if (dataList.size() == 0) {
                    return true;
                }
                if (isStart) {
                    if (event.getY() < height && event.getX() < width) {
                        // Keeps the strip position inside the padded area before mapping it to
                        // samples.
                        if (event.getX() >= (width - getPaddingRight())) {
                            startPanoramaX = width - getPaddingRight();
                        } else if (event.getX() <= getPaddingLeft()) {
                            startPanoramaX = getPaddingLeft();
                        } else {
                            startPanoramaX = event.getX();
                        }
                        upDatePanorama();
                    }
                }
            } else if (touchType == 3 && twoOperation) {

                try {
                    // Skips a move while a previous scale step is still running.
                    if (!zoomIn) {
                        zoomIn = true;
                        float y = Math.abs(event.getY(0) - event.getY(1));
                        float lastY = Math.abs(this.y1 - this.y2);
                        float x = Math.abs(event.getX(0) - event.getX(1));
                        float lastX = Math.abs(this.x1 - this.x2);

                        x1 = event.getX(0);
                        y1 = event.getY(0);
                        x2 = event.getX(1);
                        y2 = event.getY(1);

                        // Vertical finger spread scales amplitude and horizontal spread scales
                        // mEcgMode. Moving the fingers from 100 px to 150 px apart vertically
                        // turns amplitude 20 into 30. The scales add up unrounded over the
                        // gesture, so a slow pinch counts, and a last spread of 0 gives no ratio.
                        if (lastY > 0) zoomAmplitude = zoomAmplitude * y / lastY;
                        if (lastX > 0) zoomEcgMode = zoomEcgMode * x / lastX;
                        setAmplitude(Math.round(zoomAmplitude));
                        setmEcgMode(Math.round(zoomEcgMode));

                        zoomIn = false;
                    }
                } catch (Exception e) {
                    zoomIn = false;
                }

            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            isStart = false;
            // Only a pan or a pinch rebuilds the window and restores the playback state saved at
            // touch down.
            if (touchType != 0 && (touchType == 1 || touchType == 3)) {
                try {
                    if (dataList.size() >= pointCount) {
                        ECGData.clone();
                        for (int i = 0; i < pointCount; i++) {
                            ECGData[pointCount - 1 - i] = dataList.get(startData - pointCount + i);
                        }
                        drawFlag = lodDrawFlag;
                        invalidate();
                        if (drawFlag) {
                            startDraw();
                        }
                    }
                } catch (Exception e) {
                }

            }


        }
        return true;
    }

    private void upDatePanorama() {
        // Maps the strip x to the centre sample, keeps the window inside the data, then puts
        // startData half a window past it. With 10000 samples over 1000 px, x = 500 gives 5000,
        // and pointCount 2000 gives startData 6000.
        int tempdata = (int) (startPanoramaX * panorama);
        if (tempdata <= pointCount / 2) {
            tempdata = pointCount / 2;
        }
        if (tempdata >= dataList.size() - (pointCount / 2)) {
            tempdata = dataList.size() - pointCount / 2;
        }
        startData = tempdata + pointCount / 2;
        try {
            ECGData.clone();
            for (int i = 0; i < pointCount; i++) {
                ECGData[pointCount - 1 - i] = dataList.get(startData - pointCount + i);
            }
            invalidate();
        } catch (Exception e) {
        }
        setTime();
    }

    /**
     * Starts a thread only when none is running. Otherwise it just re-sets drawFlag, which keeps
     * the existing loop going.
     */
    public void startDraw() {
        drawFlag = true;
        if (thread == null) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    int data1;
                    while (drawFlag) {
                        try {
                            // Playback ends by itself once startData reaches the last sample.
                            if (dataList.size() != (startData)) {
                                int length = 10;
                                // Chunks of 10 samples, fewer near the end of the data.
                                if (dataList.size() - startData < 10)
                                    length = dataList.size() - startData;
                                int[] data2 = new int[length];
                                try {
                                    Thread.sleep(sleep);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // startData advances and the window shifts under ecgLock, which
                                // also guards the samples, window and pointCount that setDate and
                                // setmEcgMode replace.
                                synchronized (ecgLock) {
                                    for (int i = 0; i < length; i++) {
                                        data1 = dataList.get(startData + i);
                                        data2[i] = data1;
                                    }
                                    startData += length;

                                    float[] values = new float[length];
                                    for (int i = 0; i < length; i++) {
                                        values[i] = data2[i];
                                    }
                                    // shift the shown samples back and put the new chunk at the front
                                    for (int i = (pointCount - length - 1); i >= 0; i--) {
                                        ECGData[i + length] = ECGData[i];
                                    }
                                    for (int i = 0; i < length; i++) {
                                        ECGData[(length - 1) - i] = values[i];
                                    }
                                }
                                // Uses postInvalidate because this runs off the UI thread.
                                postInvalidate();
                                Message message = new Message();
                                message.what = 0;
                                handler.sendMessage(message);
                            } else {
                                drawFlag = false;
                            }
                        } catch (Exception e1) {
                            continue;
                        }
                    }
                    // Cleared so that a later startDraw creates a new thread.
                    thread = null;
                }
            });
            thread.start();
        }
    }

    public void setDate(List<Integer> dataList) {
        synchronized (ecgLock) {
            this.dataList = dataList;
            // Samples per usable pixel for the bottom strip. It depends on width, so the view
            // needs its size before this runs.
            panorama = dataList.size() / (width - getPaddingLeft() - getPaddingRight());
            // This first fill shows the oldest samples, starting at index 0.
            if (pointCount > dataList.size()) {
                ECGData = new float[dataList.size()];
                startData = dataList.size();
            } else {
                ECGData = new float[pointCount];
                startData = pointCount;
            }
            for (int i = 0; i < ECGData.length; i++) {
                ECGData[ECGData.length - 1 - i] = dataList.get(i);
            }
            pointCount = (int) (((width - getPaddingLeft() - getPaddingRight()) / dip2px(5)) / mEcgMode * WalkingSpeedK);
            // Keeps the pointer at the same pixel while pointCount changes. startX 100 at 0.5 px
            // per slot is 50 px, which becomes slot 200 at 0.25 px.
            float pointerX = startX * per_width;
            per_width = (width - getPaddingLeft() - getPaddingRight()) / pointCount;
            startX = (int) (pointerX / per_width);
            if ((pointerX % per_width) > (per_width / 2)) {
                startX += 1;
            }

            // The window shrinks to the sample count when the data is shorter than the new
            // pointCount. startData is raised to at least pointCount so the refill indexes stay in
            // range.
            if (pointCount > this.dataList.size()) {
                ECGData = new float[this.dataList.size()];
                startData = this.dataList.size();
            } else {
                if (startData < pointCount) {
                    startData = pointCount;
                }
                ECGData = new float[pointCount];
            }
            for (int i = 0; i < ECGData.length; i++) {
                ECGData[ECGData.length - 1 - i] = this.dataList.get(startData - ECGData.length + i);
            }
        }
        if (scaleChange != null) {
            scaleChange.walkingSpeedChange(mEcgMode);
        }
        invalidate();
        setTime();
    }

    public int getAmplitude() {
        return amplitude;
    }

    public void setAmplitude(int amplitude) {
        // Clamps to 1..1000000 and updates perECGSize so the next draw uses the new scale without
        // self-adaption.
        if (amplitude < 1) amplitude = 1;
        if (amplitude > 1000000) amplitude = 1000000;
        this.amplitude = amplitude;
        perECGSize = amplitudeK * 1000 / amplitude;
        if (scaleChange != null) {
            scaleChange.amplitudeChange(amplitude);
        }
        invalidate();
    }

    public int getmEcgMode() {
        return mEcgMode;
    }

    /**
     * Rebuilds pointCount, per_width, startX and the window the same way setDate does, then
     * notifies listeners and redraws.
     */
    public void setmEcgMode(int mEcgMode) {

        if (mEcgMode < 2) mEcgMode = 2;
        if (mEcgMode > 1000) mEcgMode = 1000;
        this.mEcgMode = mEcgMode;
        synchronized (ecgLock) {
            pointCount = (int) (((width - getPaddingLeft() - getPaddingRight()) / dip2px(5)) / mEcgMode * WalkingSpeedK);
            float pointerX = startX * per_width;
            per_width = (width - getPaddingLeft() - getPaddingRight()) / pointCount;
            startX = (int) (pointerX / per_width);
            if ((pointerX % per_width) > (per_width / 2)) {
                startX += 1;
            }
            if (pointCount > dataList.size()) {
                ECGData = new float[dataList.size()];
                startData = dataList.size();
            } else {
                if (startData < pointCount) {
                    startData = pointCount;
                }
                ECGData = new float[pointCount];
            }
            for (int i = 0; i < ECGData.length; i++) {
                ECGData[ECGData.length - 1 - i] = dataList.get(startData - ECGData.length + i);
            }
        }
        if (scaleChange != null) {
            scaleChange.walkingSpeedChange(mEcgMode);
        }
        invalidate();
        setTime();
    }


    private boolean isPoint = true;

    /**
     * Adds 0.5 for rounding but returns a float, unlike the int overload below.
     */
    private float dip2px(float dpValue) {
        float scale = getResources().getDisplayMetrics().density;
        return dpValue * scale + 0.5f;
    }

    private void setTime() {
        if (onTouchEvent != null) {
            // The middle argument is the sample index under the pointer: oldest shown index plus
            // startX.
            onTouchEvent.onTouchEvent(startX * per_width, startData - pointCount + startX, startData);
        }
    }

    /**
     * Returns the index of the oldest shown sample, the inverse of setStartData.
     */
    public int getStartData() {
        return startData - pointCount;
    }

    public void setStartData(int start) {
        // The window is refilled only when pointCount samples fit before the new startData.
        // Otherwise only startData changes.
        startData = pointCount + start;
        if (dataList.size() >= startData) {
            ECGData.clone();
            for (int i = 0; i < pointCount; i++) {
                ECGData[pointCount - 1 - i] = dataList.get(startData - pointCount + i);
            }
            setTime();
            invalidate();
        }
    }

    public ScaleChange getScaleChange() {
        return scaleChange;
    }

    public void setScaleChange(ScaleChange scaleChange) {
        this.scaleChange = scaleChange;
    }

    public void stopDraw() {
        // The drawing thread finishes its current chunk, exits its loop and clears its reference.
        this.drawFlag = false;
    }

    public boolean isDrawFlag() {
        return drawFlag;
    }

    public OnTouchEvent getOnTouchEvent() {
        return onTouchEvent;
    }

    public void setOnTouchEvent(OnTouchEvent onTouchEvent) {
        this.onTouchEvent = onTouchEvent;
    }

    public int getAbnStartNumber() {
        return abnStartNumber;
    }

    public void setAbnStartNumber(int abnStartNumber) {
        this.abnStartNumber = abnStartNumber;
    }

    public int getAbnStopNumber() {
        return abnStopNumber;
    }

    public void setAbnStopNumber(int abnStopNumber) {
        this.abnStopNumber = abnStopNumber;
    }

    /**
     * Integer pixel size, used for the trace stroke width.
     */
    public int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public boolean isOneOperation() {
        return oneOperation;
    }

    public void setOneOperation(boolean oneOperation) {
        this.oneOperation = oneOperation;
    }

    public boolean isTwoOperation() {
        return twoOperation;
    }

    public void setTwoOperation(boolean twoOperation) {
        this.twoOperation = twoOperation;
    }

    public int getSleep() {
        return sleep;
    }

    public void setSleep(int sleep) {
        this.sleep = sleep;
    }

    public boolean isSelfAdaptionAmplitude() {
        return selfAdaptionAmplitude;
    }

    public void setSelfAdaptionAmplitude(boolean selfAdaptionAmplitude) {
        // Redraws at once because initStrip recomputes perECGSize from this flag on every draw.
        this.selfAdaptionAmplitude = selfAdaptionAmplitude;
        invalidate();
    }

    public boolean isOpenPanorama() {
        return openPanorama;
    }

    /**
     * Takes effect on the next draw and touch, moving the trace centre and enabling the strip
     * gesture.
     */
    public void setOpenPanorama(boolean openPanorama) {
        this.openPanorama = openPanorama;
    }

    public void setLeftEcgColor(int leftEcgColor) {
        this.leftEcgColor = leftEcgColor;
    }

    public void setRightEcgColor(int rightEcgColor) {
        this.rightEcgColor = rightEcgColor;
    }

    public void setAbnormalEcgColor(int abnormalEcgColor) {
        this.abnormalEcgColor = abnormalEcgColor;
    }
}
