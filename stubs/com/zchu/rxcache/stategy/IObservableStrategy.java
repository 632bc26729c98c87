// Stand-in for com.zchu:rxcache IObservableStrategy: how a network Observable is combined with the cache.
package com.zchu.rxcache.stategy;

import com.zchu.rxcache.RxCache;
import com.zchu.rxcache.data.CacheResult;
import io.reactivex.Observable;
import java.lang.reflect.Type;

public interface IObservableStrategy {
    <T> Observable<CacheResult<T>> execute(RxCache rxCache, String key, Observable<T> source, Type type);
}
