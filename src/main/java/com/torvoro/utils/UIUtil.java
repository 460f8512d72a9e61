/*
 * Posts an empty Message carrying the given what code to the handler.
 */
package com.torvoro.utils;

import android.os.Handler;

public class UIUtil {

    public static void setMessage(Handler handler, int what) {
        handler.sendEmptyMessage(what);
    }
}
