/*
 * Time helpers: converting a date to UTC+8 through SDUtils, and reading the phone's default time
 * zone ID.
 */
package com.dalmemex.utils;

import com.torvoro.data.SDUtils;

import java.util.Date;
import java.util.TimeZone;

public class LocaleUtils {

    /**
     * @return 东八区时间，数据文件夹按它命名
     */
    public static Date coverToGTM8(Date date) {
        // The conversion rule itself lives in SDUtils.coverToGTM8.
        return SDUtils.coverToGTM8(date);
    }

    /**
     * @return 手机当前时区，如 Asia/Shanghai
     */
    public static String getCurrentTimeZone() {
        return TimeZone.getDefault().getID();
    }
}
