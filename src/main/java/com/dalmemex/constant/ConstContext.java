/*
 * Holds string constants only: short names in camel or lower case, plus dotted names under
 * com.electro.clothes and com.bodyCode.service. Several values repeat ones in CompareConstant, so
 * either class can supply the same string.
 */
package com.dalmemex.constant;

public class ConstContext {
       public static final String BLESTATUS = "blestatus";
    public static final String BaseUrl = "BaseUrl";
    public static final String TORVORO_BLUETOOTH_NAME = "sdk_bluetooth_name";
    public static final String TORVORO_BLUETOOTH_ADDRESS = "sdk_bluetooth_address";
    public static final String TORVORO_SDK_STATE = "sdk_state";
    public static final String TORVORO_SDK_IMPEDANCE = "sdk_impedance";
    public static final String TORVORO_SDK_VOL = "sdk_vol";
    public static final String TORVORO_SDK_TYPE = "sdk_type";
    public static final String TORVORO_SDK_hr = "sdk_hr";
    public static final String HR_DATA__ECG = "sdk_ecg";
    public static final String GET_MINUTE_REPORT_TIME = "getMinuteReportTime";
    public static final String MAC_NAME = "MAC_NAME";
    public static final String MAC_BEAN = "macBean";


    public static final String APPLICATION_RECEIVER = "com.electro.clothes.ApplicationReceiver";
    public static final String CONTROL_RECEIVER = "com.electro.clothes.control";
    public static final String REQUEST_RECEIVER = "com.electro.clothes.requestReceiver";
    public static final String SERV_RESULT_RECEIVER = "com.electro.clothes.serv.result";
    public static final String HR_DATA_RECEIVER = "com.electro.clothes.HrData";
    public static final String ACCELERATEDXYZ = "acceleratedxyz";
    public static final String MEASURE = "measure";
    /**
     * Same value as CompareConstant.REQUEST_TOKEN, and PHONE_NUMBER likewise equals
     * REQUEST_PHONE_NUMBER.
     */
    public static final String TOKEN="token";
    public static final String USER_BEAN="userBean";
    public static final String BREAKPOINT_CONTINUING="breakpointContinuing";
    /**
     * Equal in value to CompareConstant.clearOff.
     */
    public static final String CLEAR_OFF="clearOff";
    public static final String SET_FIRM_VERSION="setFirmVersion";
    public static final String GET_FIRM_VERSION="getFirmVersion";

    /**
     * Shares the value "controlType" with CONTROL_SERVICE_UPGRADE_TYPE, so code using either
     * constant reads the same key.
     */
    public static final String CONTROL_TYPE="controlType";
    public static final String SD_PATH="sdPath";
    public static final String RECONNECTION="reconnection";
    public static final String RECONNECTION_NUMBER="reconnectionNumber";
    public static final String SERVICE_UPGRADE_PROGRESS="progress";
    public static final String SERVICE_UPGRADE_ERROR="error";
    public static final String UPGRADE_PATH="upgrade_path";
    public static final String CONTROL_SERVICE_UPGRADE="com.bodyCode.service.upgrade";
    public static final String CONTROL_SERVICE_UPGRADE_TYPE="controlType";
    public static final String SCAN_TYPE="scanType";
    public static final String SERVICE_HISTORY_SUM="historySum";
    public static final String SERVICE_HISTORY_ALREADY="historyAlready";
    public static final String PHONE_NUMBER = "phoneNumber";
    public static final String personalPnformation="personalPnformation";


}
