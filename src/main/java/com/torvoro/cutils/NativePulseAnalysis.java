package com.torvoro.cutils;

/**
 * 脉搏心率算法类（本地库接口），id 为 init 返回的句柄
 */
public class NativePulseAnalysis {

    static {
        // The native side loads once, when the class is first initialized.
        System.loadLibrary("llpulse_jni");
    }

    /**
     * @param sampleRate 采样率
     * @param initHr     初始心率
     * @param windowSec  计算窗口（秒）
     */
    public static native long init(int sampleRate, int initHr, int windowSec);
    public static native void deinit(long id);
    public static native int[] getHR(long id);
}
