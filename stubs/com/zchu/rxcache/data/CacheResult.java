// Stand-in for com.zchu:rxcache CacheResult: a value with where it came from and when it was cached.
package com.zchu.rxcache.data;

public class CacheResult<T> {
    public final ResultFrom from;
    public final T data;
    public final long timestamp;

    public CacheResult(ResultFrom from, T data, long timestamp) {
        this.from = from;
        this.data = data;
        this.timestamp = timestamp;
    }

    public T getData() { return data; }
}
