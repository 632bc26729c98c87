/*
 * Static facade over the blankj utility library and Build fields for app name, package, version,
 * device identity and foreground state. The library class is named in full because this class
 * shares the AppUtils name.
 */
package com.dorritra.framework.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.blankj.utilcode.util.DeviceUtils;

/**
 * App and device facts (over blankj's AppUtils).
 */
public final class AppUtils {

    public static boolean isDestroy(Activity activity) {
        // Null counts as destroyed, so this one check can guard any use of an activity.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public static String getAppName() {
        return com.blankj.utilcode.util.AppUtils.getAppName();
    }

    public static String getAppPackageName() {
        return com.blankj.utilcode.util.AppUtils.getAppPackageName();
    }

    public static String getAppVersionName() {
        return com.blankj.utilcode.util.AppUtils.getAppVersionName();
    }

    public static String getAndroidId() {
        return DeviceUtils.getAndroidID();
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static boolean isAppForeground() {
        return com.blankj.utilcode.util.AppUtils.isAppForeground();
    }

    public static boolean isNotificationEnabled(Context context) {
        // Reads the app-level notification switch through NotificationManagerCompat.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * @param owner the registering object; the listener stays registered for the process
     */
    public static void registerAppStatusChangedListener(Object owner, final Utils.OnAppStatusChangedListener listener) {
        // The adapter drops the Activity argument, so the caller's listener learns only which way
        // the app moved.
        com.blankj.utilcode.util.AppUtils.registerAppStatusChangedListener(new com.blankj.utilcode.util.Utils.OnAppStatusChangedListener() {
            @Override
            public void onForeground(Activity activity) {
                listener.onForeground();
            }

            @Override
            public void onBackground(Activity activity) {
                listener.onBackground();
            }
        });
    }
}
