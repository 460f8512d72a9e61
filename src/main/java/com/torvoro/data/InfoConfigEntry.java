/*
 * Holds one snapshot of device status values: an ECG flag, battery level, firmware version string
 * and offline upload counters with their start time. Each value has a plain getter and setter.
 * Every int starts at -1 and every string starts empty, so a caller can tell a value that was
 * never filled from a real zero.
 */
package com.torvoro.data;

public class InfoConfigEntry {

    /**
     * Fields are public as well as having accessors, so code can write them directly without going
     * through the setters.
     */
    public int Ecg=-1;//是否静输心电
    public int Voltage=-1;//电池电量
    public String deviceVersion="";//固件版本号
    public int  offlineUploadedMin=-1;//已上传的离线数据条数
    public int  offlineTotalMin=-1;//总的离线数据条数
    public String offlineStartTime="";//离线开始存储的时间

    public int getEcg() {
        return Ecg;
    }
    public void setEcg(int ecg) {
        this.Ecg = ecg;
    }

    public int getVoltage() {
        return Voltage;
    }
    public void setVoltage(int voltage) {
        this.Voltage = voltage;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }
    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public int getOfflineUploadedMin() {
        return offlineUploadedMin;
    }

    public void setOfflineUploadedMin(int offlineUploadedMin) {
        this.offlineUploadedMin = offlineUploadedMin;
    }

    public int getOfflineTotalMin() {
        return offlineTotalMin;
    }

    public void setOfflineTotalMin(int offlineTotalMin) {
        this.offlineTotalMin = offlineTotalMin;
    }

    public String getOfflineStartTime() {
        return offlineStartTime;
    }

    public void setOfflineStartTime(String offlineStartTime) {
        this.offlineStartTime = offlineStartTime;
    }

}
