package com.torvoro.service;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Nordic's DFU service for this SDK. Its notification opens the app's launcher activity.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        try {
            String launcher = getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent().getClassName();
            return Class.forName(launcher).asSubclass(Activity.class);
        } catch (Exception e) {
            return null;
        }
    }
}
