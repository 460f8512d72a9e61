/*
 * JNI bindings to the llfunction_jni native library for realtime ECG, respiration and
 * accelerometer analysis. Every method is a static native call. Per-user state lives in native
 * instances: the handle from init is passed back to each later call, and deInit ends that
 * instance. The push methods feed timestamped samples one at a time, and the getters and
 * analyse/done calls read results back. No work happens on the Java side.
 */
package com.torvoro.cutils;

/**
 * ECG、加速度、呼吸实时算法类（本地库接口），id 为 init 返回的句柄
 */
public class FunctionNative {

    static {
        // The native side loads once, when the class is first initialized.
        System.loadLibrary("llfunction_jni");
    }

    /**
     * The char version argument is passed straight to native code. The returned long is the only
     * link to the native instance, so callers must keep it.
     */
    public static native long init(char version);
    public static native int deInit(long id);
    public static native int reset(long id);
    /**
     * getVersion and setLogLevel take no handle, so they act on the library as a whole, not on one
     * instance.
     */
    public static native int getVersion();
    public static native void setLogLevel(int level);

    //====================================用户信息=====================================================
    public static native int setGender(long id, char gender);
    public static native int setAge(long id, short age);
    public static native int setHeight(long id, short height);
    public static native int setWeight(long id, short weight);
    public static native int resetCalories(long id);
    /**
     * Chooses the detector variants by three separate integers, one per algorithm.
     */
    public static native int setQrsDetectVersion(long id, int detectVer, int pan_rsVer, int PNN50Ver);

    //====================================心电=====================================================
    public static native int pushECGData(long id, long timeStampInMs, float data);
    /**
     * The arrays returned here and by the other double[] getters are built on the native side,
     * which sets their length and order.
     */
    public static native double[] getAlgoOutputECG(long id);
    public static native int analyseECGRTHRDone(long id);
    public static native int analyseECGPNN50Done(long id);
    public static native int getHeartRateRealtime(long id);
    public static native float getPnn50(long id);
    public static native int getStress(long id);
    public static native float getStressA(long id);
    public static native float getStressB1(long id);
    public static native float getStressB2(long id);
    public static native float getStressC1(long id);
    public static native float getStressC2(long id);
    public static native float getStressC3(long id);
    public static native float getStressD(long id);
    public static native float getStressE1(long id);
    public static native float getStressE2(long id);
    public static native int getLF(long id);
    public static native int getHF(long id);
    /**
     * Has the same shape as pushECGData: one timestamped sample per call.
     */
    public static native int pushECGFilter(long id, long timeStampInMs, float data);
    public static native double[] getFilteredECG(long id);
    public static native int filterECGDone(long id);
    public static native double[] getRSInfo(long id);
    public static native double[] getFilteredSimilarity(long id);

    //====================================呼吸=====================================================
    public static native int pushRespData(long id, long timeStampInMs, float data);
    public static native int getRespRate(long id);

    //====================================加速度=====================================================
    public static native int setInitXYZ(long id, float x, float y, float z);
    public static native long setFreeFalling(long id);
    public static native int pushAccelData(long id, long timeStampInMs, float x, float y, float z);
    /**
     * Feeds step counts rather than raw axes, with a raw step value and a steps value given
     * together.
     */
    public static native int pushDeltaSteps(long id, long timeStampInMs, int rawStep, int steps);
    public static native int analyseAccelDone(long id);
    public static native int getSteps(long id);
    public static native int getGait(long id);
    public static native int getPosture(long id);
    public static native int getCalories(long id);
}
