/*
 * Wraps one blankj SPUtils store per file name and passes reads, writes and removals through to it
 * unchanged.
 */
package com.dorritra.framework.utils;

/**
 * Named SharedPreferences (over blankj's SPUtils; a null name means the default file).
 */
public final class SPUtils {
    private final com.blankj.utilcode.util.SPUtils sp;

    private SPUtils(com.blankj.utilcode.util.SPUtils sp) {
        this.sp = sp;
    }

    /**
     * Passes an empty name, which is how the wrapper selects the default file.
     */
    public static SPUtils getInstance() {
        return getInstance("");
    }

    public static SPUtils getInstance(String name) {
        // A null name becomes "" before it reaches blankj, and each call returns a new wrapper.
        return new SPUtils(com.blankj.utilcode.util.SPUtils.getInstance(name == null ? "" : name));
    }

    public String getString(String key) {
        return sp.getString(key);
    }

    public String getString(String key, String defaultValue) {
        return sp.getString(key, defaultValue);
    }

    public void put(String key, String value) {
        sp.put(key, value);
    }

    public void remove(String key) {
        sp.remove(key);
    }
}
