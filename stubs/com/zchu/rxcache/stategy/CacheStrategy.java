// Stand-in for com.zchu:rxcache CacheStrategy: the cache strategies the app uses.
package com.zchu.rxcache.stategy;

import com.zchu.rxcache.RxCache;
import com.zchu.rxcache.data.CacheResult;
import com.zchu.rxcache.data.ResultFrom;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import java.lang.reflect.Type;

public final class CacheStrategy {
    private static final int NO_SAVE = 0, SAVE_ASYNC = 1, SAVE_SYNC = 2;

    /** Network only; nothing is read from or written to the cache. */
    public static IStrategy none() { return new Strategy(NO_SAVE, false, false); }

    /** Network only; the result is cached. */
    public static IStrategy onlyRemote() { return new Strategy(SAVE_ASYNC, false, false); }

    /** Network first, cached; on a network error the cached copy, if any. */
    public static IStrategy firstRemote() { return new Strategy(SAVE_ASYNC, true, false); }

    /** As firstRemote, but the result is on disk before it is emitted. */
    public static IStrategy firstRemoteSync() { return new Strategy(SAVE_SYNC, true, false); }

    /** The cached copy (if any) first, then the network result, which is cached. */
    public static IStrategy cacheAndRemote() { return new Strategy(SAVE_ASYNC, false, true); }

    private static final class Strategy implements IStrategy {
        private final int save;
        private final boolean cacheOnError, cacheFirst;

        Strategy(int save, boolean cacheOnError, boolean cacheFirst) {
            this.save = save;
            this.cacheOnError = cacheOnError;
            this.cacheFirst = cacheFirst;
        }

        @Override
        public <T> Observable<CacheResult<T>> execute(RxCache cache, String key, Observable<T> source, Type type) {
            Observable<CacheResult<T>> remote = source.map(data -> {
                if (save == SAVE_SYNC) cache.put(key, data);
                else if (save == SAVE_ASYNC) Schedulers.io().scheduleDirect(() -> cache.put(key, data));
                return new CacheResult<>(ResultFrom.Remote, data, System.currentTimeMillis());
            });
            if (cacheOnError) {
                Function<Throwable, ObservableSource<CacheResult<T>>> fallback =
                        e -> cache.<T>load(key, type).onErrorResumeNext(Observable.error(e));
                remote = remote.onErrorResumeNext(fallback);
            }
            if (cacheFirst) {
                remote = Observable.concat(cache.<T>load(key, type).onErrorResumeNext(Observable.empty()), remote);
            }
            return remote;
        }
    }
}
