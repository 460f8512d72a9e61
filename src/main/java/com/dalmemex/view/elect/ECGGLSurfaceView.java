/*
 * Plots a scrolling ECG trace with OpenGL ES over a grid drawn by OpenGLECGGrid. start() runs a
 * background thread that takes samples ten at a time from FibretManager's shared queue under its
 * ecgLock. It pushes them onto the front of ECGData and passes the window to drawECG. drawECG
 * picks a vertical centre and gain, writes Y values into vertexArray and requests a render.
 * DrawScene then copies vertexArray into a native buffer and draws it as a line strip, with an
 * optional highlight dot and screen capture. X positions come from initVertexArray and change only
 * when the mode or grid size changes.
 */
package com.dalmemex.view.elect;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.dalmemex.R;
import com.dalmemex.broadcastReceiver.FibretManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Date;

import javax.microedition.khronos.opengles.GL10;

public class ECGGLSurfaceView extends GLSurfaceView implements IOpenGLPainter {
    
    private OpenGLECGGrid grid = new OpenGLECGGrid();
    /**
     * View height in pixels from onSizeChanged; while it is 0 the auto gain in drawECG is 0 and
     * the trace lies flat.
     */
    private int height = 0;
    private float width;
    
    /**
     * Overwritten by initVertexArray, which both constructors call; it also serves there as the
     * running X cursor.
     */
    float currX = grid.START_X_HLINE;
    float deltaX = grid.UNIT_SIZE / 10.0f;
    float max_y = 0.8f;//波形最大值
    float min_y = -0.8f;//波形最小值
    float top_y = 1.6f;//坐标系最大值
    float bottom_y = -1.6f;//坐标系最小值
    /**
     * Y in GL units that the data value middleY is drawn at.
     */
    float middle_y = 0;
    /**
     * Count of vertices drawn by DrawScene's line strip; drawECG sets it to the window length and
     * reset zeroes it.
     */
    int pointNumber = 0;
    /**
     * Holds x,y,z for each of MAX_POINT points; x and z are set by initVertexArray, and y is
     * rewritten by drawECG.
     */
    float[] vertexArray = new float[MAX_POINT * 3];
    ByteBuffer vbb;
    FloatBuffer vertex;
    /**
     * Extremes of the latest window; prevMaxY and prevMinY hold the range the centre was last
     * computed from.
     */
    float maxY;
    float minY;
    float prevMaxY;
    float prevMinY;
    /**
     * Data value drawn at middle_y, the midpoint of the range last accepted.
     */
    float middleY;
    /**
     * X and Z are copied from the vertex at highlightPointPosition; Y is refreshed each frame in
     * drawHighlightPoint.
     */
    float[] highlightPointVert = new float[3];
    /**
     * Replaced by half the mode's point count when the constructor runs getDeltaX, e.g. 400 in
     * ECG_MODE_3.
     */
    int highlightPointPosition = 169;
    /**
     * False until a window of at least 85 points has set the centre; nothing is plotted before
     * that.
     */
    boolean normalized = false;
    /**
     * ECG_VOLTAGE_MODE_4 makes drawECG scale by view height instead of using this as a fixed gain.
     */
    float perECGSize = ECG_VOLTAGE_MODE_4;
    /**
     * Changed only through setEcgMode, which accepts just the four ECG_MODE values.
     */
    private int mEcgMode = ECG_MODE_3;
    /**
     * Set by getDeltaX for the current mode, which hands it on to mTotalEcgPoint, the drawing
     * thread's cap.
     */
    public int mTotalPointNumber = ECG_MODE_3_TOTAL_POINT;
    /**
     * Each mode id maps to how many samples span the grid width, so fewer points give wider
     * spacing per sample.
     */
    public static final int ECG_MODE_0 = 1;
    public static final int ECG_MODE_1 = 2;
    public static final int ECG_MODE_2 = 3;
    public static final int ECG_MODE_3 = 4;
     
    public static final int ECG_MODE_0_TOTAL_POINT = 2000;
    public static final int ECG_MODE_1_TOTAL_POINT = 1000;
    public static final int ECG_MODE_2_TOTAL_POINT = 15000;
    public static final int ECG_MODE_3_TOTAL_POINT = 800;

    /**
     * 每个波形大小
     */
    public static final int MAX_POINT = 15750;

    /**
     * Voltage ids are read by setVoltageMode; any other int passed there is stored as the gain
     * itself.
     */
    public static final int ECG_VOLTAGE_MODE_0 = 0;
    public static final int ECG_VOLTAGE_MODE_1 = 1;
    public static final int ECG_VOLTAGE_MODE_2 = 2;
    public static final int ECG_VOLTAGE_MODE_3 = 3;
    public static final int ECG_VOLTAGE_MODE_4 = 4;

    private int waveformColor; // 波形颜色
    private int canvasBackgroundColor; // 画布背景颜色
    
    /**
     * drawECG calls notifyCanvasReady on the first accepted window and asks stopPainting before
     * each render; DrawScene asks getCapture each frame and hands the grabbed frame to onCaptured.
     */
    public interface CanvasReadyCallback {
        void notifyCanvasReady();
        
        void onPaintingStopped(float progress);
        
        boolean stopPainting();
        
        void onCaptured(Bitmap bitmap);
        
        boolean getCapture();
    }
    
    CanvasReadyCallback callback = null;
    private Date drawDate = null;
    
    /**
     * Render mode is on demand, so a frame is drawn only after requestRender from drawECG, reset
     * or redrawForCapture.
     */
    public ECGGLSurfaceView(Context context) {
        super(context);
        initColor();
        setRenderer(new OpenGLRenderer(this));
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        initVertexArray();
    }
    
    public ECGGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initColor();
        setRenderer(new OpenGLRenderer(this));
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        initVertexArray();
    }
    
    private void initColor() {
        // 默认波形颜色
        waveformColor = getResources().getColor(R.color.theme_color_g);
        // 画面背景颜色 白色
        canvasBackgroundColor = getResources().getColor(R.color.white);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        height = h;
        width = w;
    }
    
    public void setCallback(CanvasReadyCallback callback) {
        this.callback = callback;
    }
    
    /**
     * Turns one window of raw samples (index 0 newest) into vertex Y values and triggers a render.
     * The centre is set on the first window of 85 or more samples, and afterwards only when the
     * max or min moves by over a quarter of the previous range. For example, with a previous range
     * of 100..300 (range 200, limit 50), a new max of 360 moves the centre to the new midpoint.
     * Shorter windows before that are ignored.
     */
    public void drawECG(float[] ecgArray, int length) {
        if (length == 0) {
            return;
        }
        if (!normalized && length >= 85) {
            if (null != callback) {
                callback.notifyCanvasReady();
            }
            maxY = ecgArray[0];
            minY = ecgArray[0];
            for (int i = 1; i < length; i++) {
                if (ecgArray[i] > maxY) {
                    maxY = ecgArray[i];
                }
                if (ecgArray[i] < minY) {
                    minY = ecgArray[i];
                }
            }
            prevMaxY = maxY;
            prevMinY = minY;
            middleY = (minY + (maxY - minY) * 0.5f);
            normalized = true;
        } else if (normalized) {
            maxY = ecgArray[0];
            minY = ecgArray[0];
            for (int i = 1; i < length; i++) {
                if (ecgArray[i] > maxY) {
                    maxY = ecgArray[i];
                }
                if (ecgArray[i] < minY) {
                    minY = ecgArray[i];
                }
            }
            // 波形范围变化超过 25% 时重新计算中线
            if ((maxY - prevMaxY) > 0.25f * (prevMaxY - prevMinY) ||
                    ((prevMinY - minY) > 0.25f * (prevMaxY - prevMinY)) ||
                    ((prevMaxY - maxY) > 0.25f * (prevMaxY - prevMinY)) ||
                    ((minY - prevMinY) > 0.25f * (prevMaxY - prevMinY))) {
                prevMaxY = maxY;
                prevMinY = minY;
                middleY = minY + (maxY - minY) * 0.5f;
            }
        }

        if (normalized) {
            float gridHeight = max_y - min_y;
            float maxHeight = maxY - minY;
            // Flat window: every point goes to the grid's vertical middle, -0.8 + 0.5*1.6 = 0.
            if (Float.compare(maxHeight, 0.0f) == 0) {
                for (int i = 0; i < length; i++) {
                    vertexArray[i * 3 + 1] = min_y + 0.5f * gridHeight;
                }
            } else if (perECGSize == ECG_VOLTAGE_MODE_4) {
                float ecgHeight = 0.0f;
                if (height != 0) {
                    maxHeight = maxY - minY;
                    if (maxHeight < 20) {
                        ecgHeight = 0;
                    } else {
                        ecgHeight = (2.0f * height) / maxHeight / (grid.VCellNum * 17);
                    }
                }
                for (int i = 0; i < length; i++) {
                    vertexArray[i * 3 + 1] = middle_y + (ecgArray[i] - middleY) * ecgHeight;
                }
            } else {
                for (int i = 0; i < length; i++) {
                    vertexArray[i * 3 + 1] = middle_y + (ecgArray[i] - middleY) * perECGSize;
                }
            }
            // Only the first length vertices are drawn; later entries keep older Y values.
            pointNumber = length;
            // When the callback reports a stop, no frame is requested and onPaintingStopped
            // receives 0.
            if (callback != null && callback.stopPainting()) {
                callback.onPaintingStopped(0);
            } else {
                requestRender();
            }
        }
    }
    
    int numberPoint;
    private static final int DRAW_SCALE = 1;
    /**
     * Sliding window with the newest sample at index 0; 15750 slots cover ECG_MODE_2's 15000
     * points plus room for the 10-sample shift.
     */
    float[] ECGData = new float[ECG_MODE_2_TOTAL_POINT + 750];
    /**
     * Cap on the window length, copied from mTotalPointNumber by getDeltaX.
     */
    int mTotalEcgPoint = ECG_MODE_3_TOTAL_POINT;
    /**
     * Loop condition of the drawing thread; stop and reset clear it.
     */
    boolean drawFlag = false;
    
    Thread thread;
    
    /**
     * Starts the sampling thread if none exists. If an earlier thread has not yet exited, it
     * simply keeps running, because drawFlag is set true again first.
     */
    public void start() {
        drawFlag = true;
        if (thread == null) {
            /*积压过多时丢弃 queue 中的旧数据*/
            if (FibretManager.getInstance().queue.size() > 1000) {
                // Drops the 700 oldest samples, taking the lock once per poll, when more than 1000
                // are waiting.
                for (int i = 0; i < 700; i++) {
                    synchronized (FibretManager.getInstance().ecgLock) {
                        FibretManager.getInstance().queue.poll();
                    }
                }
            }
            
            if (thread == null) {
                thread = new Thread(new Runnable() {
                    public void run() {
                        int[] mRawDataTemp = new int[10];
                        while (drawFlag) {
                            try {
                                // The pause sets the scroll speed, since at most one batch is
                                // taken per sleep.
                                Thread.sleep(FibretManager.getInstance().speed );
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            boolean flag = false;
                            // 每次从队列取 10 个点
                            synchronized (FibretManager.getInstance().ecgLock) {
                                // A batch is taken only when a full 10 samples are queued.
                                if (FibretManager.getInstance().queue.size() >= 10) {
                                    flag = true;
                                    for (int i = 0; i < 10; i++) {
                                        try {
                                            mRawDataTemp[i] = (int) getEcg(FibretManager.getInstance().queue.poll().intValue());
                                        } catch (Exception e) {
                                            // A failing poll zeroes that slot and discards the
                                            // whole batch, although its samples have already left
                                            // the queue.
                                            mRawDataTemp[i] = 0;
                                            flag = false;
                                        }
                                    }
                                }
                            }
                            if (!flag) {
                                continue;
                            }
                            float f[] = new float[10];
                            for (int i = 0; i < 10; i++) {
                                f[i] = mRawDataTemp[i] * 1.0f;
                            }
                            //平移
                            if (numberPoint <= mTotalEcgPoint - 10) {
                                if (numberPoint != 0) {
                                    for (int j = numberPoint - 1; j >= 0; j--) {
                                        ECGData[j + 10] = ECGData[j];
                                    }
                                }
                            } else {
                                for (int j = numberPoint - 10 - 1; j >= 0; j--) {
                                    ECGData[j + 10] = ECGData[j];
                                }
                            }
                            for (int i = 0; i < 10; i++) {
                                // The reversed copy puts the last polled sample at index 0,
                                // keeping newest-first order.
                                ECGData[10 - 1 - i] = f[i];
                            }
                            numberPoint += 10;
                            // Keeps the window length at mTotalEcgPoint once full.
                            if (numberPoint >= mTotalEcgPoint) {
                                numberPoint = mTotalEcgPoint;
                            }
                            drawECG(ECGData, numberPoint);
                        }
                        // On exit the window is emptied and thread is nulled, so the next start
                        // builds a new thread.
                        ECGData = new float[ECG_MODE_2_TOTAL_POINT + 750];
                        numberPoint = 0;
                        // 判图关闭 清空数据
                        reset();
                        thread = null;
                    }
                });
                thread.start();
            }
        }
    }
    
    /**
     * Returns 0 instead of the sample whenever FibretManager's isFoll is 0.
     */
    public static float getEcg(float v) {
        if (FibretManager.getInstance().isFoll == 0) {
            return 0.0f;
        }else {
            return v;
        }
    }

    /**
     * Stops the thread loop, clears the drawn count and centre, and requests a frame so only the
     * grid shows.
     */
    public void reset() {
        drawFlag = false;
        pointNumber = 0;
        normalized = false;
        requestRender();
    }
    
    /**
     * The sampling thread may still draw one more batch after its current sleep; it then clears
     * ECGData and calls reset again before exiting.
     */
    public void stop() {
        drawFlag = false;
        reset();
    }
    
    /**
     * Runs on the GL thread and reads vertexArray, pointNumber and normalized, which drawECG
     * writes from the sampling thread.
     */
    @Override
    public void DrawScene(GL10 gl) {
        int[] rgb = separationRGB(canvasBackgroundColor);
        // Channels are scaled by 1/256 into GL's 0..1 colour range; the stored alpha is ignored.
        gl.glClearColor(Float.valueOf(rgb[0]) / 256, Float.valueOf(rgb[1]) / 256, Float.valueOf(rgb[2]) / 256, 1.0f);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        // fill vertex buffer
        if (vbb == null) {
            vbb = ByteBuffer.allocateDirect(vertexArray.length * 4);
            vbb.order(ByteOrder.nativeOrder());
            vertex = vbb.asFloatBuffer();
        }
        vertex.put(vertexArray);
        vertex.position(0);
        
        gl.glLoadIdentity();
        // The grid sits at z -4; the trace is moved to -3.9999, just in front of it.
        gl.glTranslatef(0, 0, -4);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        
        // draw grid
        grid.drawGrid(gl);
        
        // draw ecg array
        int[] rgb0 = separationRGB(waveformColor);
        gl.glColor4f(Float.valueOf(rgb0[0]) / 256, Float.valueOf(rgb0[1]) / 256, Float.valueOf(rgb0[2]) / 256, 1.0f);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glFlush();// 刷新 OpenGL。

        gl.glLoadIdentity();
        gl.glTranslatef(0, 0, -3.9999f);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glLineWidth(6.0f);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertex);
        gl.glDisable(GL10.GL_TEXTURE_2D);// 关闭纹理
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        // Draws only the first pointNumber vertices, the current window.
        gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, pointNumber);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        //draw highlight point
        if (normalized && pointNumber > highlightPointPosition) {
            drawHighlightPoint(gl);
        }
        
        gl.glFlush();
        //execute capture
        if (null != callback && callback.getCapture()) {
            Bitmap bitmap = savePixels(0, 0, getWidth(), getHeight(), gl);
            callback.onCaptured(bitmap);
        }
        vbb.clear();
    }

    /**
     * Reads a w by h block of RGBA bytes and builds an ARGB_8888 Bitmap. Each pixel swaps its
     * lowest and third bytes and keeps the other two, e.g. 0xFF112233 becomes 0xFF332211. Rows are
     * mirrored because GL row 0 is the bottom while Bitmap row 0 is the top, so row i goes to row
     * h-1-i.
     */
    public static Bitmap savePixels(int x, int y, int w, int h, GL10 gl) {
        int b[] = new int[w * h];
        int bt[] = new int[w * h];
        IntBuffer ib = IntBuffer.wrap(b);
        ib.position(0);
        gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);
        for (int i = 0, k = 0; i < h; i++, k++) {
            //remember, that OpenGL bitmap is incompatible with Android bitmap
            //and so, some correction need.        
            for (int j = 0; j < w; j++) {
                int pix = b[i * w + j];
                int pb = (pix >> 16) & 0xff;
                int pr = (pix << 16) & 0x00ff0000;
                int pix1 = (pix & 0xff00ff00) | pr | pb;
                bt[(h - k - 1) * w + j] = pix1;
            }
        }        
        Bitmap sb = Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);
        return sb;
    }
    
    /**
     * Lays out x from -grid.START_X_HLINE, stepping by deltaX per index, so index 0 (the newest
     * sample) is at that start and older samples continue toward decreasing x. It must run after
     * any mode or grid size change, because deltaX, the cap and the highlight index all come from
     * getDeltaX. Clearing normalized makes the next window recompute the centre.
     */
    public void initVertexArray() {
        
        currX = -grid.START_X_HLINE;
        getDeltaX();
        for (int i = 0; i < MAX_POINT; i++) {
            vertexArray[i * 3] = currX;
            currX -= deltaX;
            vertexArray[i * 3 + 2] = 0;
        }
        highlightPointVert[0] = vertexArray[highlightPointPosition * 3];
        highlightPointVert[2] = vertexArray[highlightPointPosition * 3 + 2];
        pointNumber = 0;
        normalized = false;
    }
    
    /**
     * 设置矩阵单位格宽度
     *
     * @param widthSize
     */
    private void setWidthSize(int widthSize) {
        // Grid spacing changed, so the X layout is rebuilt.
        grid.setWidthSize(widthSize);
        initVertexArray();
    }
    
    /**
     * 设置矩阵单位格高度
     *
     * @param highSize
     */
    private void setHighSize(int highSize) {
        grid.setHighSize(highSize);
        // Gain becomes half of ECG_VOLTAGE_MODE_0's, i.e. 3.2/(VCellNum*17)/2.
        perECGSize = (top_y - bottom_y) / (grid.VCellNum * 17) * 1 / 2;
        initVertexArray();
    }
    
    private void drawHighlightPoint(GL10 gl) {
        // Y follows the trace each frame.
        highlightPointVert[1] = vertexArray[highlightPointPosition * 3 + 1];
        // A new direct buffer is made on each call for the single point.
        ByteBuffer ccbb = ByteBuffer.allocateDirect(highlightPointVert.length * 4);
        ccbb.order(ByteOrder.nativeOrder());
        FloatBuffer mFVertexBuffer = ccbb.asFloatBuffer();
        mFVertexBuffer.put(highlightPointVert);
        mFVertexBuffer.position(0);
        
        gl.glColor4f(0.0f, 0.0f, 0.0f, 1.0f);
        gl.glPointSize(9);
        gl.glDisable(GL10.GL_TEXTURE_2D);// 关闭纹理
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mFVertexBuffer);
        gl.glDrawArrays(GL10.GL_POINTS, 0, 1);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }
    
    /**
     * Forces a frame so that a pending capture request is served in DrawScene.
     */
    public void redrawForCapture() {
        requestRender();
    }
    
    /**
     * 计算每个点的差值
     */
    private void getDeltaX() {
        // Divides the grid's horizontal span by the mode's point count; e.g. ECG_MODE_3 gives
        // span/800 per sample and highlight index 400. An unknown mode leaves all values
        // unchanged.
        if (ECG_MODE_0 == mEcgMode) {
            deltaX = (grid.END_X_HLINE - grid.START_X_HLINE) / ECG_MODE_0_TOTAL_POINT;
            mTotalPointNumber = ECG_MODE_0_TOTAL_POINT;
            highlightPointPosition = ECG_MODE_0_TOTAL_POINT / 2;
        } else if (ECG_MODE_1 == mEcgMode) {
            deltaX = (grid.END_X_HLINE - grid.START_X_HLINE) / ECG_MODE_1_TOTAL_POINT;
            mTotalPointNumber = ECG_MODE_1_TOTAL_POINT;
            highlightPointPosition = ECG_MODE_1_TOTAL_POINT / 2;
        } else if (ECG_MODE_2 == mEcgMode) {
            deltaX = (grid.END_X_HLINE - grid.START_X_HLINE) / ECG_MODE_2_TOTAL_POINT;
            mTotalPointNumber = ECG_MODE_2_TOTAL_POINT;
            highlightPointPosition = ECG_MODE_2_TOTAL_POINT / 2;
        } else if (ECG_MODE_3 == mEcgMode) {
            deltaX = (grid.END_X_HLINE - grid.START_X_HLINE) / ECG_MODE_3_TOTAL_POINT;
            mTotalPointNumber = ECG_MODE_3_TOTAL_POINT;
            highlightPointPosition = ECG_MODE_3_TOTAL_POINT / 2;
        }
        mTotalEcgPoint = mTotalPointNumber;
    }
    
    /**
     * 设置 横向间隔；每个点之间的 间隔
     *
     * @param mode
     */
    public void setEcgMode(int mode) {
        // Other values are ignored and the current mode stays.
        if (ECG_MODE_0 == mode || ECG_MODE_1 == mode || ECG_MODE_2 == mode || ECG_MODE_3 == mode) {
            mEcgMode = mode;
            initVertexArray();
        }
    }
    
    /**
     * 设置大小
     *
     * @param voltageMode
     *         0 -- 1 倍
     *         1 -- 2.5 倍
     *         2 -- 4 倍
     *         3 -- 1/10
     *         其他值直接作为缩放系数
     */
    public void setVoltageMode(int voltageMode) {
        
        // Listed modes take fractions of 3.2 (top_y - bottom_y) per VCellNum*17 units. Passing 4
        // stores 4 as the gain, which makes drawECG switch to its height-based auto gain.
        if (voltageMode == ECG_VOLTAGE_MODE_0) {
            perECGSize = (top_y - bottom_y) / (grid.VCellNum * 17);
        } else if (ECG_VOLTAGE_MODE_1 == voltageMode) {
            perECGSize = (top_y - bottom_y) / (grid.VCellNum * 17) * 2.5f;
        } else if (ECG_VOLTAGE_MODE_2 == voltageMode) {
            perECGSize = (top_y - bottom_y) / (grid.VCellNum * 17) * 4;
        } else if (ECG_VOLTAGE_MODE_3 == voltageMode) {
            perECGSize = (top_y - bottom_y) / (grid.VCellNum * 17) / 10;
        }else {
            perECGSize = voltageMode;
        }
    }
    
    public int getWaveformColor() {
        return waveformColor;
    }
    
    public void setWaveformColor(int waveformColor) {
        this.waveformColor = waveformColor;
    }
    
    public int getCanvasBackgroundColor() {
        return canvasBackgroundColor;
    }
    
    public void setCanvasBackgroundColor(int canvasBackgroundColor) {
        this.canvasBackgroundColor = canvasBackgroundColor;
    }
    
    /**
     * Extracts red, green and blue from an ARGB int; alpha is dropped.
     */
    private int[] separationRGB(int color) {
        int R = (0xff0000 & color) >> 16;
        int G = (0xff00 & color) >> 8;
        int B = (0xff & color);
        return new int[]{R, G, B};
    }

    // 设置坐标系 网格
    public void setGrid(OpenGLECGGrid grid) {
        // Replaces the grid without rebuilding vertexArray, so the X layout keeps the old grid
        // until initVertexArray runs, e.g. via setEcgMode.
        this.grid = grid;
    }
    
    // ----------------------------水平向参数----------------------------
    // 水平向次线
    public void setHLinesColor(int hLinesColor) {
        // The grid setters only change fields and request no render, so changes show on the next
        // frame drawn.
        this.grid.HLinesColor = hLinesColor;
    }
    
    public void setHLinescWide(float hLinescWide) {
        this.grid.HLinescWide = hLinescWide;
    }
    
    // 水平向主线
    public void setHKeyLinesColor(int hKeyLinesColor) {
        this.grid.HKeyLinesColor = hKeyLinesColor;
    }
    
    public void setHKeyLinescWide(float hKeyLinescWide) {
        this.grid.HKeyLinescWide = hKeyLinescWide;
    }
    
    public void setHKeyLines(int hKeyLines) {
        this.grid.HKeyLines = hKeyLines;
    }
    
    // ----------------------------垂直向参数----------------------------
    // 垂直向次线
    public void setVLinesColor(int vLinesColor) {
        this.grid.VLinesColor = vLinesColor;
    }
    
    public void setVLinescWide(float vLinescWide) {
        this.grid.VLinescWide = vLinescWide;
    }
    
    // 垂直向主线
    public void setVKeyLinesColor(int vKeyLinesColor) {
        this.grid.VKeyLinesColor = vKeyLinesColor;
    }
    
    public void setVKeyLinescWide(float vKeyLinescWide) {
        this.grid.VKeyLinescWide = vKeyLinescWide;
    }
    
    public void setVKeyLines(int vKeyLines) {
        this.grid.VKeyLines = vKeyLines;
    }
    
    // ----------------------------垂直水平参数----------------------------
    public void setLinesColor(int linesColor) {
        // Sets the minor line colour for both directions.
        this.grid.HLinesColor = linesColor;
        this.grid.VLinesColor = linesColor;
    }
    
    public void setKeyLinesColor(int keyLinesColor) {
        this.grid.HKeyLinesColor = keyLinesColor;
        this.grid.VKeyLinesColor = keyLinesColor;
    }
    
}
