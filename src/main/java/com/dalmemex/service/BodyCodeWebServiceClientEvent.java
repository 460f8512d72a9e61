/*
 * Keeps one shared instance bound to the first Context passed to getInstance. It turns Bluetooth
 * state codes into a one-shot disconnect step, tracked by isBluetoothState, which is undone when
 * state 2 returns.
 */
package com.dalmemex.service;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.dalmemex.R;

public class BodyCodeWebServiceClientEvent {
    private String TAG = "BodyCodeWebSocketClientEvent";
    private Context mContext;
    private Handler mHandler;

    private static BodyCodeWebServiceClientEvent bodyCodeWebSocketClientEvent;
    private BodyCodeWebServiceClientEvent(Context context) {
        mContext = context;
        if (mHandler == null) {
            // The no-argument Handler binds to the calling thread's Looper, so the first
            // getInstance call must come from a thread that has one.
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                }
            };
        }
    }
    /**
     * Uses double-checked creation; later calls return the existing instance and ignore their
     * context argument.
     */
    public static BodyCodeWebServiceClientEvent getInstance(Context context) {
        if (bodyCodeWebSocketClientEvent == null) {
            synchronized (BodyCodeWebServiceClientEvent.class){
                if (bodyCodeWebSocketClientEvent == null) {
                    bodyCodeWebSocketClientEvent = new BodyCodeWebServiceClientEvent(context);
                }
            }
        }
        return bodyCodeWebSocketClientEvent;
    }

    public NotificationManager reastOncreat(String context, String title, int requestCode) {
        NotificationManager mNotifyMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        return mNotifyMgr;
    }

    private boolean isBluetoothState=false;

    private void notificationResult(){
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        wl.acquire();
        // 点亮10秒后放开电源锁
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                wl.release();
            }
        }, 10 * 1000);
    }

    /**
     * isBluetoothState makes each disconnect episode act once. For states 0, 0, 2, the first 0
     * runs the first branch, the second 0 is skipped, and 2 cancels tag "1234" with id 1234. A
     * state of -1 changes nothing.
     */
    void bluetoothStateUpDate(int state) {
        if (state!=2&&state!=-1&&!isBluetoothState){
            reastOncreat(mContext.getString(R.string.bluetooth_disconnected), mContext.getString(R.string.bluetooth_connection_status), 1234);
            isBluetoothState=true;
        }
        if (state == 2&&isBluetoothState){
            ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(String.valueOf(1234),1234);
            isBluetoothState=false;
        }
    }

    public void OnReceiveMessageListener(String command) {
    }
}
