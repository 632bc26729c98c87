/*
 * Loads ad data for the user through UserService and publishes each outcome, success or error, as
 * a LiveResult on userAdDataResult. A private isLoad flag lets only one request run at a time, and
 * isRefresh keeps the mode of the latest accepted call so observers can read it when a result
 * arrives.
 */
package com.jalbetra.finechat.user.vm

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.user.remote.UserService
import com.jalbetra.finechat.user.remote.resp.UserAdDataResp

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class UserAdDataVM : ViewModel() {

    val userAdDataResult: MutableLiveData<LiveResult<UserAdDataResp>> by lazy { MutableLiveData<LiveResult<UserAdDataResp>>() }

    val userService: UserService by lazy {
        RetrofitService.createService(UserService::class.java)
    }

    /**
     * Set before the request starts and cleared in onNext or onError, so calls made while a
     * request is pending return without doing anything.
     */
    private var isLoad = false

    /**
     * Only overwritten by a call that is not dropped, so it always matches the request whose
     * result comes next.
     */
    var isRefresh = true

    /**
     * The prev value goes to getUserAdData unchanged, and null is passed through as null.
     */
    fun getUserData(isRefresh: Boolean, prev: Int?) {
        if (isLoad) {
            return
        }
        this.isRefresh = isRefresh
        isLoad = true
        val observable = userService.getUserAdData(prev)
        observable
                .compose(CommonTransformer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<UserAdDataResp>(null) {

                    override fun onNext(t: UserAdDataResp) {
                        // postValue is used instead of setValue, so the update is queued onto the
                        // main thread.
                        userAdDataResult.postValue(LiveResult.success(t))
                        isLoad = false
                    }

                    override fun onError(t: Throwable) {
                        super.onError(t)
                        userAdDataResult.postValue(LiveResult.error(t))
                        isLoad = false
                    }

                })
    }
}
