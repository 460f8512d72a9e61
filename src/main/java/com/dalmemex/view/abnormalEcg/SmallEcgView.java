/*
 * Draws a list of integer ECG samples as a row of filled strips, one for each pair of neighbouring
 * samples, each closed down to the bottom padding edge. setDataList stores the samples with their
 * min and max and sets the horizontal step and vertical scale. onSizeChanged keeps the step and
 * drawable height in line with the view size, so either call may come first. Strips whose start
 * index lies strictly between the abnormal start and stop indices take the abnormal colour.
 */
package com.dalmemex.view.abnormalEcg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class SmallEcgView extends View {
    private Paint dynamicPaint;
    private List<Integer> dataList;//数据集合
    private float per_width = 1;//每个点的宽度
    private int num = 144;//显示点的个数
    private float per_height = 1;//可绘制区域的高度
    private int ecgColor = 0xfff1f1f1;         //正常ecg曲线颜色
    private int abnormalEcgColor = 0xfffe5c5d;         //异常ecg曲线颜色
    private int width;//view的宽
    private int height;//view的高
    /**
     * Four times the data range, so a sample equal to max rises a quarter of the drawable height.
     */
    private float verticalLineHeight = 0;//垂直方向的缩放基准
    /**
     * Divisor for indices passed to the abnormal setters; at 1 they are kept as given.
     */
    private int zoom = 1;     //异常区间下标的缩小倍数

    float max = 0;
    float min = 0;

    private int abnStartNumber = 0;
    private int abnStopNumber = 0;

    public SmallEcgView(Context context) {
        super(context);
        init();
    }

    public SmallEcgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SmallEcgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        // Guards against division by zero when no points are set; for example, 288 px of content
        // width over 144 points gives 2 px per point.
        if (num != 0) {
            per_width = (float) (w - getPaddingLeft() - getPaddingRight()) / (float) num;
        }
        per_height = (float) (h - getPaddingTop() - getPaddingBottom()) * 1f;
    }

    private void init() {
        dynamicPaint = new Paint();
        dynamicPaint.setAntiAlias(true);
        dynamicPaint.setStyle(Paint.Style.FILL);
        dynamicPaint.setStrokeWidth(dip2px(2.0f));
        dataList = new ArrayList<>();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        initStrip(canvas);
    }

    //画曲线
    private void initStrip(Canvas canvas) {
        canvas.save();
        // Moves the origin to the bottom edge, so sample heights are drawn with negative y going
        // upward.
        canvas.translate(0, height);
        if (dataList.size() == 0) {
            return;
        }
        // Stops at num - 1 because each strip also reads the next sample.
        for (int i = 0; i < num - 1; i++) {
            drawPerStrip(canvas, dataList.get(i), i);
        }
    }

    //画相邻两点与底边围成的填充区域
    private void drawPerStrip(Canvas canvas, float data, int i) {
        canvas.save();
        // Both ends are excluded, so start 10 and stop 20 colour strips 11 to 19.
        if (i > abnStartNumber && i < abnStopNumber) {
            dynamicPaint.setColor(abnormalEcgColor);
        } else {
            dynamicPaint.setColor(ecgColor);
        }
        Path lineRect = new Path();

        // Height above the bottom padding is (data - min) * per_height / verticalLineHeight; with
        // min 0, max 100 and 200 px drawable, a sample of 100 gives 100 * 200 / 400 = 50 px.
        lineRect.moveTo(getPaddingLeft() + i * per_width, -(data - min) * per_height / verticalLineHeight - getPaddingBottom());
        lineRect.lineTo(getPaddingLeft() + i * per_width, -getPaddingBottom());

        lineRect.lineTo(getPaddingLeft() + i * per_width + per_width, -getPaddingBottom());
        lineRect.lineTo(getPaddingLeft() + i * per_width + per_width, -(dataList.get(i + 1) - min) * per_height / verticalLineHeight - getPaddingBottom());

        lineRect.close();
        canvas.drawPath(lineRect, dynamicPaint);
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    private float dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        // Adds half a pixel to the scaled value.
        return dpValue * scale + 0.5f;
    }

    //传入数据及其最小值、最大值
    public void setDataList(List<Integer> dataList, float min, float max) {
        this.max = max;
        this.min = min;
        this.dataList = dataList;
        // The point count follows the list, replacing the default of 144.
        num = dataList.size();
        if (num != 0) {
            per_width = (float) (width - getPaddingLeft() - getPaddingRight()) / (float) num;
        }
        verticalLineHeight = (max - min) * 4;
        invalidate();
    }

    public int getAbnStartNumber() {
        return abnStartNumber;
    }

    public void setAbnStartNumber(int abnStartNumber) {
        // Stored divided by zoom, so getAbnStartNumber returns the scaled index, not the value
        // passed in.
        this.abnStartNumber = abnStartNumber / zoom;
    }

    public int getAbnStopNumber() {
        return abnStopNumber;
    }

    public void setAbnStopNumber(int abnStopNumber) {
        this.abnStopNumber = abnStopNumber / zoom;
    }

    public void setEcgColor(int ecgColor) {
        this.ecgColor = ecgColor;
    }

    public void setAbnormalEcgColor(int abnormalEcgColor) {
        this.abnormalEcgColor = abnormalEcgColor;
    }
}
