package com.torvoro.langlangfilter;

import com.torvoro.cutils.FunctionNative;
import com.torvoro.cutils.NativeECGAnalysis;
import com.torvoro.cutils.NativePulseAnalysis;

public class TorvoroFilter
{
    private static long id;
    private static long pulseId;

    public static TorvoroFilter obj = new TorvoroFilter();

    NativeECGAnalysis eanalysis;
    FunctionNative f;
    NativePulseAnalysis panalysis;

    public static TorvoroFilter getInstance() {
        if(obj == null)
        {
            obj = new TorvoroFilter();
        }
        return obj;
    }

    private TorvoroFilter()
    {
        id = FunctionNative.init('\u0002');

        if(pulseId == 0)
        {
            pulseId = NativePulseAnalysis.init(125, 60, 6);
        }

        if (id == 0 || pulseId ==0)
        {
            throw new RuntimeException("Got a zero when calling init.");
        }
    }

    public static final int BOOL_TRUE = 1;

    public int getVersion() { return FunctionNative.getVersion(); }
    public int setGender(char gender) { return FunctionNative.setGender(id, gender); }
    public int setAge(short age) { return FunctionNative.setAge(id, age); }
    public int resetCalories() { return FunctionNative.resetCalories(id); }
    public int setHeight(short height) { return FunctionNative.setHeight(id, height); }
    public int setWeight(short weight) { return FunctionNative.setWeight(id, weight); }
    public int setQrsDetectVersion(int detectVer, int pan_rsVer,int PNN50Ver){
        return FunctionNative.setQrsDetectVersion(id,detectVer,pan_rsVer,PNN50Ver);
    }
    public int pushECGData(long timeStampInMs, float data) { return FunctionNative.pushECGData(id, timeStampInMs, data); }
    public double[] getAlgoOutputECG() { return FunctionNative.getAlgoOutputECG(id); }
    public int pushDeltaSteps(long timeStampInMs, int rawStep, int steps){return FunctionNative.pushDeltaSteps(id,timeStampInMs,rawStep,steps);}
    public int getHeartRateRealtime() { return FunctionNative.getHeartRateRealtime(id); }
    public int getStress(){ return FunctionNative.getStress(id); }
    public float getStressA(){ return FunctionNative.getStressA(id); }
    public float getStressB1(){ return FunctionNative.getStressB1(id); }
    public float getStressB2(){ return FunctionNative.getStressB2(id); }
    public float getStressC1(){ return FunctionNative.getStressC1(id); }
    public float getStressC2(){ return FunctionNative.getStressC2(id); }
    public float getStressC3(){ return FunctionNative.getStressC3(id); }
    public float getStressD(){ return FunctionNative.getStressD(id); }
    public float getStressE1() { return FunctionNative.getStressE1(id); }
    public float getStressE2() { return FunctionNative.getStressE2(id); }
    public float getPnn50() { return FunctionNative.getPnn50(id); }

    public int pushRespData(long timeStampInMs, float data) { return FunctionNative.pushRespData(id, timeStampInMs, data); }
    public int getRespRate() { return FunctionNative.getRespRate(id); }
    public int setInitXYZ(float x, float y, float z) { return FunctionNative.setInitXYZ(id, x, y, z); }
    public long setFreeFalling() { return FunctionNative.setFreeFalling(id); }
    public int pushAccelData(long timeStampInMs, float x, float y, float z) { return FunctionNative.pushAccelData(id, timeStampInMs, x, y, z);}
    public int getSteps() { return FunctionNative.getSteps(id); }
    public int getGait() { return FunctionNative.getGait(id); }
    public int getPosture() { return FunctionNative.getPosture(id); }
    public int getCalories() { return FunctionNative.getCalories(id); }
    public int getLF() { return FunctionNative.getLF(id); }public int getHF() { return FunctionNative.getHF(id); }
    public int reset() { return FunctionNative.reset(id); }
    public int deInit()
    {
        int ret = FunctionNative.deInit(id);
        id = 0;
        return ret;
    }
    public boolean analyseECGRTHRDone() {
        return (FunctionNative.analyseECGRTHRDone(id) == BOOL_TRUE);
    }
    public boolean analyseECGPNN50Done() {
        return (FunctionNative.analyseECGPNN50Done(id) == BOOL_TRUE);
    }
    public boolean analyseAccelDone() {
        return (FunctionNative.analyseAccelDone(id) == BOOL_TRUE);
    }
    //pulse
    public void pulseDeinit()
    {
        NativePulseAnalysis.deinit(pulseId);
        pulseId = 0;
    }
    public int[] getHr(){
        return NativePulseAnalysis.getHR(pulseId);
    }
    //ecg
    public double[] filterBaseline(double [] ecg,int version){
        switch (version){
            default:{
                return NativeECGAnalysis.filterBaseline(ecg);
            }
            case 1:{
                return NativeECGAnalysis.filterBaselineStrict(ecg);
            }
            case 2:{
                return NativeECGAnalysis.filterBaselineCFDA(ecg);
            }
        }

    }
    public int getLostCount(int Fs,int minutes,long time,int countPointNum){
        if(countPointNum == 3){
            return NativeECGAnalysis.getLostCount(Fs, minutes, time, 2);
        }
        return NativeECGAnalysis.getLostCount(Fs, minutes, time, 1);
    }
    public double[] resample(double[] ecgSrc,int frequencyOld,int frequencyNew){
        return NativeECGAnalysis.resample(ecgSrc,frequencyOld,frequencyNew);
    }
    public int pushECGFilter(long timeStampInMs, float data){
        return FunctionNative.pushECGFilter(id, timeStampInMs, data);
    }
    public double[] getFilteredECG(){
        return FunctionNative.getFilteredECG(id);
    }
    public int filterECGDone(){
        return FunctionNative.filterECGDone(id);
    }
    public void setLogLevel(int level){
        FunctionNative.setLogLevel(level);
    }
    public double[] getQrsStats(double [] ecgFilteredResult,int frequency){
        return NativeECGAnalysis.getQrsStats(ecgFilteredResult,frequency);
    }
    public double[] getRSInfo(){
        return FunctionNative.getRSInfo(id);
    }
    public double[] getFilteredSimilarity(){
        return FunctionNative.getFilteredSimilarity(id);
    }
    public int checkECG(double[] heartQuality,int grade){
        return NativeECGAnalysis.checkECG(heartQuality,grade);
    }
    public int checkHR(int[] data){
        return NativeECGAnalysis.checkHR(data);
    }
}
