/*
 * Static facade over the library logger. The level methods pass their varargs through unchanged,
 * and the library's config is exposed for setup.
 */
package com.dorritra.framework.utils;

/**
 * Logging (over blankj's LogUtils); a registered callback also receives every line printed.
 */
public final class LogUtils {

    public interface LogCallback {
        void onLog(String tag, String log);
    }

    public static com.blankj.utilcode.util.LogUtils.Config getConfig() {
        return com.blankj.utilcode.util.LogUtils.getConfig();
    }

    public static void registerCallback(final LogCallback callback) {
        // The log level of each line is dropped, so only the tag and content reach the callback.
        getConfig().setOnConsoleOutputListener((type, tag, content) -> callback.onLog(tag, content));
    }

    /**
     * With no tag given, the library chooses the tag from its config.
     */
    public static void d(Object... contents) {
        com.blankj.utilcode.util.LogUtils.d(contents);
    }

    public static void i(Object... contents) {
        com.blankj.utilcode.util.LogUtils.i(contents);
    }

    public static void w(Object... contents) {
        com.blankj.utilcode.util.LogUtils.w(contents);
    }

    public static void e(Object... contents) {
        com.blankj.utilcode.util.LogUtils.e(contents);
    }

    /**
     * The Tag variants pass an explicit tag in place of the one the config would supply.
     */
    public static void dTag(String tag, Object... contents) {
        com.blankj.utilcode.util.LogUtils.dTag(tag, contents);
    }

    public static void iTag(String tag, Object... contents) {
        com.blankj.utilcode.util.LogUtils.iTag(tag, contents);
    }

    public static void eTag(String tag, Object... contents) {
        com.blankj.utilcode.util.LogUtils.eTag(tag, contents);
    }
}
