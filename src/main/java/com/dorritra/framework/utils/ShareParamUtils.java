/*
 * Reads and writes single app settings in the private "share_param" preferences file. Each getter
 * returns a fixed default for a missing key, and each writer saves at once in memory and later on
 * disk.
 */
package com.dorritra.framework.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key/value settings of the app in one SharedPreferences file.
 */
public final class ShareParamUtils {
    private static final String NAME = "share_param";

    /**
     * Fetched again on every call; all helpers therefore use the same named file.
     */
    private static SharedPreferences sp() {
        return Utils.getApp().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        // A missing key gives "", never null.
        return sp().getString(key, "");
    }

    public static void putString(String key, String value) {
        // apply() updates memory at once and writes to disk in the background, so a read right
        // after the put sees the new value.
        sp().edit().putString(key, value).apply();
    }

    public static int getInt(String key) {
        // A missing key gives 0, which cannot be told apart from a stored 0.
        return sp().getInt(key, 0);
    }

    public static void putInt(String key, int value) {
        sp().edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return sp().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        sp().edit().putBoolean(key, value).apply();
    }

    public static void putLong(String key, long value) {
        sp().edit().putLong(key, value).apply();
    }

    /**
     * Removes only the given key; other settings stay.
     */
    public static void clear(String key) {
        sp().edit().remove(key).apply();
    }
}
