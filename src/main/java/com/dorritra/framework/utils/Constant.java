package com.dorritra.framework.utils;

/**
 * Storage and event keys shared by the app.
 */
public final class Constant {
    /** Path of the downloaded update apk (settings key) and the event of its download. */
    public static final String UPDATE_APK = "UPDATE_APK";
    /** Server time minus local time, in ms (settings key). */
    public static final String DIFF_TIME = "DIFF_TIME";
}
