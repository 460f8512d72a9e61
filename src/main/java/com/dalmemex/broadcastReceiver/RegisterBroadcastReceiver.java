/*
 * Declares a callback for registering a broadcast receiver with a context, an intent filter and an
 * integer argument.
 */
package com.dalmemex.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.ContextWrapper;
import android.content.IntentFilter;

public interface RegisterBroadcastReceiver {
    void registerReceiver(ContextWrapper mContext, BroadcastReceiver broadcastReceiver, IntentFilter filter, final int SEC);
}
