// Stand-in for com.zchu:rxcache IStrategy: the strategy type CacheStrategy hands out.
package com.zchu.rxcache.stategy;

public interface IStrategy extends IObservableStrategy {
}
