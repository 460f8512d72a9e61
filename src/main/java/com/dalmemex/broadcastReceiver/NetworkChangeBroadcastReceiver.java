package com.dalmemex.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Connectivity receiver: on each change it tells its listeners the network type, signal and state from
 * before and after. The type is ConnectivityManager's (-1 for none), the state 1 connected and 0 not; the
 * signal level is not known here and stays -1.
 */
public class NetworkChangeBroadcastReceiver extends BroadcastReceiver {
    private static final NetworkChangeBroadcastReceiver instance = new NetworkChangeBroadcastReceiver();
    private final List<OnNetWorkChange> onNetWorkChanges = new ArrayList<>();
    private int netWorkType = -1;
    private int signals = -1;
    private int state = 0;

    public interface OnNetWorkChange {
        void onChange(int old_netWorkType, int old_signals, int old_state, int netWorkType, int state);
    }

    public static NetworkChangeBroadcastReceiver getInstance() {
        return instance;
    }

    public void setOnNetWorkChange(OnNetWorkChange onNetWorkChange) {
        if (!onNetWorkChanges.contains(onNetWorkChange)) {
            onNetWorkChanges.add(onNetWorkChange);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        int oldType = netWorkType;
        int oldState = state;
        netWorkType = info == null ? -1 : info.getType();
        state = info != null && info.isConnected() ? 1 : 0;
        for (OnNetWorkChange onNetWorkChange : new ArrayList<>(onNetWorkChanges)) {
            onNetWorkChange.onChange(oldType, signals, oldState, netWorkType, state);
        }
    }
}
