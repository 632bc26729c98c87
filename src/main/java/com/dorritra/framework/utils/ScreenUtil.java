/*
 * Converts between dp and pixels and reads screen sizes from display metrics. A null context falls
 * back to the system resources for density, or to the application for real sizes.
 */
package com.dorritra.framework.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.blankj.utilcode.util.BarUtils;

/**
 * Density conversions and screen sizes in px.
 */
public final class ScreenUtil {

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds non-negative results half up, e.g. 10 dp at
        // density 2.75 gives 27.5 + 0.5 = 28.0, so 28 px.
        return (int) (dp * metrics(context).density + 0.5f);
    }

    public static int dip2px(Context context, int dp) {
        return dip2px(context, (float) dp);
    }

    public static int px2dip(Context context, float px) {
        // Same rounding in the other direction, e.g. 28 px at density 2.75 gives 10.18 + 0.5, so
        // 10 dp.
        return (int) (px / metrics(context).density + 0.5f);
    }

    /**
     * No context, so the system resources' density is used.
     */
    public static int dp2px(float dp) {
        return dip2px(null, dp);
    }

    public static int dp2px(int dp) {
        return dip2px(null, (float) dp);
    }

    /** Width of the app's display area. */
    public static int getScreenWidth(Context context) {
        return metrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return metrics(context).heightPixels;
    }

    /** Real width of the whole screen, system bars included. */
    public static int getRtScreenWidth(Context context) {
        return realMetrics(context).widthPixels;
    }

    public static int getRtScreenHeight(Context context) {
        return realMetrics(context).heightPixels;
    }

    public static int getStatusBarHeight(Activity activity) {
        return BarUtils.getStatusBarHeight();
    }

    /**
     * Without a context the system display metrics are used, not those of the app's resources.
     */
    private static DisplayMetrics metrics(Context context) {
        return context != null ? context.getResources().getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
    }

    /**
     * Fills a fresh DisplayMetrics with the display's real size, which includes the system bars,
     * unlike metrics().
     */
    private static DisplayMetrics realMetrics(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        // A null context falls back to the application context for the window service.
        Context ctx = context != null ? context : Utils.getApp();
        ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(dm);
        return dm;
    }
}
