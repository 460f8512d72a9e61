/*
 * Holds Bluetooth characteristic UUID strings in public static fields that callers look up by
 * name. The fields are not final, so any code can reassign them at runtime.
 */
package com.torvoro.data;

public class ServeUUID {
    public ServeUUID() {
     }

    public static String HistoryUUID = "00002A39-0000-1000-8000-00805f9b34fb";
    public static String EcgUUID = "00002A19-0000-1000-8000-00805f9b34fb";
    public static String UUID = "00002A37-0000-1000-8000-00805f9b34fb";
    /**
     * Same value as EcgUUID apart from letter case, so a case-sensitive string comparison treats
     * the two as different.
     */
    public static String batteryUUID = "00002a19-0000-1000-8000-00805f9b34fb";
    public static String FirmVersionUUID = "00002a26-0000-1000-8000-00805f9b34fb";


    public static String ecgUUID= "0000ffa3-0000-1000-8000-00805f9b34fb";
    public static String historyEcgUUID= "0000ffa4-0000-1000-8000-00805f9b34fb";//历史心电
    public static String historyXYZUUID= "0000ffa5-0000-1000-8000-00805f9b34fb";//历史XYZ
    public static String historyBatteryLevelUUID= "0000ffa6-0000-1000-8000-00805f9b34fb";
    public static String hardwareErrorUUID= "0000ffa7-0000-1000-8000-00805f9b34fb";//硬件问题

    public static String stepUUID= "0000ffa2-0000-1000-8000-00805f9b34fb";
    public static String commandUUID= "0000ffa1-0000-1000-8000-00805f9b34fb";

    /**
     * Same string as historyBatteryLevelUUID, so matching by value cannot tell the two apart.
     */
    public static String history11XYZUUID= "0000ffa6-0000-1000-8000-00805f9b34fb";
    /**
     * Same string as hardwareErrorUUID.
     */
    public static String history11BatteryLevelUUID= "0000ffa7-0000-1000-8000-00805f9b34fb";




}
