/*
 * Login screen that starts WeChat, QQ or phone login and decides where a signed-in user goes next.
 * Each successful login result is turned into an "EVENT_LOGIN_SUCCESS" bus post. The observer of
 * that event reads FCAccount's current account and lets goNext choose between profile setup, phone
 * binding and the home screen. CheckBindPhone2 is created in onCreate, and its listener callbacks
 * lead to home or to manual binding. onDestroy detaches that listener and destroys the helper. On
 * every creation the clipboard text is sent to CodeVM, and an invite uid found in it is saved to
 * SPUtils.
 */
package com.jalbetra.finechat.login.ui

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.jeremyliao.liveeventbus.LiveEventBus
import com.kongzue.dialog.v3.CustomDialog
import com.dorritra.framework.base.BaseActivity
import com.dorritra.framework.utils.LogUtils
import com.dorritra.framework.utils.SPUtils
import com.dorritra.framework.utils.Utils
import com.jalbetra.finechat.App
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.qqapi.QQApiManager
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.base.ui.StartFragmentActivity
import com.jalbetra.finechat.base.wxapi.WXApiManager
import com.jalbetra.finechat.code.vm.CodeVM
import com.jalbetra.finechat.login.vm.LoginVM
import com.jalbetra.finechat.main.ui.MainActivity
import com.jalbetra.finechat.message.TIMControl
import com.jalbetra.finechat.mine.model.Account
import com.jalbetra.finechat.publish.CheckBindPhone2
import com.jalbetra.finechat.user.ui.UserProfileInitActivity
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError

import kotlinx.android.synthetic.main.activity_login.*

import org.json.JSONObject

class LoginActivity : BaseActivity() {

    /**
     * Both view models are fetched lazily through ViewModelProviders with this activity as the
     * scope, so the first access creates or reuses the activity-scoped instance.
     */
    private val loginVM by lazy {
        ViewModelProviders.of(this).get(LoginVM::class.java)
    }

    private val codeVM by lazy {
        ViewModelProviders.of(this).get(CodeVM::class.java)
    }

    /**
     * Built on the first QQ login and reused after that; onActivityResult forwards Tencent results
     * only while it is non-null.
     */
    private var qqUiListener: IUiListener? = null

    /**
     * Kept as a field so goNext can query it and onDestroy can release it.
     */
    private var checkBindPhone: CheckBindPhone2? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        WXApiManager.regToWX(this)
        QQApiManager.init(this)

        checkBindPhone = CheckBindPhone2.getInstance(App.instance()!!)
        // The phone number is preloaded only when the environment check passes; goNext later uses
        // hasGetPhone to pick the one-tap token path or the manual screen.
        if (checkBindPhone!!.checkEnvAvailable()) {
            checkBindPhone!!.preLoadPhone()
        }
        checkBindPhone?.setOnBindPhoneCheckedListener(object :CheckBindPhone2.CheckBindPhoneListener {

            override fun onSuccess() {
                gotoHome()
            }

            override fun onCancel() {

            }

            override fun onFailed() {

            }

            // If the authorization page fails, the user falls back to the manual phone binding
            // screen.
            override fun onAuthPageFailed() {
                gotoBindPhone()
            }

            // A successful authorization page only closes this activity; navigation to home
            // happens in onSuccess.
            override fun onAuthPageSuccess() {
                finish()
            }

        })

        // Every login path meets here. The payload must be non-null and FCAccount must already
        // hold a current account, otherwise nothing happens apart from hiding the progress bar.
        LiveEventBus.get<String>("EVENT_LOGIN_SUCCESS")
            .observe(
                this,
                Observer {
                    hideProgressBar()
                    if (it != null) {
                        FCAccount.mInstance.curAccount?.also {
                            goNext(it)
                        }
                    }
                })

        // Sent once the profile is completed elsewhere; it goes home only when a current account
        // exists.
        LiveEventBus.get<String>("EVENT_USER_COMPLETE")
            .observe(this, Observer {
                FCAccount.mInstance.curAccount?.apply {
                    gotoHome()
                }
            })

        // A cancellation result that carries data is treated as a finished login and re-posted as
        // the success event; an error is shown as a toast.
        loginVM.cancellation.observe(this, Observer {
            it?.apply {
                if (it.data != null) {
                    LiveEventBus.get<String>("EVENT_LOGIN_SUCCESS")
                        .post("EVENT_LOGIN_SUCCESS")
                } else if (it.error != null) {
                    createToast(it.error!!.message)
                }
            }
        })

        loginVM.loginResult.observe(this, Observer {
            hideProgressBar()
            it?.apply {
                if (it.data != null) {

                    // For an account flagged isLogout, a dialog is shown instead of continuing.
                    // Only btnCancel calls loginVM.isConfirmQuitOrLogout, while btnConfirm just
                    // dismisses the dialog.
                    if(it.data!!.isLogout){
                        CustomDialog.show(
                            this@LoginActivity,
                            R.layout.dialog_custom_logout_cancel
                        ) { dialog, v ->
                            v.findViewById<TextView>(R.id.btnConfirm).setOnClickListener {
                                dialog.doDismiss()
                            }
                            v.findViewById<TextView>(R.id.btnCancel).setOnClickListener {
                                loginVM.isConfirmQuitOrLogout()
                                dialog.doDismiss()
                            }
                        }
                    }else{
                        LiveEventBus.get<String>("EVENT_LOGIN_SUCCESS")
                            .post("EVENT_LOGIN_SUCCESS")
                    }
                } else if (it.error != null) {
                    createToast(it.error!!.message)

                }
            }
        })

        codeVM.decodeResp.observe(this, Observer {
            it?.apply {
                // Only the "user.invite" action is stored, and only when its uid is not blank. For
                // example, a uid of 123 is saved as the string "123" under SP_USER_INVITE_UID.
                if (it.data != null && it.data?.action == "user.invite") {
                    val inviteCode = it.data?.data?.get("uid")
                    if (inviteCode != null && inviteCode.toString().isNotBlank()) {
                        SPUtils.getInstance().put(
                            "SP_USER_INVITE_UID",
                            inviteCode.toString()
                        )
                    }
                }
            }
        })

        loginWxL.setOnClickListener {
            wechatLogin()
        }

        logonOthen.setOnClickListener {
            phoneLogin()
        }

        loginQQ.setOnClickListener {
            qqLogin()
        }

        tvProtocal.setOnClickListener {
            // The agreement page opens only when Utils.isFastClick() returns true; the privacy
            // link below uses the same gate.
            if (Utils.isFastClick()) {
                val bundle = Bundle()
                bundle.putSerializable(
                    "EXTRA_FRAGMENT_CLS",
                    ServiceAgreementFragment::class.java
                )
                bundle.putString(
                    "EXTRA_TITLE",
                    "用户协议"
                )
                StartFragmentActivity.startActivity(this, bundle)
            }
        }
        tvPrivacy.setOnClickListener {
            if (Utils.isFastClick()) {
                val bundle = Bundle()
                bundle.putSerializable(
                    "EXTRA_FRAGMENT_CLS",
                    PrivacyPolicyFragment::class.java
                )
                bundle.putString(
                    "EXTRA_TITLE",
                    "隐私权政策"
                )
                StartFragmentActivity.startActivity(this, bundle)
            }
        }

        // The clipboard is decoded on every onCreate, so the stored invite uid is refreshed each
        // time the screen is created.
        codeVM.decode(Utils.getClipboardText())
    }

    override fun onDestroy() {
        super.onDestroy()
        // The anonymous listener captures this activity, so it is cleared before destroy() and the
        // field is then dropped.
        checkBindPhone?.setOnBindPhoneCheckedListener(null)
        checkBindPhone?.destroy()
        checkBindPhone = null
    }

    private fun goNext(account: Account) {
        // The checks run in priority order. An account that needs both a profile and a phone goes
        // only to profile setup and this screen closes.
        if (account.shouldSetProfile) {
            gotoEditProfile()
            finish()
        } else if (account.shouldBindPhone) {
            // With a preloaded phone, the token dialog is configured before the login token is
            // requested; without one, the user goes to the manual binding screen.
            if (checkBindPhone!!.hasGetPhone()) {
                checkBindPhone!!.configLoginTokenPortDialog()
                checkBindPhone!!.getLoginToken()
            } else {
                gotoBindPhone()
            }
        } else {
            gotoHome()
        }

    }

    private fun phoneLogin() {
        val intent = Intent(this, PhoneLoginActivity::class.java)
        startActivity(intent)
    }

    private fun qqLogin() {
        if (qqUiListener == null) {
            qqUiListener = object : IUiListener {
                override fun onError(p0: UiError?) {
                    LogUtils.i("qq授权失败", p0)
                    createToast(p0?.errorMessage)
                }

                override fun onComplete(p0: Any?) {
                    // Success requires a JSONObject whose "ret" is 0. Its openid and access_token
                    // are passed to loginVM.qqLogin, and the progress bar shown here is hidden by
                    // the loginResult observer.
                    if (p0 is JSONObject && p0.getInt("ret") == 0) {
                        LogUtils.i("qq授权成功", p0)
                        val openId = p0.getString("openid")
                        val accessToken = p0.getString("access_token")
                        loginVM.qqLogin(this@LoginActivity, accessToken, openId)
                        showProgressBar()
                    } else {
                        LogUtils.i("qq授权失败", p0)
                    }
                }

                override fun onCancel() {
                    createToast("取消登录")
                }

            }

        }

        val tencent = QQApiManager.Companion.getTencent()
        // Requests the "all" scope; when getTencent() returns null, the tap does nothing.
        tencent?.login(this, "all", qqUiListener)
    }

    private fun wechatLogin() {
        // Without WeChat installed, the user sees a toast and no request is sent.
        if (!WXApiManager.isWxInstall) {
            createToast(getString(R.string.wechat_not_install))
            return
        }
        WXApiManager.sendLoginRequest()
    }

    private fun gotoHome() {
        val account = FCAccount.mInstance.curAccount
        // Needs a current account with a uid; the IM login with uid and sig runs before
        // MainActivity opens and this screen closes.
        TIMControl.imLogin(account?.uid!!, account.sig)
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun gotoEditProfile() {
        val intent = Intent(this, UserProfileInitActivity::class.java)
        startActivity(intent)
    }

    private fun gotoBindPhone(){
        // The binding screen is opened with EXTRA_SHOW_SKIP set to true, and this activity closes.
        CommonFragmentActivity.Launcher(this)
            .setFragmentCls(PhoneBindingFragment::class.java)
            .setBoolean("EXTRA_SHOW_SKIP",true)
            .launch()
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // QQ results are forwarded only when result data exists and a listener has been built, so
        // the same listener receives the outcome.
        if (data != null && qqUiListener != null) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqUiListener)
        }
    }

    /**
     * Leaving this screen with back also logs out the current FCAccount account.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        FCAccount.mInstance.logout()
    }

}
