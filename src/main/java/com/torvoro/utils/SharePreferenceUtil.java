/*
 * Reads and writes typed key-value settings in a single private SharedPreferences file named by
 * FILE_NAME, so every caller of these static helpers shares the same store. Each put method gets a
 * fresh editor, writes one key and calls commit. Getters return the supplied default when the key
 * is absent.
 */
package com.torvoro.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.dalmemex.broadcastReceiver.FibretManager;

public class SharePreferenceUtil {

    /**
     * Every helper opens this file name, so changing it makes values stored earlier invisible to
     * these methods.
     */
    public static final String FILE_NAME = "bleConnectionService";

    public static void putString(Context context, String key, String value) {
        // The if has no braces and covers only the print, so the write below runs whether or not
        // the debug flag is set; only the value is logged, not the key.
        if (FibretManager.isDebug)
        System.out.println("SharePreferenceUtil 企图改变: "+value);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(key, value);
        // commit writes to disk before returning, so a read right after this call sees the new
        // value.
        editor.commit();
    }
    
    public static String getString(Context context, String key, String defaultValue) {
        return getSharedPreference(context).getString(key, defaultValue);
    }
    
    public static void putInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putInt(key, value);
        editor.commit();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return getSharedPreference(context).getInt(key, defaultValue);
    }
    
    public static void putLong(Context context, String key, long value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putLong(key, value);
        editor.commit();
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return getSharedPreference(context).getLong(key, defaultValue);
    }
    
    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getSharedPreference(context).getBoolean(key, defaultValue);
    }
    
    /**
     * Opens the file directly rather than through getSharedPreference, but with the same name and
     * mode, so it checks the same store the getters read.
     */
    public static boolean contains(Context context, String key) {
        return context.getSharedPreferences(FILE_NAME, Activity.MODE_PRIVATE)
                .contains(key);
    }
    
    /**
     * Removes every key in the file, not only the keys written by one caller.
     */
    public static void clear(Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.clear();
        editor.commit();
    }
    
    private static SharedPreferences getSharedPreference(Context context) {
        return context.getSharedPreferences(FILE_NAME, Activity.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getEditor(Context context) {
        return getSharedPreference(context).edit();
    }
}
