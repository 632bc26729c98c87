package com.jalbetra.finechat.base.vm

/** A ViewModel's result for the UI: data, or the error that came instead. */
class LiveResult<out T>(val data: T, val error: Throwable?) {
    companion object {
        @Suppress("UNCHECKED_CAST")
        fun <T> success(data: T?): LiveResult<T> = LiveResult(data as T, null)

        @Suppress("UNCHECKED_CAST")
        fun <T> error(error: Throwable): LiveResult<T> = LiveResult(null as T, error)
    }
}
