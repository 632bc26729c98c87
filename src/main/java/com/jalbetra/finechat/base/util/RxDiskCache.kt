/*
 * Wraps a CacheDiskUtils disk cache in RxJava Observables that read or write strings and
 * JSON-encoded models. Every method uses Observable.create, so the cache is touched only when
 * someone subscribes, on whatever scheduler that subscriber picks. Each read emits at most one
 * item and then completes, so a missing entry shows up as completion with no value rather than as
 * an error. Models go through JsonUtil in both directions.
 */
package com.jalbetra.finechat.base.util

import com.dorritra.framework.utils.CacheDiskUtils
import com.dorritra.framework.utils.JsonUtil
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import java.util.ConcurrentModificationException

class RxDiskCache private constructor(val cacheDiskUtils: CacheDiskUtils) {
    companion object {
        @JvmStatic
        fun getInstance(): RxDiskCache {
            // Each call builds a new wrapper; the cache itself comes from
            // CacheDiskUtils.getInstance.
            var instance = CacheDiskUtils.getInstance()
            return RxDiskCache(instance)
        }

        @JvmStatic
        fun getInstance(cacheName: String): RxDiskCache {
            var instance = CacheDiskUtils.getInstance(cacheName)
            return RxDiskCache(instance)
        }
    }


    fun getString(key: String): Observable<String>? {
        return Observable.create<String> { emitter: ObservableEmitter<String> ->
            val result = cacheDiskUtils.getString(key)
            // Null and empty strings both count as absent, and the stream completes without
            // emitting.
            if (!result.isNullOrEmpty()) {
                emitter.onNext(result)
            }
            emitter.onComplete()
        }
    }

    /**
     * Inline and reified, so T::class.java is known at the call site for JSON parsing; a value
     * that parses to null is not emitted.
     */
    inline fun <reified T> getModel(key: String): Observable<T> {
        return Observable.create<T> { emitter: ObservableEmitter<T> ->
            val result = cacheDiskUtils.getString(key)
            if (!result.isNullOrEmpty()) {
                val model: T? = JsonUtil.with().fromJson(result, T::class.java)

                if (model != null) {
                    emitter.onNext(model)
                }
            }
            emitter.onComplete()
        }
    }

    fun <T> saveModel(key: String, t: T): Observable<Boolean> {
        return Observable.create<Boolean> { emitter: ObservableEmitter<Boolean> ->
            try {
                cacheDiskUtils.put(key, JsonUtil.with().toJson(t))
                emitter.onNext(true)
                emitter.onComplete()
            } catch (e: ConcurrentModificationException) {
                // Drops only the entry under key.
                cacheDiskUtils.remove(key)
            }
        }
    }

    fun <T> saveModelList(key: String, t: ArrayList<T>): Observable<Boolean> {
        return Observable.create<Boolean> { emitter: ObservableEmitter<Boolean> ->
            cacheDiskUtils.put(key, JsonUtil.with().toJson(t as Any))
            emitter.onNext(true)
            emitter.onComplete()
        }
    }

    inline fun <reified T> getModelList(key: String): Observable<T> {
        return Observable.create<T> { emitter: ObservableEmitter<T> ->
            val result = cacheDiskUtils.getString(key)
            // Unlike getModel, only null is skipped here, so an empty string is handed to
            // fromJson.
            result?.let {
                val model: T? = JsonUtil.with().fromJson(it, T::class.java)
                if (model != null) {
                    emitter.onNext(model)
                }
            }
            emitter.onComplete()

        }
    }

}
