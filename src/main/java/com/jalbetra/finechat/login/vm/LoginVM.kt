/*
 * Drives the login and account-binding screens by calling LoginService endpoints through RxJava
 * and publishing each outcome as a LiveResult on its own MutableLiveData. Every request method
 * uses the same chain: CommonTransformer, network work on the io scheduler, callbacks on the main
 * thread, and a BaseObserver. Its onNext posts success, and its onError first calls the superclass
 * and then posts the error. The three login methods share loginResult and save the returned
 * Account in FCAccount before posting it. Some success paths and server-error paths are also
 * reported through reportLog.
 */
package com.jalbetra.finechat.login.vm

import android.content.Context

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.dorritra.framework.utils.SPUtils
import com.dorritra.framework.view.CusToast
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.exception.ErrorResponseException
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.base.util.LogUploadHelper
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.login.remote.LoginService
import com.jalbetra.finechat.login.remote.resp.VerifyPhoneResp
import com.jalbetra.finechat.mine.model.Account

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Date

class LoginVM:ViewModel(){

    companion object {
        const val PHONE_CODE_ACTION_BINDING = "binding"
        const val PHONE_CODE_ACTION_LOGIN = "login"
    }

    /**
     * The service proxy is built on first use and then reused by every request method in this
     * ViewModel.
     */
    private val loginService by lazy {
        RetrofitService.createService(LoginService::class.java)
    }

    /**
     * Each result holder is created lazily on first access and then kept for the ViewModel's
     * lifetime, so observers attached before a request receive later posts. loginResult is shared
     * by wechatlogin, qqLogin and phoneLogin, so an observer cannot tell from the value alone
     * which login produced it.
     */
    val loginResult by lazy{
        MutableLiveData<LiveResult<Account>>()
    }

    val phoneCodeResult by lazy{
        MutableLiveData<LiveResult<Any>>()
    }

    val verifyPhoneResult by lazy {
        MutableLiveData<LiveResult<VerifyPhoneResp>>()
    }

    val setPasswordResult by lazy {
        MutableLiveData<LiveResult<Any>>()
    }

    val phoneBindingResult by lazy {
        MutableLiveData<LiveResult<Any>>()
    }
    /**
     * Receives the outcome of isConfirmQuitOrLogout.
     */
    val cancellation by lazy {
        MutableLiveData<LiveResult<Any>>()
    }

    fun wechatlogin(code:String){
        // The stored inviter id is read from shared preferences and falls back to an empty string
        // when none was saved, so the request is still sent without an invite.
        var invide_id = SPUtils.getInstance().getString(
            "SP_USER_INVITE_UID",
            ""
        )
        loginService.wechatLogin("YOUR_WECHAT_APP_ID", code, invide_id)
            .compose(CommonTransformer(null))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object :BaseObserver<Account>(null){
                override fun onNext(t: Account) {
                    // The account is saved before the LiveData post, so anything reacting to
                    // loginResult already finds it through FCAccount.
                    FCAccount.getInstance().saveAccount(t)
                    reportLog(null, "user_login_wx", "微信登录成功")
                    loginResult.postValue(LiveResult.success(t))
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    // Only ErrorResponseException carries the code and msg that reportLog needs.
                    // Other failures, such as network errors, are posted to loginResult without a
                    // report.
                    if (t is ErrorResponseException) {
                        reportLog(t, "user_login_wx", null)
                    }
                    loginResult.postValue(LiveResult.error(t))
                }

            })
    }

    fun qqLogin(context: Context, accessToken: String, openid: String){
        // Unlike the other two logins, this path calls reportLog on neither outcome.
        loginService.qqLogin("YOUR_QQ_APP_ID",access_token = accessToken, openId =  openid)
            .compose(CommonTransformer(context))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<Account>(context){
                override fun onNext(t: Account) {
                    FCAccount.getInstance().saveAccount(t)
                    loginResult.postValue(LiveResult.success(t))
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    loginResult.postValue(LiveResult.error(t))
                }
            })

    }

    /**
     * 手机号登录
     */
    fun phoneLogin(context: Context?, phone:String, code:String?){
        // code is nullable and is passed through as given; the same context goes to both the
        // transformer and the observer.
        loginService.phoneLogin(phone, code)
            .compose(CommonTransformer(context))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<Account>(context){
                override fun onNext(t: Account) {
                    FCAccount.getInstance().saveAccount(t)
                    reportLog(null, "user_login_phone_bin", "手机号登录成功")
                    loginResult.postValue(LiveResult.success(t))
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    if (t is ErrorResponseException) {
                        reportLog(t, "user_login_phone_bin", null)
                    }
                    loginResult.postValue(LiveResult.error(t))
                }

            })
    }

    fun getPhoneCode(context: Context?, phone:String, action:String){
        loginService.phoneCode(phone, action)
            .compose(CommonTransformer(context))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<Any>(context){
                override fun onNext(t: Any) {
                    // A toast is shown with the toast_style layout and its toast_tv text view
                    // before the success is posted, so it appears even if nothing observes
                    // phoneCodeResult.
                    CusToast.view(
                        context,
                        R.layout.toast_style,
                        R.id.toast_tv,
                        "验证码已发送"
                    )
                    phoneCodeResult.postValue(LiveResult.success(t))
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    // For server errors the server's msg is shown in the same toast layout; other
                    // failures only reach phoneCodeResult.
                    if (t is ErrorResponseException) {
                        CusToast.view(context, R.layout.toast_style, R.id.toast_tv, t.msg)
                    }
                    phoneCodeResult.postValue(LiveResult.error(t))

                }

            })
    }

    fun verifyPhone(phone: String) {
        // Uses the no-argument CommonTransformer and BaseObserver, so no Context is involved in
        // this request.
        loginService.verifyPhone(phone)
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<VerifyPhoneResp>() {
                override fun onNext(t: VerifyPhoneResp) {
                    verifyPhoneResult.postValue(LiveResult.success(t))
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    verifyPhoneResult.postValue(LiveResult.error(t))
                }

            })
    }

    fun setPassword(context: Context?, password:String) {
        // The password is passed as a named argument, and neither outcome touches FCAccount or
        // reportLog.
        loginService.setPassword(password = password)
            .compose(CommonTransformer(context))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<Any>(context){
                override fun onNext(t: Any) {
                    setPasswordResult.postValue(LiveResult.success(t))
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    setPasswordResult.postValue(LiveResult.error(t))
                }


            })
    }

    fun phoneBinding(context: Context?, phone: String, code:String){
        loginService.phoneBinding(phone, code)
            .compose(CommonTransformer(context))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<Any>(context){
                override fun onNext(t: Any) {
                    reportLog(null, "setting_phone_bin", "绑定手机号成功")
                    phoneBindingResult.postValue(LiveResult.success(t))
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    // Server errors are both shown as a toast and reported, whereas phoneLogin
                    // only reports them.
                    if (t is ErrorResponseException) {
                        CusToast.view(context, R.layout.toast_style, R.id.toast_tv, t.msg)
                        reportLog(t, "setting_phone_bin", null)
                    }
                    phoneBindingResult.postValue(LiveResult.error(t))
                }
            })
    }

    fun isConfirmQuitOrLogout() {
        // Passes null as the context to both the transformer and the observer, as wechatlogin
        // does.
        loginService.isConfirmQuitOrLogout()
            .compose(CommonTransformer(null))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<Any>(null) {
                override fun onNext(t: Any) {
                    cancellation.postValue(LiveResult.success(t))
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    cancellation.postValue(LiveResult.error(t))
                }
            })
    }

    /**
     * Sends one event to LogUploadHelper with busil as the event name and an id built from busil,
     * the current user's uid and the current time in milliseconds. For example, busil
     * "setting_phone_bin", uid 42 and time 1700000000000 give "setting_phone_bin421700000000000".
     */
    private fun reportLog(error: ErrorResponseException?, busil: String, message: String?) {
        val time = Date().time
        // On success, callers pass a null error, so the code becomes 0 and the text is message. On
        // failure they pass a null message, so the text is error.msg, or an empty string if that
        // is also null.
        LogUploadHelper.instance.report(
            busil,
            busil + FCAccount.mInstance.uid + time,
            error?.code ?: 0,
            error?.msg ?: (message ?: "")
        )
    }
}
