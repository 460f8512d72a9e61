/*
 * Per-user step counters kept in SharedPreferences under "step_<uid>_count", "step_<uid>_base" and
 * "step_<uid>_date". Each getter reads and each setter writes at once, so two managers for the
 * same uid see the same values.
 */
package com.torvoro.utils;

import android.content.Context;

import java.util.Date;

/**
 * 每个用户当天的步数记录：设备计数 stepCount 加上基数 stepCountBase 为当天步数，保存在 SharedPreferences 中，重启后仍在
 */
public class StepCountManager {
    private final Context context;
    private final String key;

    public StepCountManager(Context context, String uid) {
        this.context = context;
        this.key = "step_" + uid + "_";
    }

    public int getStepCount() {
        return SharePreferenceUtil.getInt(context, key + "count", 0);
    }

    public void setStepCount(int stepCount) {
        SharePreferenceUtil.putInt(context, key + "count", stepCount);
    }

    public int getStepCountBase() {
        return SharePreferenceUtil.getInt(context, key + "base", 0);
    }

    public void setStepCountBase(int stepCountBase) {
        SharePreferenceUtil.putInt(context, key + "base", stepCountBase);
    }

    /**
     * @return 最后记录步数的时间，未记录时为 null
     */
    public Date getLastStepDate() {
        // -1 is the not-saved marker checked below.
        long time = SharePreferenceUtil.getLong(context, key + "date", -1);
        return time < 0 ? null : new Date(time);
    }

    public void setLastStepDate(Date date) {
        // A null date throws NullPointerException.
        SharePreferenceUtil.putLong(context, key + "date", date.getTime());
    }

    /**
     * @return 当天步数
     */
    public int getLastStepCount() {
        return getStepCountBase() + getStepCount();
    }

    /**
     * 当天步数从 0 开始
     */
    public void reset() {
        // Sets the base to minus the current count, so getLastStepCount gives 0. For example,
        // count 1200 gives base -1200, and a later count of 1250 then reads as 50 steps.
        setStepCountBase(-getStepCount());
    }
}
