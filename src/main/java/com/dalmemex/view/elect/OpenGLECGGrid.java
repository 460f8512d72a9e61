/*
 * Builds and draws a flat ECG-style grid with OpenGL ES 1.0. The constructor first sets the line
 * colours and widths, then computes the endpoint coordinates of every vertical and horizontal
 * line, then copies them into direct float buffers. drawGrid draws each line as its own two-index
 * element. Every fifth line gets the key colour and width. The two setters rebuild the coordinates
 * and buffers in place.
 */
package com.dalmemex.view.elect;

import android.graphics.Color;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * open GL ECG Grid方格
 */
public class OpenGLECGGrid {

    public int HCellNum = 100;//列数/格子宽度
    public int VCellNum = 35;//行数/格子高度
    /**
     * Fits the cell rows into the fixed height from -1.6 to 1.6. For example, 3.2 / 35 ≈ 0.0914
     * per cell.
     */
    public float UNIT_SIZE = 3.2f / VCellNum;//格子大小
    /**
     * This relies on UNIT_SIZE being initialised first. HCellNum / 2 is integer division, so 100
     * gives -50 × 0.0914 ≈ -4.571, and an odd count such as 101 also gives 50.
     */
    public float START_X_HLINE = -(HCellNum / 2) * UNIT_SIZE;//起始位置X

    public float END_X_HLINE = (HCellNum / 2) * UNIT_SIZE;//结束位置X
    public static final float END_Y_VLINE = 1.6f;
    public static final float START_Y_VLINE = -1.6f;

    /**
     * vNum counts vertical lines, which equals the column count. hNum counts horizontal lines,
     * which equals the row count. Each count n yields n + 1 lines.
     */
    private int hNum, vNum;
    private float unitCellSize;
    private float[] verticeVLines, verticeHLines;
    private FloatBuffer vertexBuffer_H, vertexBuffer_V;

    public int HLinesColor;

    public float HLinescWide;

    public int HKeyLinesColor;

    public float HKeyLinescWide;

    public int HKeyLines;


    public int VLinesColor;

    public float VLinescWide;

    public int VKeyLinesColor;

    public float VKeyLinescWide;

    public int VKeyLines;


    public OpenGLECGGrid() {
        initColor();
        initParams();
        initBuffer();
    }

    private void initColor() {
        this.HLinesColor = Color.parseColor("#E7E7E7");
        this.HLinescWide = 1.0f;
        this.HKeyLinesColor = Color.parseColor("#D4D4D4");
        this.HKeyLinescWide = 1.0f;
        // Line indices divisible by this value are drawn as key lines. A value of zero makes the
        // modulo in the draw loops throw ArithmeticException.
        this.HKeyLines = 5;

        this.VLinesColor = Color.parseColor("#E7E7E7");
        this.VLinescWide = 1.0f;
        this.VKeyLinesColor = Color.parseColor("#D4D4D4");
        this.VKeyLinescWide = 1.0f;
        this.VKeyLines = 5;
    }

    private void initParams() {
        this.unitCellSize = UNIT_SIZE;
        this.vNum = HCellNum;
        this.hNum = VCellNum;

        // Each line has two vertices of x, y and z, so it takes 6 floats. The default 100 columns
        // give 101 × 6 = 606 floats.
        this.verticeVLines = new float[(this.vNum + 1) * 2 * 3];
        this.verticeHLines = new float[(this.hNum + 1) * 2 * 3];

        float currOffset = START_X_HLINE;
        // Vertical lines run from top to bottom at x positions that step by unitCellSize from
        // START_X_HLINE.
        for (int i = 0; i < this.vNum + 1; i++) {
            this.verticeVLines[i * 6] = currOffset;
            this.verticeVLines[i * 6 + 1] = END_Y_VLINE;
            this.verticeVLines[i * 6 + 2] = 0;
            this.verticeVLines[i * 6 + 3] = currOffset;
            this.verticeVLines[i * 6 + 4] = START_Y_VLINE;
            this.verticeVLines[i * 6 + 5] = 0;
            currOffset += unitCellSize;
        }

        currOffset = START_Y_VLINE;
        // Horizontal lines step upward from -1.6. With 35 rows, the last line lands at -1.6 + 35 ×
        // (3.2 / 35) = 1.6.
        for (int i = 0; i < this.hNum + 1; i++) {
            this.verticeHLines[i * 6] = START_X_HLINE;
            this.verticeHLines[i * 6 + 1] = currOffset;
            this.verticeHLines[i * 6 + 2] = 0;
            this.verticeHLines[i * 6 + 3] = END_X_HLINE;
            this.verticeHLines[i * 6 + 4] = currOffset;
            this.verticeHLines[i * 6 + 5] = 0;
            currOffset += unitCellSize;
        }
    }

    private void initBuffer() {
        // A float is 4 bytes. The buffer must be direct and in native byte order for
        // glVertexPointer to read it.
        ByteBuffer hbb = ByteBuffer.allocateDirect(this.verticeHLines.length * 4);
        hbb.order(ByteOrder.nativeOrder());
        this.vertexBuffer_H = hbb.asFloatBuffer();
        this.vertexBuffer_H.put(this.verticeHLines);
        // Resets the buffer to the start, since put() leaves its position at the end, where GL
        // would begin reading.
        this.vertexBuffer_H.position(0);

        ByteBuffer vbb = ByteBuffer.allocateDirect(this.verticeVLines.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        this.vertexBuffer_V = vbb.asFloatBuffer();
        this.vertexBuffer_V.put(this.verticeVLines);
        this.vertexBuffer_V.position(0);
    }

    public void drawGrid(GL10 gl) {
        drawHLines(gl);
        drawVLines(gl);
    }

    private void drawHLines(GL10 gl) {
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, this.vertexBuffer_H);
        gl.glLineWidth(1.0f);

        // The indices are sent as unsigned bytes. Index i × 2 + 1 must therefore stay at or below
        // 255, which limits a direction to 128 lines.
        byte[] noKeyIndicesVertex = new byte[2];
        for (int i = 0; i < hNum + 1; i++) {
            noKeyIndicesVertex[0] = (byte) (i * 2);
            noKeyIndicesVertex[1] = (byte) (i * 2 + 1);

            if (i % HKeyLines == 0) {
                int[] colorRGB = separationRGB(HKeyLinesColor);

                // Scales each 0–255 channel by 1/256. For example, 0xE7 = 231 becomes ≈ 0.902.
                gl.glColor4f(((float) colorRGB[0] / 256), ((float) colorRGB[1] / 256), ((float) colorRGB[2] / 256), 1.0f);
                gl.glLineWidth(HKeyLinescWide);
            } else {
                int[] colorRGB = separationRGB(HLinesColor);

                gl.glColor4f(((float) colorRGB[0] / 256), ((float) colorRGB[1] / 256), ((float) colorRGB[2] / 256), 1.0f);
                gl.glLineWidth(HLinescWide);
            }
            gl.glDrawElements(GL10.GL_LINE_STRIP, 2, GL10.GL_UNSIGNED_BYTE, ByteBuffer.wrap(noKeyIndicesVertex));
        }
    }
    /**
     * START_X_HLINE and END_X_HLINE are recomputed only here. They use whatever UNIT_SIZE is
     * current at the time of this call.
     */
    public void setWidthSize(int num) {
        this.HCellNum = num;
        this.vNum = num;
        this.START_X_HLINE = -(num / 2) * UNIT_SIZE;
        this.END_X_HLINE = (num / 2) * UNIT_SIZE;
        initParams();
        initBuffer();
    }
    /**
     * Changes the line spacing but leaves the x extents at their previous values.
     */
    public void setHighSize(int num) {
        this.VCellNum = num;
        this.hNum = num;
        this.UNIT_SIZE = 3.2f / num;
        initParams();
        initBuffer();
    }
    private void drawVLines(GL10 gl) {
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, this.vertexBuffer_V);
        gl.glLineWidth(1.0f);

        byte[] noKeyIndicesVertex = new byte[2];
        for (int i = 0; i < vNum + 1; i++) {
            noKeyIndicesVertex[0] = (byte) (i * 2);
            noKeyIndicesVertex[1] = (byte) (i * 2 + 1);

            if (i % VKeyLines == 0) {
                int[] colorRGB = separationRGB(VKeyLinesColor);

                gl.glColor4f(((float) colorRGB[0] / 256), ((float) colorRGB[1] / 256), ((float) colorRGB[2] / 256), 1.0f);
                gl.glLineWidth(VKeyLinescWide);
            } else {
                int[] colorRGB = separationRGB(VLinesColor);

                gl.glColor4f(((float) colorRGB[0] / 256), ((float) colorRGB[1] / 256), ((float) colorRGB[2] / 256), 1.0f);
                gl.glLineWidth(VLinescWide);
            }
            gl.glDrawElements(GL10.GL_LINE_STRIP, 2, GL10.GL_UNSIGNED_BYTE, ByteBuffer.wrap(noKeyIndicesVertex));
        }
    }

    /**
     * Extracts the 8-bit red, green and blue channels and discards alpha.
     */
    private int[] separationRGB(int colorCode) {
        int red = (colorCode & 0xff0000) >> 16;
        int green = (colorCode & 0x00ff00) >> 8;
        int blue = (colorCode & 0x0000ff);

        return new int[]{red, green, blue};
    }
}
