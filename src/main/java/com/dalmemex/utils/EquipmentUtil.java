/*
 * Reads the Android release version and the device model from android.os.Build, with no state
 * kept.
 */
package com.dalmemex.utils;

import android.os.Build;

public class EquipmentUtil {

    /**
     * @return 系统版本号，如 14
     */
    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * @return 手机型号
     */
    public static String getSystemModel() {
        return Build.MODEL;
    }
}
