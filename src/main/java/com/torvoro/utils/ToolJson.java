/*
 * One Gson instance built at class load serves every call.
 */
package com.torvoro.utils;

import android.text.TextUtils;

import com.google.gson.Gson;

/**
 * JSON 与对象互转（按字段），空串或 null 时返回 null
 */
public class ToolJson {
    private static final Gson gson = new Gson();

    public static <T> T toBean(String json, Class<T> cls) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        // Gson matches JSON names to field names. Absent fields keep the values the object was
        // built with, and unknown names are ignored.
        return gson.fromJson(json, cls);
    }

    public static String toJson(Object obj) {
        if (obj == null) {
            return null;
        }
        return gson.toJson(obj);
    }
}
