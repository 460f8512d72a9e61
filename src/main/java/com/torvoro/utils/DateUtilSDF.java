/*
 * Formatting goes through SDUtils, while parsing builds its own SimpleDateFormat.
 */
package com.torvoro.utils;

import com.torvoro.data.SDUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期格式化与解析，每次新建 SimpleDateFormat，可在多线程中调用
 */
public class DateUtilSDF {

    public static String format(Date date, String pattern) {
        return SDUtils.dateFormat(date, pattern);
    }

    public static Date parse(String date, String pattern) throws ParseException {
        // Uses the default locale and time zone. SimpleDateFormat is lenient by default, so month
        // 13 rolls over into January of the next year.
        return new SimpleDateFormat(pattern).parse(date);
    }
}
