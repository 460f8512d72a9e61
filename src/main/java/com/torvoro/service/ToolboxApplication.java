/*
 * Runs when the app process starts: stores the instance in a static field for getApplication() and
 * registers the notification channels the app posts on, including the one the Nordic DFU library
 * uses for its service notification. The three app channels share low importance and no badge, and
 * differ only in lock-screen visibility.
 */
package com.torvoro.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import no.nordicsemi.android.dfu.DfuServiceInitiator;

public class ToolboxApplication extends Application {

    public static final String CONNECTED_DEVICE_CHANNEL = "connected_device_channel";
    public static final String FILE_SAVED_CHANNEL = "file_saved_channel";
    public static final String PROXIMITY_WARNINGS_CHANNEL = "proximity_warnings_channel";


    /**
     * Null until onCreate runs, so getApplication() returns null before the Application is
     * created.
     */
    static ToolboxApplication application;

    public static ToolboxApplication getApplication() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        application = this;

        DfuServiceInitiator.createDfuNotificationChannel(this);

        NotificationChannel connectedDeviceChannel = new NotificationChannel(CONNECTED_DEVICE_CHANNEL, "11111111111", NotificationManager.IMPORTANCE_LOW);
        connectedDeviceChannel.setDescription("1111111");
        connectedDeviceChannel.setShowBadge(false);//角标
        connectedDeviceChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);//锁屏显示

        NotificationChannel fileSavedChannel = new NotificationChannel(FILE_SAVED_CHANNEL, "11111111111", NotificationManager.IMPORTANCE_LOW);
        fileSavedChannel.setDescription("11111111111");
        fileSavedChannel.setShowBadge(false);//角标
        // Private visibility hides this channel's notification content on a secure lock screen,
        // unlike the two public channels.
        fileSavedChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);//锁屏显示

        NotificationChannel proximityWarningsChannel = new NotificationChannel(PROXIMITY_WARNINGS_CHANNEL, "11111111111", NotificationManager.IMPORTANCE_LOW);
        proximityWarningsChannel.setDescription("11111111111");
        proximityWarningsChannel.setShowBadge(false);//角标
        proximityWarningsChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);//锁屏显示

        // Creating a channel whose ID already exists does not reset it, so running this on every
        // launch keeps the importance the user chose.
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(connectedDeviceChannel);
        manager.createNotificationChannel(fileSavedChannel);
        manager.createNotificationChannel(proximityWarningsChannel);
    }
}
