/*
 * Wraps an ECG waveform surface view as a Flutter platform view so Flutter can embed it. The
 * constructor logs the creation parameters, sets the voltage mode and the grid and waveform
 * colors, and starts drawing. getView hands that same view to Flutter, and dispose stops it.
 */
package com.telvoza.yuedao;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalmemex.view.elect.ECGGLSurfaceView;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformView;


public class FlutterHeartView implements PlatformView {


    public ECGGLSurfaceView ecgView ;
    FlutterHeartView(@NonNull Context context, @NonNull BinaryMessenger messenger, int id, @Nullable Object creationParams) {
        // 这是flutter发送过来给原生组件使用的数据,可根据业务定制,也可省略
        Log.d("这是flutter发送过来给原生组件使用的数据",String.valueOf(creationParams));

        // 原生组件初始化

        ecgView= new ECGGLSurfaceView(context);
        ecgView.setVoltageMode(ECGGLSurfaceView.ECG_VOLTAGE_MODE_4);
        ecgView.setHLinesColor(Color.parseColor("#999999"));
        ecgView.setKeyLinesColor(Color.parseColor("#999999"));
        ecgView.setWaveformColor(0x00FF00);
        // Drawing starts as soon as the wrapper is built, before Flutter embeds the view; dispose
        // holds the matching stop.
        ecgView.start();
    }

    @Override
    public View getView() {
        // flutter会自动嵌入此原生视图
        return ecgView;
    }

    @Override
    public void dispose() {
        ecgView.stop();
        // 视图销毁的回调
    }
}
