/*
 * Joins brand, model, Android release and API level from Build into one space-separated line.
 */
package com.dorritra.framework.utils;

import android.os.Build;

/**
 * Device description for logs.
 */
public final class DeviceUtils {

    public static String getDeviceInfo() {
        return Build.BRAND + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }
}
