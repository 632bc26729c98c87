/*
 * Keeps the main screen's background server calls: a repeating online heartbeat, a one-off device
 * record, a dirty-word download and a location upload. Each call goes through the lazily built
 * MainService and the shared CommonTransformer, is subscribed on the io scheduler, observed on the
 * main thread and ends in a BaseObserver. Only the heartbeat keeps state: loopOnline stores its
 * subscription in disposable so that endLoop can stop it later. The dirty-word call hands its
 * result to ChatMsgVM rather than keeping it here.
 */
package com.jalbetra.finechat.main.vm

import androidx.lifecycle.ViewModel

import com.dorritra.framework.utils.AppUtils
import com.jalbetra.finechat.base.location.AmapLocationHelper
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.main.remote.request.DirtyListResp
import com.jalbetra.finechat.message.vm.ChatMsgVM

import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import io.reactivex.Observable

class MainData : ViewModel() {

    /**
     * Subscription of the running heartbeat, set in onSubscribe and cleared by endLoop.
     */
    private var disposable: Disposable? = null
    /**
     * Built on first use, so creating the ViewModel does not create the Retrofit service.
     */
    private val mainService by lazy {
        RetrofitService.createService(MainService::class.java)
    }

    fun loopOnline() {
        // interval(0, 2, MINUTES) fires at once and then every two minutes, at 0, 2, 4 minutes and
        // so on, and each tick makes one userOnline request. retry(3) resubscribes the whole
        // chain, timer included, up to three times after an error before onError is reached.
        Observable
                .interval(0L, 2L, TimeUnit.MINUTES)
                .flatMap {
                    mainService.userOnline()
                }
                .retry(3)
                .compose(CommonTransformer())
                .subscribeOn((Schedulers.io()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<Any>() {
                    override fun onError(e: Throwable) {
                        super.onError(e)
                    }

                    override fun onSubscribe(d: Disposable) {
                        super.onSubscribe(d)
                        disposable = d
                    }

                    override fun onNext(t: Any) {

                    }
                })
    }

    fun endLoop() {
        // Does nothing when no loop has been started.
        disposable?.let { d ->
            if (!d.isDisposed) {
                d.dispose()
                disposable = null
            }
        }
    }

    fun userRecord() {
        // The device details are read on the calling thread before the request is built, and the
        // channel is always sent as the fixed value "come".
        val deviceModel = AppUtils.getModel()
        val brand = AppUtils.getBrand()
        val osVersion = AppUtils.getOsVersion()
        mainService.userRecord(deviceModel, brand, "come", osVersion)
                .compose(CommonTransformer())
                .subscribeOn((Schedulers.io()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<Any>() {
                    override fun onError(e: Throwable) {
                        super.onError(e)
                    }

                    override fun onNext(t: Any) {

                    }
                })
    }

    fun getDirtyWords() {
        mainService.getDirtyWords()
                .compose(CommonTransformer())
                .subscribeOn((Schedulers.io()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<DirtyListResp>() {

                    override fun onNext(t: DirtyListResp) {
                        // Both values go to ChatMsgVM, so chat code reads the word list and the
                        // regex from there.
                        ChatMsgVM.setDirtyWords(t.list)
                        ChatMsgVM.setKeywordsRegex(t.keywordsRegex)
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                    }
                })
    }

    fun syncUserLocation() {
        mainService.userLocation(getCoordinate())
            .compose(CommonTransformer())
            .subscribeOn((Schedulers.io()))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<Any>() {

                override fun onNext(t: Any) {

                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                }
            })
    }

    /**
     * Builds "longitude,latitude" from the helper's current values; longitude 116.4 and latitude
     * 39.9 give "116.4,39.9".
     */
    private fun getCoordinate(): String {
        return "${AmapLocationHelper.instance.longitude},${AmapLocationHelper.instance.latitude}"
    }
}
