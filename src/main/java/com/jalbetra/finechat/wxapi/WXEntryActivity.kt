/*
 * Receives WeChat SDK callbacks. onCreate registers observers on loginVM's cancellation and
 * loginResult and then passes the launching intent, with this activity as handler, to
 * WXApiManager. A successful SendAuth response sends its code to loginVM.wechatlogin and shows
 * progress, and the activity stays open until LoginResultObserver finishes it. Any other response
 * finishes the activity at once.
 */
package com.jalbetra.finechat.wxapi

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseActivity
import com.dorritra.framework.utils.LogUtils
import com.jalbetra.finechat.base.wxapi.WXApiManager
import com.jalbetra.finechat.login.vm.LoginVM
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXEntryActivity : BaseActivity(), IWXAPIEventHandler {

    /**
     * Scoped to this activity, and also read by LoginResultObserver. Its first use is the observe
     * call in onCreate.
     */
    val loginVM: LoginVM by lazy {
        ViewModelProviders.of(this).get(LoginVM::class.java)
    }

    override fun onReq(req: BaseReq?) {
        LogUtils.i("wx onReq = $req")
    }

    override fun onResp(resp: BaseResp?) {
        LogUtils.i("wx onResp = $resp")

        // A null resp gives a null errCode, which falls into the else branch and finishes the
        // activity.
        when (resp?.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                // A success that is not an auth response carries no login code, so the activity
                // just closes.
                if (resp is SendAuth.Resp) {
                    val code = resp.code
                    loginVM.wechatlogin(code)
                    showProgressBar()
                } else {
                    finish()
                }
            }
            else -> finish()

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fullScreenWithTextNavigationTrans()
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {// orientation is not locked on API 26
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Unlike loginResult, this observer never finishes the activity. It only posts the success
        // event or toasts the error, and a result with neither does nothing.
        loginVM.cancellation.observe(this, Observer {
            it?.let {
                when {
                    it.data != null -> {
                        LogUtils.i("微信登录成功", it.data)
                        LiveEventBus.get<Any>("EVENT_LOGIN_SUCCESS").post("EVENT_LOGIN_SUCCESS")
                    }
                    it.error != null -> {
                        createToast(it.error.message)
                    }
                }
            }
        })
        loginVM.loginResult.observe(this, LoginResultObserver(this))
        WXApiManager.handlerIntent(intent, this)
    }

}
