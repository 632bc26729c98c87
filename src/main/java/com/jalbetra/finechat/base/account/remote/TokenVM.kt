/*
 * Refreshes the account token through Retrofit and publishes the outcome as LiveData. refreshToken
 * runs the request on the io scheduler and handles results on the main thread. It stores the
 * returned Account in FCAccount, then posts success or error to refrenshToken, and isLoad drops
 * calls made while a request is pending.
 */
package com.jalbetra.finechat.base.account.remote

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.mine.model.Account
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class TokenVM : ViewModel() {

    /**
     * Set before the request and cleared in both onNext and onError, so a second call while it is
     * set returns at once.
     */
    private var isLoad = false

    val tokrnService: TokenService by lazy {
        RetrofitService.createService(TokenService::class.java)
    }


    val refrenshToken: MutableLiveData<LiveResult<Account?>> by lazy {
        MutableLiveData()
    }

    fun refreshToken() {
        if (isLoad) {
            return
        }
        isLoad = true
        tokrnService.refreshToken()
            .compose(CommonTransformer(context = null))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<Account>(context = null) {
                override fun onNext(t: Account) {
                    isLoad = false
                    // User info and token data are stored before posting, so observers that read
                    // FCAccount see the new values.
                    FCAccount.getMInstance().updateUserInfo(t)
                    FCAccount.getMInstance().updateTokenData(t)
                    refrenshToken.postValue(LiveResult.success(t))
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    isLoad = false
                    refrenshToken.postValue(LiveResult.error(t))
                }
            })
    }


}
