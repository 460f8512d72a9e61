/*
 * Runs a service built on FtSdkService as a foreground service, with a notification that opens
 * MainActivity when tapped. reastOncreat first promotes the service to the foreground using the
 * notification from createNotification, which registers the notification channel before building
 * it. Only after that does it hand over to the superclass version. onDestroy unregisters the
 * heart-rate receiver before the superclass teardown, and that receiver only logs the heart_rate
 * extra of matching broadcasts.
 */
package com.telvoza.yuedao;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;

import com.dalmemex.service.FtSdkService;

public class CustomService extends FtSdkService {
    /**
     * Shared by the channel registered in createNotification and the builder that posts to it, so
     * the notification lands in that channel.
     */
    String channelId = "clothes";

    /**
     * 重要的是重写此函数，实现前台进程
     */
    @Override
    public void reastOncreat() {
        try {
            // From Android Q on, the three-argument startForeground declares the connected-device
            // service type; earlier versions only have the two-argument form. Both calls use
            // notification id 1215.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(1215, createNotification(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            } else {
                startForeground(1215, createNotification());
            }
            // Runs after startForeground, so the service is already in the foreground when the
            // superclass setup starts; an exception from either step is caught and logged, not
            // thrown.
            super.reastOncreat();
        } catch (Exception e) {
            Log.e("CustomService", "初始化失败: " + e.getMessage());
        }
    }

    private Notification createNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        //Android 8.0及以上版本需要创建通知渠道
        String channelName = getString(R.string.app_name);
        createNotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);

        Notification.Builder builder = new Notification.Builder(getApplicationContext(), channelId);
        Intent nfIntent = new Intent(this, MainActivity.class); // 设置点击通知后跳转的activity页面

        PendingIntent pendingIntent;
        // Android S and later require a PendingIntent to state its mutability, so FLAG_IMMUTABLE
        // is added there; FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent for
        // MainActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, nfIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, nfIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        builder.setContentIntent(pendingIntent) // 设置PendingIntent
                .setSmallIcon(R.mipmap.ic_launcher) // 设置小图标
                .setWhen(System.currentTimeMillis()) // 设置通知时间
                .setAutoCancel(true) // 设置点击后自动取消
                .setContentTitle(getString(R.string.app_name)) // 设置通知标题
                .setContentText(getString(R.string.app_name) + "这里是自定义通知栏"); // 设置通知内容

        return builder.build(); // 创建通知
    }

    /**
     * Builds the channel from the given id, name and importance and registers it with the system
     * NotificationManager.
     */
    @Override
    public void createNotificationChannel(String channelId, String channelName, int importance) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        try {
            // A failure while unregistering is only logged, so super.onDestroy still runs.
            if (heartRateReceiver != null) {
                unregisterReceiver(heartRateReceiver);
            }
        } catch (Exception e) {
            Log.e("CustomService", "注销广播接收器失败: " + e.getMessage());
        }
        super.onDestroy();
    }

    @Override
    public void setState(int state) {
        super.setState(state);
    }

    private final BroadcastReceiver heartRateReceiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts with this action are handled; if the heart_rate extra is missing, 0
            // is logged.
            if ("com.dalmemex.action.HEART_RATE".equals(intent.getAction())) {
                int heartRate = intent.getIntExtra("heart_rate", 0);
                Log.d("CustomService", "收到心率数据: " + heartRate);
            }
        }
    };
}
