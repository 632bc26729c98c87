/*
 * Drives phone-number binding through one-tap carrier authentication and then sends the user to
 * the main screen. A single shared instance wraps the auth helper, which reports every auth-page
 * event and token to one token listener. A successful token is posted to the binding service,
 * while back and switch codes route to the home screen or to manual phone binding. Callers
 * typically check the environment, optionally call preLoadPhone, call configLoginTokenPortDialog,
 * then getLoginToken, with outcomes reported to the registered CheckBindPhoneListener.
 */
package com.jalbetra.finechat.publish

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.view.View

import androidx.core.content.ContextCompat

import com.alibaba.fastjson.JSON
import com.mobile.auth.gatewayauth.AuthRegisterXmlConfig
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.PreLoginResultListener
import com.mobile.auth.gatewayauth.TokenResultListener
import com.mobile.auth.gatewayauth.model.TokenRet
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate
import com.dorritra.framework.utils.JsonUtil
import com.dorritra.framework.utils.LogUtils
import com.dorritra.framework.utils.ScreenUtil
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.subscriber.ToastObserver
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.login.ui.PhoneBindingFragment
import com.jalbetra.finechat.main.ui.MainActivity
import com.jalbetra.finechat.message.TIMControl
import com.jalbetra.finechat.publish.remote.FastLoginErrorCode
import com.jalbetra.finechat.publish.remote.PublishService

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class CheckBindPhone2 private constructor(val context: Context) : PreLoginResultListener {

    /**
     * Assigned once in init and used for every page, loading and token call. Calls made through ?.
     * do nothing if it is null.
     */
    private var mAlicomAuthHelper: PhoneNumberAuthHelper? = null

    /**
     * 是否预加载过手机号
     */
    private var hasGetPhone = false

    private var mListener: CheckBindPhoneListener? = null

    private val publishService: PublishService by lazy {
        RetrofitService.createService(PublishService::class.java)
    }

    private var checkRet = false

    /**
     * Receives both auth-page status codes and the final login token from the helper, so
     * onTokenSuccess must tell them apart by code.
     */
    private val mTokenListener = object : TokenResultListener {
        override fun onTokenSuccess(ret: String) {
            LogUtils.i("onTokenSuccess:$ret")
            try {
                tokenRet = JSON.parseObject(ret, TokenRet::class.java)
                tokenRet?.let {
                    // A token code starts the server binding, an authorization code means the page
                    // is showing, and 600002 means the page could not open. Any other code is only
                    // logged, and the listener is not told.
                    if (FastLoginErrorCode.getTokenSuccess(it.code)) {
                        bindPhone(it.token)
                    } else if (FastLoginErrorCode.getAuthorization(it.code)) {
                        mListener?.onAuthPageSuccess()
                    } else if (it.code == CODE_AUTH_PAGE_FAIL) {
                        mListener?.onAuthPageFailed()
                    } else {
                        LogUtils.e(
                            "获取一键登录 Token 异常:${
                                FastLoginErrorCode.getErrorCode(
                                    it.code
                                )
                            }"
                        )
                    }
                }
            } catch (e: Exception) {
                // A parse failure or any exception thrown while dispatching becomes a generic
                // onFailed for the listener.
                e.printStackTrace()
                mListener?.onFailed()
            }
        }

        override fun onTokenFailed(ret: String) {
            LogUtils.i("onTokenFailed:$ret")
            mAlicomAuthHelper?.hideLoginLoading()
            // A missing or empty code returns after hiding the loading spinner and makes no
            // listener call.
            val obj = JsonUtil.fromJson(ret)
            val code = obj?.get("code")?.asString
            if (code.isNullOrEmpty()) {
                return
            }
            when (code) {
                CODE_BACK -> { // 点击授权页返回
                    mListener?.onCancel()
                    // Going back from the auth page still continues to the home screen, so binding
                    // is optional here.
                    goHome()
                }

                CODE_SWITCH -> { // 点击切换其他登录方式
                    goBindPhoneOther()
                }

                else -> {
                    mListener?.onFailed()
                }
            }
        }
    }

    /**
     * Holds the most recently parsed token result. It is overwritten on every token-listener
     * success callback.
     */
    private var tokenRet: TokenRet? = null

    companion object {
        const val CODE_AUTH_PAGE_FAIL = "600002"

        /**
         * 点击返回按钮或者点击一键登录页面上非原生唤起控件的位置
         */
        const val CODE_BACK = "700000"

        const val CODE_SWITCH = "700001"

        @SuppressLint("StaticFieldLeak")
        private var sInstance: CheckBindPhone2? = null

        /**
         * Created on the first call from the application context. Later calls ignore their
         * argument until destroy clears the instance.
         */
        fun getInstance(context: Context): CheckBindPhone2 {
            if (sInstance == null) {
                sInstance = CheckBindPhone2(context.applicationContext)
            }
            return sInstance!!
        }
    }

    init {
        // The same listener is passed here and again via setAuthListener, so all auth events
        // arrive in mTokenListener.
        mAlicomAuthHelper = PhoneNumberAuthHelper.getInstance(context, mTokenListener)
        mAlicomAuthHelper?.setAuthSDKInfo("YOUR_AUTH_SDK_SECRET")
        checkRet = mAlicomAuthHelper?.checkEnvAvailable()!!
        mAlicomAuthHelper?.setAuthListener(mTokenListener)
        mAlicomAuthHelper?.setLoggerEnable(true)
    }

    private fun goBindPhoneOther() {
        CommonFragmentActivity.Launcher(context)
            .setFragmentCls(PhoneBindingFragment::class.java)
            .setBoolean("EXTRA_SHOW_SKIP", false)
            .newTask()
            .launch()
    }

    private fun goHome() {
        val account = FCAccount.mInstance.curAccount
        // With no current account or uid, this throws NullPointerException before the IM login and
        // navigation run.
        val accountId = account?.uid ?: throw NullPointerException()
        // 顺便登录 IM
        TIMControl.imLogin(accountId, account!!.sig)
        val intent = Intent(context, MainActivity::class.java)
        // NEW_TASK is required because the context is the application context, not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    private fun bindPhone(token: String) {
        // The request runs on the IO scheduler and delivers its result on the main thread, so
        // listener callbacks and page calls run on the UI thread.
        publishService.fastBinding(token).compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ToastObserver<Any>() {
                override fun onNext(it: Any) {
                    mListener?.onSuccess()
                    // On success the listener is notified first, then the home screen opens, and
                    // only then is the auth page closed.
                    goHome()
                    mAlicomAuthHelper?.quitLoginPage()
                }

                override fun onError(t: Throwable) {
                    // The superclass handler runs first, and then only the loading state is
                    // hidden, so the auth page stays open for another try.
                    super.onError(t)
                    mListener?.onFailed()
                    mAlicomAuthHelper?.hideLoginLoading()
                }
            })
    }

    fun quitLoginPage() {
        mAlicomAuthHelper?.quitLoginPage()
    }

    fun hideLoginLoading() {
        mAlicomAuthHelper?.hideLoginLoading()
    }

    /**
     * 获取loginToken
     */
    fun getLoginToken() {
        // Times out after 5000 ms, and the result or failure arrives in mTokenListener rather than
        // as a return value.
        mAlicomAuthHelper?.getLoginToken(context, 5000)
    }

    fun hasGetPhone(): Boolean {
        return hasGetPhone
    }

    fun configLoginTokenPortDialog() {
        // Clears earlier layout and view registrations so that each call starts from a fresh set
        // of custom views.
        mAlicomAuthHelper!!.removeAuthRegisterXmlConfig()
        mAlicomAuthHelper!!.removeAuthRegisterViewConfig()
        var landscape = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        // Only API 26 gets SCREEN_ORIENTATION_BEHIND; every other version keeps sensor portrait.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            landscape = ActivityInfo.SCREEN_ORIENTATION_BEHIND
        }
        mAlicomAuthHelper!!.addAuthRegisterXmlConfig(
            AuthRegisterXmlConfig.Builder()
                .setLayout(R.layout.user_bind_phone_custom_view, object : AbstractPnsViewDelegate() {
                    override fun onViewCreated(view: View) {
                        // The custom back button repeats the CODE_BACK path and also closes the
                        // auth page itself.
                        findViewById(R.id.btn_back).setOnClickListener {
                            mAlicomAuthHelper!!.quitLoginPage()
                            mListener?.onCancel()
                            goHome()
                        }
                    }
                })
                .build()
        )
        val colorMianAccentContent = ContextCompat.getColor(
            context,
            R.color.blue
        )
        val mScreenWidth = ScreenUtil.getScreenWidth(context)  //PX
        val mScreenHeight = ScreenUtil.getScreenHeight(context)  //PX
        ScreenUtil.px2dip(context, mScreenWidth.toFloat())
        val dialogHeight: Int = ScreenUtil.px2dip(
            context, mScreenHeight.toFloat()
        )  //上面取得的屏幕高度是以px为单位 换成dp单位手机适配
        // The button spans the screen width minus 80 px, converted to dp.
        val dialogWidth = ScreenUtil.px2dip(
            context, (mScreenWidth - 80).toFloat()
        )  //上面取得的屏幕宽度是以px为单位 换成dp单位手机适配
        val logMarginTop: Int = ((dialogHeight - 50) / 2f).toInt() - 50
        val sloganTopY = logMarginTop - 200
        val numberTopY = logMarginTop - 150
        val checkboxY = logMarginTop + 50 + 8
        LogUtils.d(
            "sHpx:$mScreenHeight SH:$dialogHeight logY:$logMarginTop slogonY:$sloganTopY"
        )
        mAlicomAuthHelper!!.setAuthUIConfig(
            AuthUIConfig.Builder()
                .setLightColor(true)
                .setStatusBarHidden(false)
                .setCheckboxHidden(true)
                .setNavHidden(true)
                .setVendorPrivacyPrefix("《")
                .setVendorPrivacySuffix("》")
                .setAppPrivacyColor(
                    Color.GRAY,
                    Color.parseColor("#002E00")
                )
                .setPrivacyState(false)
                .setPrivacyBefore("绑定代表同意")
                .setPrivacyOffsetY(checkboxY)
                .setPrivacyTextSize(12)
                .setAppPrivacyColor(
                    Color.GRAY,
                    colorMianAccentContent
                )
                .setNumberSize(24)
                .setNumFieldOffsetY(numberTopY)
                .setLogBtnText("本机号码一键绑定")
                .setLogBtnWidth(dialogWidth)
                .setLogBtnHeight(50)
                .setLogBtnBackgroundPath("bg_corner_yellow_20")
                .setLogBtnTextSize(16)
                .setLogBtnOffsetY(logMarginTop)
                .setSloganOffsetY(sloganTopY)
                .setSloganText("为防止账号丢失及方便找回，请绑定手机号")
                .setSloganTextColor(Color.BLACK)
                .setSwitchAccText("绑定其他手机号")
                .setSwitchOffsetY_B(50)
                .setSwitchAccTextSize(16)
                .setSwitchAccTextColor(colorMianAccentContent)
                .setScreenOrientation(landscape)
                .create()
        )
    }

    fun checkEnvAvailable(): Boolean {
        // Returns false when the helper is null and logs the result otherwise.
        return mAlicomAuthHelper?.checkEnvAvailable()?.also {
            LogUtils.i("CheckBindPhone checkEnvAvailable:$it")
        } ?: false
    }

    fun preLoadPhone() {
        if (hasGetPhone) {
            return
        }
        // The warm-up result comes back through this object's PreLoginResultListener methods, with
        // a 5000 ms timeout.
        mAlicomAuthHelper?.accelerateLoginPage(5000, this)
    }

    override fun onTokenSuccess(accessCode: String?) {
        LogUtils.i("preload phone success:$accessCode")
        // Marks the preload as done so further preLoadPhone calls return at once.
        hasGetPhone = true
    }

    override fun onTokenFailed(vendor: String?, msg: String?) {
        LogUtils.i("preload phone failed:$vendor,$msg")
    }

    fun setOnBindPhoneCheckedListener(listener: CheckBindPhone2.CheckBindPhoneListener?) {
        mListener = listener
    }

    fun destroy() {
        // Only drops the shared reference, so the next getInstance builds a new instance and
        // helper, and a listener set on the old instance is not carried over.
        sInstance = null
    }

    /**
     * onSuccess follows a successful server binding and onFailed follows token, parse or request
     * errors. onCancel follows a back action, and the two auth-page methods report whether the
     * page opened.
     */
    interface CheckBindPhoneListener {
        fun onSuccess()

        fun onFailed()

        fun onCancel()

        fun onAuthPageSuccess()

        fun onAuthPageFailed()
    }
}
