// Stand-in for com.zchu:rxcache ResultFrom: the source of a CacheResult.
package com.zchu.rxcache.data;

public enum ResultFrom {
    Remote, Disk, Memory;

    public static boolean ifFromCache(ResultFrom from) { return from == Disk || from == Memory; }
}
