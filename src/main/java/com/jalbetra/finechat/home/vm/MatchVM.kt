/*
 * Runs two network calls, a match lookup and a match confirmation, and publishes each success to
 * its own LiveData wrapped in LiveResult.success. Both requests pass through CommonTransformer,
 * run on the io scheduler and deliver on the main thread. Errors get only BaseObserver's default
 * handling, so a failed call leaves its LiveData unchanged.
 */
package com.jalbetra.finechat.home.vm

import androidx.lifecycle.MutableLiveData
import com.dorritra.framework.base.BaseVM
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.home.remote.MatchService
import com.jalbetra.finechat.home.remote.resp.MatchResp
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MatchVM : BaseVM() {

    /**
     * The Retrofit service is built on first use and then reused by both calls.
     */
    private val matchService: MatchService by lazy {
        RetrofitService.createService(MatchService::class.java)
    }

    val matchUserData: MutableLiveData<LiveResult<MatchResp>> by lazy {
        MutableLiveData()
    }

    /**
     * Each call starts a new request, and observers see only the latest successful match.
     */
    fun matchUser() {
        matchService.matchUser()
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<MatchResp>() {
                override fun onNext(t: MatchResp) {
                    matchUserData.postValue(LiveResult.success(t))
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                }
            })
    }

    /**
     * Typed Any because the confirmation body is only passed through, never read here.
     */
    val confirmData by lazy {
        MutableLiveData<LiveResult<Any>>()
    }

    /**
     * The uid goes to confirmMatch unchanged, and nothing here checks it for blank input.
     */
    fun confirmUser(uid: String) {
        matchService.confirmMatch(uid)
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<Any>() {
                override fun onNext(t: Any) {
                    confirmData.postValue(LiveResult.success(t))
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                }
            })
    }

}
