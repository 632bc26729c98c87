/*
 * Runs two MainApi calls from a service built by ServiceFactory: a poll that repeats every five
 * minutes and a single load. Both subscribe on the io scheduler and deliver on the main thread.
 * The poll's Disposable is stored so cancelPolling can end it. Results are ignored, and errors go
 * to ApiObserver's own handling.
 */
package com.jalbetra.finechat.main.vm

import androidx.lifecycle.ViewModel
import android.content.Context
import com.jalbetra.finechat.base.network.ServiceFactory
import com.jalbetra.finechat.base.network.observer.ApiObserver
import com.jalbetra.finechat.base.network.transformer.ContextSubscriber
import com.jalbetra.finechat.main.api.MainApi
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class MainVM : ViewModel() {

  private val apiService = ServiceFactory.create(MainApi::class.java)

  fun startPolling() {
    // interval first fires after five minutes, so no poll runs right away; each tick is flatMapped
    // into a new poll request.
    Observable.interval(5, TimeUnit.MINUTES)
        .flatMap { apiService.poll() }
        .retry(3)
        .compose(ContextSubscriber(null))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            object : ApiObserver<Any>(null) {
              override fun onNext(t: Any) {
              }

              override fun onError(e: Throwable) {
                super.onError(e)
              }

              override fun onSubscribe(d: Disposable) {
                super.onSubscribe(d)
                // Stored so cancelPolling can dispose the polling chain.
                disposable = d
              }
            }
        )
  }

  private var disposable: Disposable? = null
  fun cancelPolling() {
    // Setting the field to null after disposing makes a second call do nothing.
    if (disposable != null && !disposable!!.isDisposed) {
      disposable!!.dispose()
      disposable = null
    }
  }


  fun loadData() {
    apiService.load()
        .compose(ContextSubscriber(null))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(ErrorObserver(null))
  }

  private class ErrorObserver(context: Context?) : ApiObserver<Any>(context) {
    override fun onNext(t: Any) {
    }

    override fun onError(e: Throwable) {
      super.onError(e)
    }
  }

}
