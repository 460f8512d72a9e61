/*
 * Callback interface the host app implements to receive results pushed by the bound service:
 * connection and file-transfer state, voltage, impedance and signal strength, heart rate, PNN50
 * and ECG samples, steps, posture and acceleration, and firmware-update progress.
 */
package com.torvoro.operation;

public interface TorvoroCallback
{
    void firmVersion(String json);
    // BLE MANAGER
    void getUploadPath(String path);
    void getBleState(int state);
    void getFileValid(String filePath, int checkSum, int size);
    void localTransProgress(long transferred, long total);
    void getVoltage(float value);
    void getImpedance(boolean is, int Ohm);
    void getRssi(final int rssi);
    //ECG MEASURE, HR, PNN50
    void getHr(int hr);
    void getPnn50(float pnn50, String msg, int rate);
    void getOrigEcgResult(int[] orig);
    void getFilterEcg(int[] filter);
    void getGronData(int[] data);
    //OTHER
    void getStep(int step);
    void getPos(String position);
    void getAccel(int[] xyz);
    void openTheRecord(String path);
    void setOffState(int offState);
    void dfuStarting();
    void dfuProgress(int i);
    void dfuError(String error);
    void dfuComplete();
    void test(long id, String timestamp, int seqNum, String msg);
    void getCalories(int calories);
    /**
     * TorvoroSDKUtils calls this from onServiceConnected, after the callback, user info and
     * address have been handed to the service.
     */
    void initComplete();
    void getTranquillizationResult(String msg);
}
