/*
 * Checks whether a service with the given full class name is among the running services that
 * ActivityManager reports.
 */
package com.dalmemex.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class IsServiceExistedUtils {

    /**
     * @param className 服务的完整类名
     * @return 该服务是否正在运行
     */
    public static boolean isServiceExisted(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE sets no limit on the list size.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo service : services) {
            // The compare is exact and case-sensitive, so a short name such as "MyService" never
            // matches a full name.
            if (service.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }
}
