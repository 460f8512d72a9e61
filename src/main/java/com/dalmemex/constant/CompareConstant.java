/*
 * Collects static helpers for Bluetooth device names and connection states. getDeviceNo turns an
 * advertised name into an uppercase device number. MacMatching first screens the name with
 * isModule_type against module_type, then compares that number by suffix. getDeviceType and
 * getModuleVersions classify names or numbers, getBluetoothStatus and uploadBluetooth translate
 * integer state codes, and registerReceiver sends broadcast registration through FibretManager's
 * registrar when one is set. BASE_URL and the endpoint paths are public and non-final, so any
 * caller can reassign them.
 */
package com.dalmemex.constant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.dalmemex.R;
import com.dalmemex.broadcastReceiver.FibretManager;

import java.util.List;

public  class CompareConstant {
    public  static  String BASE_URL="https://api.sdk.example/";
    public static  final  String clearOff="clearOff";
    public static  final  String breakpointContinuingly="breakpointContinuingly";
    /**
     * isModule_type matches with case-sensitive contains, which is why both spellings of the
     * rhythm name are listed.
     */
    public static  final  String[] module_type = new String[]{"Mi-Rhythm","Fibre","FT-ECG","YY","mi-rhythm"};
    public  static  int transFrequency=50;
    public static final String REQUEST_TOKEN="token";
    public static final String REQUEST_PHONE_NUMBER="phoneNumber";
    public static final String REQUEST_LANGUAGE="language";
    public static final String REQUEST_TIME_ZONE="timeZone";
    private static CompareConstant mInstance;
    private  CompareConstant(){

    }
    public static  CompareConstant getInstance(){
        if (mInstance==null){
            mInstance=new CompareConstant();
        }
        return  mInstance;
    }
    public static String getFile_path(){
        return Environment.getExternalStorageDirectory() +"/dalmeMex";
    }
    public  static  String userDevice="dress/device/api/userDevice";
    public  static  String bluScanDevice="dress/device/api/filterDevices";
    public  static  String bindDevice="dress/device/api/bind";
    public  static  String unbindDevice="dress/device/api/unbind";
    public  static  String ota="dress/device/api/ota";
    public  static  String upload="filectl/file/api/upload";
    public  static  String uploadBlueStatus="dress/device/api/sync";
    public static String changeToken = "members/user/oapi/changeToken";

    /**
     * Adds a colon after every pair of characters, then drops the trailing one, so "AABBCCDDEEFF"
     * becomes "AA:BB:CC:DD:EE:FF". An empty string makes substring(0, -1) throw.
     */
    public String getMacAddress(String macAddress){
        String str1 = macAddress.replaceAll("(.{2})", "$1:");
        int length = str1.length();
        return str1.substring(0, length - 1);
    }

    /**
     * Returns a trimmed, uppercase number, or an empty string when no rule fits or any step
     * throws, for example on null or a name shorter than the offsets used.
     */
    public static String getDeviceNo(String devName){
        String devNo = "";
        try{
            // Names starting with lowercase "mi-rhythm" are decoded by total length, and any other
            // length leaves the result empty. Example: the 17-character "mi-rhythm__ab12cd" gives
            // "C0" + "2001" + "ab12cd", returned as "C02001AB12CD".
            if (devName.startsWith("mi-rhythm")){
                if (devName.length() == 17) {
                    devNo ="C0"+"2001"+ devName.substring(devName.length() - 6, devName.length());
                }else if(devName.length() == 21 ){
                    devNo ="C0"+ devName.substring(devName.length() - 10, devName.length());

                }else if(devName.length() == 23 ){
                    devNo = devName.substring(devName.length() - 12, devName.length());
                }
            }else{
                // Underscores are removed first so the offsets count only real characters.
                // Example: "FT-ECG_A100123456" becomes "FT-ECGA100123456". Its code, the two
                // characters eight to six from the end, is "00", so the last 10 characters
                // "A100123456" are kept.
                String deviceName = devName.replaceAll("_","");
                String systm = deviceName.substring(deviceName.length()-8,deviceName.length()-6);
                switch (systm){
                    case "00":
                        devNo = deviceName.substring(deviceName.length() - 10, deviceName.length());
                        break;
                    case "01":
                        devNo = deviceName.substring(deviceName.length() - 12, deviceName.length());
                        break;
                    default:
                        devNo =  deviceName.substring(deviceName.length() - 12, deviceName.length());
                }
            }

        }catch (Exception e){

        }
        return devNo.trim().toUpperCase();
    }
    /**
     * Reads the same two-character code as getDeviceNo: "00" gives "1.0", "01" gives "2.0", and
     * anything else gives "3.0". A string shorter than eight characters throws inside the try, and
     * the "unknown" label is returned.
     */
    public String getModuleVersions(String getDeviceNo){
        String moduleVersions = "未知";
        try{
            String systm = getDeviceNo.substring(getDeviceNo.length()-8,getDeviceNo.length()-6);
            switch (systm){
                case "00":
                    moduleVersions = "1.0";
                    break;
                case "01":
                    moduleVersions = "2.0";
                    break;
                default:
                    moduleVersions = "3.0";
            }
        }catch (Exception e){

        }
        return moduleVersions;
    }

    /**
     * Also requires a non-null expected value. The match is case-sensitive against the uppercased
     * number, so "C02001AB12CD" matches "AB12CD" but not "ab12cd".
     */
    public static boolean MacMatching(String BlueDeviceName, String MacMatching){
        boolean equals = false;
        if (isModule_type(BlueDeviceName)&&null!=MacMatching){
            String getAddress = CompareConstant.getDeviceNo(BlueDeviceName);
            equals = getAddress.endsWith(MacMatching);
            if (FibretManager.isDebug){
                Log.d("CompareConstant", "MacMatching: "+getAddress+"  mac:"+MacMatching);
            }
        }
        return equals;
    }

    public static boolean isModule_type(String type) {
        if (null!=type){
        for (int i = 0; i < module_type.length; i++) {
            if (type.contains(module_type[i])) {
                return true;
            }
        }
        }
        return false;
    }

    /**
     * Codes 0 and 4 share one resource, 7 uses a fixed string, and any other code yields an empty
     * string.
     */
    public  String getBluetoothStatus(Context context, int state){
        String status = "";
        switch (state) {
            case 2:
                status = context.getString(R.string.connected);
                break;
            case 3:
                status = context.getString(R.string.is_scanning);
                break;
            case 1:
                status = context.getString(R.string.connecting);
                break;
            case 4:
                status = context.getString(R.string.ununited);
                break;
            case 0:
                status = context.getString(R.string.ununited);
                break;
            case 5:
                status = context.getString(R.string.low_power);
                break;
            case 6:
                status = context.getString(R.string.module_fall_off);
                break;
            case 7:
                status = "电极佩戴不规范";
                break;
            default:
                status = "";
                break;
        }
        return status;
    }

    /**
     * Returns the index of the first section whose first entry, parsed as an integer, exceeds
     * position; otherwise it returns the last index, and an empty list gives 0. With starts 0, 10,
     * 20, position 5 gives 1 and position 12 gives 2. A non-numeric entry before the last throws
     * NumberFormatException.
     */
    public  int getSection(int position, List<String[]> sections) {
        int section = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (i == sections.size() - 1) {
                section = i;
                break;
            } else if (Integer.valueOf(sections.get(i)[0]) > position) {
                section = i;
                break;
            }
        }
        return section;
    }
    /**
     * Checks run in order, so a name containing both "FT-ECG" and "YY" gets 3. Null, "Fibre" and
     * capitalised "Mi-Rhythm" all default to 1.
     */
    public static int getDeviceType(String devName){
        int devType = 1;
        if (null != devName){
            if(devName.contains("FT-ECG")){
                devType = 3 ;
            }else if (devName.contains("YY")){
                devType = 2 ;
            }else if (devName.contains("mi-rhythm")){
                devType = 11 ;
            }
        }
        return devType;
    }

    /**
     * A registrar supplied to FibretManager takes precedence, and it is the only path that
     * receives flags.
     */
    public  static void registerReceiver(ContextWrapper context, BroadcastReceiver receiver, IntentFilter filter, int flags){
        if (FibretManager.getInstance().getRegisterBroadcastReceiver()!=null){
            if (FibretManager.isDebug){
                Log.d("连接监听", "注册自定义发送广播: ");
            }
            FibretManager.getInstance().getRegisterBroadcastReceiver().registerReceiver(context,receiver,filter,flags);
        }else {
            if (FibretManager.isDebug){
                Log.d("连接监听", "注册发送广播: ");
            }
            // From API 31 the receiver is registered as not exported; older versions use the
            // overload without flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver,filter,Context.RECEIVER_NOT_EXPORTED);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                context.registerReceiver(receiver,filter,Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver,filter);
            }
        }
    }

    /**
     * Only state 2 is rewritten. Examples: (2, true, any) gives 6, (2, false, 3) gives 5, and (2,
     * false, 7) or (2, false, -1) keeps 2.
     */
    public int uploadBluetooth(int state,boolean isBluetoothState,int number) {
        int state1 = state;
        if (state1 == 2) {
            if (isBluetoothState) {
                state1 = 6;
            } else {
                state1 = 5;
                if (number>5||number == -1){
                    state1 = 2;
                }
            }
        }

        return state1;
    }
}
