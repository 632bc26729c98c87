/*
 * Reports whether the running API level is at least Lollipop (21) or KitKat (19) by comparing
 * Build.VERSION.SDK_INT with the platform constants.
 */
package com.dorritra.framework.utils;

import android.os.Build;

/**
 * Platform level checks.
 */
public final class SdkLevelUtil {

    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
