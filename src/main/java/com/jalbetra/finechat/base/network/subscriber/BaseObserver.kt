/*
 * Provides an RxJava Observer whose callbacks do nothing, for subclasses to override, and keeps an
 * application-level Context: the given context's application context, or App.instance() when none
 * is passed.
 */
package com.jalbetra.finechat.base.network.subscriber

import android.content.Context

import com.jalbetra.finechat.App

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

open class BaseObserver<T> @JvmOverloads constructor(context: Context? = null) : Observer<T> {

    var context: Context? = null

    init {
        this.context = if (context == null) {
            App.instance()
        } else context.applicationContext
    }

    override fun onComplete() {
    }

    override fun onSubscribe(d: Disposable) {
    }

    override fun onNext(t: T) {
    }

    override fun onError(t: Throwable) {
    }
}
