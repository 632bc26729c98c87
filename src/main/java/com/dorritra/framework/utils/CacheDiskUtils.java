/*
 * Thin wrapper that holds one library disk cache and passes string get, put, remove and clear to
 * it. Each getInstance call makes a new wrapper around whatever the library returns.
 */
package com.dorritra.framework.utils;

/**
 * Disk cache of strings (over blankj's CacheDiskUtils; a null name means the default cache).
 */
public final class CacheDiskUtils {
    private final com.blankj.utilcode.util.CacheDiskUtils cache;

    private CacheDiskUtils(com.blankj.utilcode.util.CacheDiskUtils cache) {
        this.cache = cache;
    }

    public static CacheDiskUtils getInstance() {
        return new CacheDiskUtils(com.blankj.utilcode.util.CacheDiskUtils.getInstance());
    }

    public static CacheDiskUtils getInstance(String name) {
        // Null is replaced here, so the library call never receives a null name.
        return new CacheDiskUtils(com.blankj.utilcode.util.CacheDiskUtils.getInstance(name == null ? "" : name));
    }

    public String getString(String key) {
        return cache.getString(key);
    }

    public void put(String key, String value) {
        cache.put(key, value);
    }

    public boolean remove(String key) {
        return cache.remove(key);
    }

    public boolean clear() {
        return cache.clear();
    }
}
