/*
 * Decides whether the signed-in user must bind a phone number before continuing, and carries out
 * the binding either through a carrier one-click authentication page or through a manual fallback
 * screen. One shared instance from getInstance holds the auth helper set up in init; preLoadPhone
 * warms up the one-click page and sets preloaded, and configLoginTokenPortDialog installs the
 * page's dialog layout and look. checkBind looks at the local account phone first, then at the
 * cached server answer in mShowBindPhone, and asks the server only while that answer is null. When
 * binding is needed, getLoginToken opens the one-click page, mTokenListener receives the token,
 * and bindPhone sends it to the server; without preloading, the user goes to PhoneChangeFragment
 * instead. destroy clears the listener, the activity and the shared instance.
 */
package com.jalbetra.finechat.publish

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager

import androidx.core.content.ContextCompat

import com.alibaba.fastjson.JSON
import com.mobile.auth.gatewayauth.AuthRegisterXmlConfig
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.PreLoginResultListener
import com.mobile.auth.gatewayauth.TokenResultListener
import com.mobile.auth.gatewayauth.model.TokenRet
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate
import com.dorritra.framework.extension.notEmpty
import com.dorritra.framework.utils.LogUtils
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.exception.ErrorResponseException
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import com.jalbetra.finechat.base.network.subscriber.ToastObserver
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.base.ui.StartFragmentActivity
import com.jalbetra.finechat.base.util.LogUploadHelper
import com.jalbetra.finechat.mine.ui.PhoneChangeFragment
import com.jalbetra.finechat.publish.remote.FastLoginErrorCode
import com.jalbetra.finechat.publish.remote.PublishService
import com.jalbetra.finechat.publish.remote.resp.PublishCheckBindRes

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class CheckBindPhone(activity: Activity) {

    private var mAlicomAuthHelper: PhoneNumberAuthHelper? = null
    /**
     * Nullable so destroy can drop the activity reference; every later use either checks it or
     * forces it with !!.
     */
    private var mActivity: Activity? = activity
    /**
     * Set to true only when accelerateLoginPage in preLoadPhone succeeds; checkBind uses it to
     * choose the one-click page over the manual screen.
     */
    private var preloaded = false
    private var tokenRet: TokenRet? = null
    /**
     * Environment check result taken once at construction, separate from the live check done by
     * checkEnvAvailable().
     */
    private var checkRet: Boolean = false
    private var mScreenWidthDp: Int = 0
    private var mScreenHeightDp: Int = 0

    /**
     * Built on first use, so no network service is created until a check or bind request is made.
     */
    private val publishService: PublishService by lazy {
        RetrofitService.createService(PublishService::class.java)
    }
    private val mTokenListener: TokenResultListener = object : TokenResultListener {
        // The helper reports several status codes through this callback, so the parsed code
        // decides the outcome: a real token goes to bindPhone, the authorization code closes the
        // page, and anything else is only logged.
        override fun onTokenSuccess(ret: String) {
            LogUtils.i("onTokenSuccess")
            try {
                tokenRet = JSON.parseObject(ret, TokenRet::class.java)
                tokenRet?.apply {
                    if (FastLoginErrorCode.getTokenSuccess(this.code)) {
                        bindPhone(this.token)
                    } else if (FastLoginErrorCode.getAuthorization(this.code)) {
                        mAlicomAuthHelper?.quitLoginPage()
                    } else {
                        LogUtils.e("获取一键登录 Token 异常:${FastLoginErrorCode.getErrorCode(this.code)}")
                    }
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }

        override fun onTokenFailed(ret: String) {
            LogUtils.i("onTokenFailed:$ret")
            // Hides the loading indicator so the user can try again on the still-open page.
            mAlicomAuthHelper?.hideLoginLoading()
            LogUtils.i("失败:\n$ret")
        }
    }

    init {
        mAlicomAuthHelper = PhoneNumberAuthHelper.getInstance(activity, mTokenListener)
        mAlicomAuthHelper!!.apply {
            setAuthSDKInfo("YOUR_AUTH_SDK_INFO")
            // Recorded before the listener and logger are set, against the helper just obtained
            // above.
            checkRet = checkEnvAvailable()
            setAuthListener(mTokenListener)
            setLoggerEnable(true)
            setUIClickListener { code, context, jsonObj ->
                LogUtils.i("OnUIControlClick:code=" + code + ",jsonObj=" + if (jsonObj == null) "" else jsonObj.toJSONString())
            }
        }
    }

    private fun bindPhone(token: String) {
        // The network call runs on the IO scheduler, and its result is delivered on the main
        // thread because the observer touches the auth page.
        publishService.fastBinding(token)
                .compose(CommonTransformer()).subscribeOn(
                        Schedulers.io()).observeOn(
                        AndroidSchedulers.mainThread()).subscribe(object : ToastObserver<Any>() {
                    override fun onNext(t: Any) {
                        mAlicomAuthHelper?.quitLoginPage()
                        // Marks binding as done, so later checkBind calls skip both the server
                        // query and the bind flow and go straight to callback.success().
                        mShowBindPhone = false
                        LogUploadHelper.instance.report("chat_binding", "chat_binding_" + FCAccount.getInstance().uid, 0)
                    }

                    override fun onError(t: Throwable) {
                        super.onError(t)
                        // Hides the loading indicator but keeps the page open; only server errors
                        // of type ErrorResponseException report their code, while other failures
                        // report nothing.
                        mAlicomAuthHelper?.hideLoginLoading()
                        if (t is ErrorResponseException) {
                            LogUploadHelper.instance.report("chat_binding", "chat_binding_" + FCAccount.getInstance().uid, t.code)
                        }
                    }
                })
    }

    fun quitLoginPage() {
        mAlicomAuthHelper?.quitLoginPage()
    }

    fun hideLoginLoading() {
        mAlicomAuthHelper?.hideLoginLoading()
    }

    fun getLoginToken() {
        // Opens the one-click page and requests a token with a 5000 timeout; the result arrives in
        // mTokenListener.
        mAlicomAuthHelper?.getLoginToken(mActivity, 5000)
    }

    fun configLoginTokenPortDialog() {
        mAlicomAuthHelper!!.apply {
            // Removes any earlier custom layout and views, so calling this again replaces the
            // configuration instead of adding to it.
            removeAuthRegisterXmlConfig()
            removeAuthRegisterViewConfig()
            // Only on the Android O release is the page given the user orientation; on every other
            // release it is locked to sensor portrait.
            var screenOrientation = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                ActivityInfo.SCREEN_ORIENTATION_USER
            } else {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }
            updateScreenSize(screenOrientation)
            addAuthRegisterXmlConfig(AuthRegisterXmlConfig.Builder()
                    .setLayout(R.layout.custom_port_dialog_action_bar, object : AbstractPnsViewDelegate() {
                        override fun onViewCreated(view: View) {
                            findViewById(R.id.btn_close).setOnClickListener {
                                mAlicomAuthHelper!!.quitLoginPage()
                                // Closing by hand reports outcome 1, while a successful bind in
                                // bindPhone reports 0.
                                LogUploadHelper.instance.report("chat_binding", "chat_binding_" + FCAccount.getInstance().uid, 1)
                            }
                            findViewById(R.id.tvBindOther).setOnClickListener {
                                // Starts the manual binding screen first, then closes the
                                // one-click page.
                                gotoBindOtherPhone()
                                mAlicomAuthHelper!!.quitLoginPage()
                            }
                        }
                    }).build())
            val color = ContextCompat.getColor(mActivity!!, R.color.blue)
            setAuthUIConfig(AuthUIConfig.Builder()
                    .setAppPrivacyColor(Color.GRAY, Color.parseColor("#002E00"))
                    .setPrivacyState(false)
                    .setCheckboxHidden(true)
                    .setNavHidden(true)
                    .setNavColor(Color.TRANSPARENT)
                    .setWebNavColor(color)
                    .setVendorPrivacyPrefix("《")
                    .setVendorPrivacySuffix("》")
                    .setLogBtnWidth(240)
                    .setSloganHidden(true)
                    .setLogBtnMarginLeftAndRight(15)
                    .setNavReturnHidden(true)
                    .setLogBtnOffsetY(50)
                    .setPrivacyOffsetY(110)
                    .setPrivacyTextSize(12)
                    .setAppPrivacyColor(Color.GRAY, color)
                    .setNumFieldOffsetY(-50)
                    .setNumberSize(17)
                    .setNumFieldOffsetY(0)
                    .setLogBtnText("本机号码一键绑定")
                    .setLogBtnHeight(40)
                    .setLogBtnTextSize(16)
                    .setDialogWidth(300)
                    .setDialogHeight(300)
                    .setDialogBottom(false)
                    .setScreenOrientation(screenOrientation)
                    .create())
        }
    }


    /**
     * Divides by the display density and adds 0.5 to round to the nearest whole value, e.g. 1001
     * px at density 2.0 gives 500.5 + 0.5 = 501 dp; if resources cannot be read, the raw pixel
     * value is returned.
     */
    fun px2dp(context: Context, pxValue: Float): Int {
        try {
            val scale = context.resources.displayMetrics.density
            return (pxValue / scale + 0.5f).toInt()
        } catch (e: Exception) {
            return pxValue.toInt()
        }
    }

    fun getPhoneWidthPixels(context: Context): Int {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // A fresh DisplayMetrics has zero fields, so this returns 0 when no display is available.
        val displayMetrics = DisplayMetrics()
        val display = windowManager?.defaultDisplay
        display?.getMetrics(displayMetrics)
        return displayMetrics.widthPixels
    }

    fun getPhoneHeightPixels(context: Context): Int {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val displayMetrics = DisplayMetrics()
        val display = windowManager?.defaultDisplay
        display?.getMetrics(displayMetrics)
        return displayMetrics.heightPixels
    }

    fun checkEnvAvailable(): Boolean {
        // Without a helper, the environment counts as unsupported.
        if (mAlicomAuthHelper == null) return false
        return mAlicomAuthHelper!!.checkEnvAvailable()
    }


    internal fun gotoBindOtherPhone() {
        val bundle = Bundle()
        bundle.putString("EXTRA_TITLE", "绑定手机号")
        // StartFragmentActivity reads these two extras to host PhoneChangeFragment under the given
        // title.
        bundle.putSerializable("EXTRA_FRAGMENT_CLS", PhoneChangeFragment::class.java)
        StartFragmentActivity.startActivity(mActivity, bundle)
    }

    fun preLoadPhone() {
        // 预先判断终端是否支持认证，最好添加，只在支持认证时加载一键登录页面
        // 执行预登录之前，可以用checkEnvAvailable接口判断终端环境是否支持认证
        if (!checkEnvAvailable()) {
            return
        }
        // 预先获取号码认证token
        mAlicomAuthHelper?.accelerateLoginPage(5000, object : PreLoginResultListener {
            override fun onTokenSuccess(vendor: String) {
                // On failure the flag stays false, so checkBind falls back to the manual screen.
                preloaded = true
                LogUtils.i("预取号成功:\n$vendor")
            }

            override fun onTokenFailed(vendor: String, ret: String) {
                LogUtils.i("预取号失败:\n$ret")
            }
        })
    }

    fun destroy() {
        mAlicomAuthHelper?.setAuthListener(null)
        mActivity = null
        // Clearing the singleton lets the next getInstance build a new instance around a fresh
        // activity.
        sInstance = null
    }

    private fun updateScreenSize(authPageScreenOrientation: Int) {
        if (mActivity == null) {
            return
        }
        val height = px2dp(mActivity!!, getPhoneHeightPixels(mActivity!!).toFloat())
        val width = px2dp(mActivity!!, getPhoneWidthPixels(mActivity!!).toFloat())
        val mWindowManager = mActivity!!.windowManager
        val display = mWindowManager?.defaultDisplay
        val rotation = display?.rotation ?: 0
        // USER is swapped for whatever the activity itself requested, so the portrait check below
        // sees the real request.
        var orientation = authPageScreenOrientation
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_USER) {
            orientation = mActivity!!.requestedOrientation
        }
        // Portrait requests are recorded as value 2; anything else falls back to the display rotation
        var currentOrientation: Int
        currentOrientation = when (orientation) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT -> {
                Configuration.ORIENTATION_LANDSCAPE
            }
            else -> rotation
        }
        // The dp sizes are stored only when the mapping gives ORIENTATION_LANDSCAPE; e.g.
        // SENSOR_PORTRAIT maps to 2 and stores them, while a plain rotation of 0 or 1 leaves the
        // fields unchanged.
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mScreenWidthDp = width
            mScreenHeightDp = height
        }
    }

    /**
     * Multiplies by the density and rounds, e.g. 15 dp at density 2.75 gives 41.25 + 0.5 = 41.75,
     * truncated to 41 px; the raw value is returned if resources fail.
     */
    fun dp2px(context: Context, dipValue: Float): Int {
        try {
            val scale = context.resources.displayMetrics.density
            return (dipValue * scale + 0.5f).toInt()
        } catch (e: Exception) {
            return dipValue.toInt()
        }
    }

    /**
     * Called only when no binding is required.
     */
    interface CheckBindCallback {
        fun success()
    }

    /**
     * Three states: null means the server has not been asked yet, true means the server requires
     * binding, and false means it does not or binding has just succeeded.
     */
    private var mShowBindPhone: Boolean? = null

    fun shouldCheckBindPhone(): Boolean {
        // A phone on the local account overrides any cached server answer.
        if (hasBindPhone()) return false
        return mShowBindPhone == null
    }

    fun shouldBindPhone(): Boolean {
        if (hasBindPhone()) return false
        return mShowBindPhone == true
    }

    fun hasBindPhone(): Boolean {
        val phone = FCAccount.getInstance().getCurAccount()?.user?.phone
        // Goes by the current account's user phone as held locally, so the result changes once
        // that account data is updated.
        return phone.notEmpty()
    }


    /**
     * Either asks the server and then acts, or acts at once on the cached answer; in every branch
     * the callback fires only when binding is not required.
     */
    fun checkBind(callback: CheckBindPhone.CheckBindCallback) {
        if (shouldCheckBindPhone()) {
            publishService.checkBindPhone().compose(CommonTransformer()).subscribeOn(
                    Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                    object : BaseObserver<PublishCheckBindRes>() {
                        @SuppressLint("MissingPermission")
                        override fun onNext(t: PublishCheckBindRes) {
                            mShowBindPhone = t.shouldBindPhone
                            if (shouldBindPhone()) {
                                if (preloaded) {
                                    getLoginToken()
                                } else {
                                    gotoBindOtherPhone()
                                }
                            } else {
                                callback.success()
                            }
                        }

                        // On failure mShowBindPhone stays null, so neither the callback nor a bind
                        // screen runs, and the next call asks the server again.
                        override fun onError(t: Throwable) {
                            super.onError(t)
                        }
                    }
            )
            return
        }

        if (shouldBindPhone()) {
            if (preloaded) {
                getLoginToken()
            } else {
                gotoBindOtherPhone()
            }
            return
        }
        callback.success()
    }

    /**
     * Fills the cached server answer ahead of time without opening any page, so a later checkBind
     * can act right away; it does nothing once the answer is known or a phone is already bound.
     */
    fun preCheckBind() {
        if (shouldCheckBindPhone()) {
            publishService.checkBindPhone().compose(CommonTransformer()).subscribeOn(
                    Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                    object : BaseObserver<PublishCheckBindRes>() {
                        @SuppressLint("MissingPermission")
                        override fun onNext(t: PublishCheckBindRes) {
                            mShowBindPhone = t.shouldBindPhone
                        }

                        override fun onError(t: Throwable) {
                            super.onError(t)
                        }
                    }
            )
            return
        }
    }


    companion object {
        @Volatile
        private var sInstance: CheckBindPhone? = null
        const val CODE_SUCC = 0
        const val CODE_CANCEL = 1
        /**
         * Double-checked locking on the volatile field creates a single instance; the activity
         * from the first call is kept, and later activities are ignored until destroy clears the
         * instance.
         */
        fun getInstance(activity: Activity): CheckBindPhone {
            if (sInstance == null) {
                synchronized(this) {
                    if (sInstance == null) {
                        sInstance = CheckBindPhone(activity)
                    }
                }
            }
            return sInstance!!
        }
    }

}
