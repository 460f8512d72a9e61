package com.torvoro.cutils;

/**
 * ECG信号分析算法类
 */
public class NativeECGAnalysis {


    static {
        // Both libraries load once, when the class is first initialized. If either is missing, an
        // UnsatisfiedLinkError escapes this block, and later uses of the class fail with
        // NoClassDefFoundError.
        System.loadLibrary("llanalysis");
        // llanalysis is loaded before llanalysis_jni. Keep this order when adding or renaming
        // libraries.
        System.loadLibrary("llanalysis_jni");
    }
    //====================================算法接口=====================================================
    /**
     * 心电信号质量逻辑判断
     * @param original 心电数据
     * @param gain     增益
     * @return 返回1、2、3：大脉冲、干扰、低信号等质量不佳信号，返回4为低心率，返回5为高心率，返回6为低贴附信号
     */
    public static native int checkECG(double[] original, int gain);
    /**
     * 基线处理
     * @param original 心电数据
     * @return 处理后的数据
     */
    public static native double[] filterBaseline(double[] original);

    /**基线处理 严格方案*/
    public native static double[] filterBaselineStrict(double[] original);

    /**CFDA算法 基线处理**/
    public native static double[] filterBaselineCFDA(double[] original);
    /**
     * 心率逻辑判断 异常数据判定
     * @param arr 心率数据
     * @return 返回1，原始数据好，返回2，数据异常
     */
    public static native int checkHR(int[] arr);

    //====================================同步与重采样接口====================================
    /**
     * 算法同步 获取丢失数量
     */
    public static native int getLostCount(int src_len,int s, long startBufferTime, int currentDate);

    /**
     * 算法重采样
     * @param original double数据
     * @param src_counts 原始数据长度
     * @param sample_rate 采样率
     * @return 返回重采样结果数据
     */
    public static native double[] resample(double[] original,int src_counts,int sample_rate);

    /**
     * QRS统计
     */
    public static native double[] getQrsStats(double[] ecgData, int sample_rate);


}
