/*
 * Runs the login screen's routes end to end: phone-code login for a returning user and for an
 * account pending cancellation, WeChat login with and without binding a phone, missing WeChat and
 * QQ apps, a clipboard invite code, and the agreement pages. Each test prepares accounts through
 * Backend or the Retrofit services, logs out, then clicks through LoginActivity and follows each
 * started screen. Phone steps run in the order toCodeScreen, askCode, enterCode. WeChat's reply is
 * simulated by sending a SendAuth response through the SDK's MMessageActV2 to this package.
 */
package com.jalbetra.finechat.login

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.dorritra.framework.utils.SPUtils
import com.jalbetra.finechat.App
import com.jalbetra.finechat.Backend
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.base.ui.StartFragmentActivity
import com.jalbetra.finechat.login.remote.LoginService
import com.jalbetra.finechat.login.ui.LoginActivity
import com.jalbetra.finechat.login.ui.PhoneBindingFragment
import com.jalbetra.finechat.login.ui.PhoneCodeLoginFragment
import com.jalbetra.finechat.login.ui.PhoneLoginActivity
import com.jalbetra.finechat.login.ui.VerifyPhoneFragment
import com.jalbetra.finechat.main.ui.MainActivity
import com.jalbetra.finechat.message.TIMControl
import com.jalbetra.finechat.mine.model.Account
import com.jalbetra.finechat.mine.remote.MineService
import com.jalbetra.finechat.rtc.CallTest
import com.jalbetra.finechat.rtc.ui.VideoChatActivity
import com.jalbetra.finechat.user.remote.UserService
import com.jalbetra.finechat.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog
import server.BackendServer

/** The login screen's routes: phone (returning user, cancelled account), WeChat with phone binding, the agreement pages. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class LoginRoutesTest {
    /**
     * The cast fails fast if the launched activity is not LoginActivity.
     */
    private fun loginScreen(app: App) = Backend.launch(Intent(app, LoginActivity::class.java)) as LoginActivity

    /** Every toast shown so far, as the user read it. */
    private fun toasts(): List<String> = shadowOf(RuntimeEnvironment.getApplication()).shownToasts.map { toast ->
        toast.view?.let { texts(it).joinToString(" ") } ?: ""
    }

    /**
     * Collects TextView texts depth-first in child order; other leaf views add nothing, so a toast
     * with no text reads as blank.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Returned as TextView, so buttons, which extend TextView, can be clicked through it as well.
     */
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id)

    /** The user taps "手机号登录", enters [phone] and waits for the code screen and its SMS. */
    private fun toCodeScreen(login: LoginActivity, phone: String): PhoneLoginActivity {
        // The other-login link starts PhoneLoginActivity; follow returns it, and askCode fills in
        // the number.
        text(login, R.id.logonOthen).performClick()
        return (Backend.follow(login) as PhoneLoginActivity).also { askCode(it, phone) }
    }

    private fun askCode(screen: PhoneLoginActivity, phone: String) {
        // The log size is taken before asking, so drop(sent) sees only this request's SMS, even
        // when the number got a code earlier in the test.
        val sent = BackendServer.LOG.size
        screen.findViewById<EditText>(R.id.login_phone).setText(phone)
        text(screen, R.id.login_confirm).performClick()
        // isResumed excludes a code fragment that is still being added.
        assertTrue(Backend.waitFor { screen.supportFragmentManager.fragments.any { it is PhoneCodeLoginFragment && it.isResumed } })
        assertTrue(Backend.waitFor { BackendServer.LOG.drop(sent).any { it.startsWith("SMS to $phone") } })
    }

    /**
     * The code is submitted with the same confirm button the number step uses.
     */
    private fun enterCode(screen: Activity, code: String) {
        screen.findViewById<EditText>(R.id.login_phone_code).setText(code)
        text(screen, R.id.login_confirm).performClick()
    }

    /**
     * ShadowDialog keeps the last dialog even after dismissal, so takeIf turns a dismissed dialog
     * into null.
     */
    private fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    @Test
    fun returningUserLogsInWithTheirPhoneAndACallRingsOnce() {
        val app = Backend.startApp()
        val phone = "13800060200"
        // Peer is a second client for the caller's account; it can send signals and records in got
        // what it receives.
        val caller = CallTest.Peer(Backend.signIn("13800060299", "来电的人"))
        val me = Backend.signIn(phone)
        // Both the account and the IM session are ended, so logging in must set both up again.
        FCAccount.mInstance.logout()
        TIMControl.imLogout()
        val screen = toCodeScreen(loginScreen(app), phone)
        // The toasts list is the failure message; a wrong code must leave the user logged out.
        enterCode(screen, "12345")   // a wrong code: the server's message, and the user stays
        assertTrue(toasts().toString(), Backend.waitFor { toasts().any { it.contains("验证码错误") } })
        assertFalse(FCAccount.mInstance.isLogin)
        // Backend.smsCode gives the code the server sent to this number.
        enterCode(screen, Backend.smsCode(phone))
        val main = Backend.follow(screen)
        assertEquals(MainActivity::class.java, main.javaClass)
        assertEquals(me.uid, FCAccount.mInstance.uid)
        assertTrue(screen.isFinishing)
        // no MQTT session yet (it starts with the app's first publish): the call comes over IM, and rings once
        caller.send("call", "${caller.account.uid}_${me.uid}_${System.currentTimeMillis() / 1000}", "audio")
        // The call id joins the caller's uid, the callee's uid and the time in seconds with
        // underscores; the incoming call must open VideoChatActivity.
        val call = Backend.follow(main)
        assertTrue(Backend.screen(call), call is VideoChatActivity && Backend.waitFor { text(call, R.id.call_state).text == "邀请你语音通话" })
        // follow returning the same activity means no second screen started; a call.busy reply
        // would mean the call arrived twice.
        assertTrue(Backend.follow(call) === call && caller.got.none { it["action"].asString == "call.busy" })   // taken once: no busy reply
        caller.close()
    }

    @Test
    fun accountBeingCancelledIsRestoredOnlyWhenTheUserSaysSo() {
        val app = Backend.startApp()
        val phone = "13800060201"
        Backend.signIn(phone)
        // Requests cancellation synchronously while signed in, so the account is pending
        // cancellation before logout.
        RetrofitService.createService(MineService::class.java).cancellation().blockingFirst()
        FCAccount.mInstance.logout()
        val screen = toCodeScreen(loginScreen(app), phone)
        enterCode(screen, Backend.smsCode(phone))
        assertTrue(Backend.waitFor { latestDialog() != null })
        assertTrue(texts(latestDialog()!!.window!!.decorView).any { it.contains("账号注销中") })
        // tv_cancel keeps the cancellation: the dialog closes and the user stays on the phone
        // screen.
        latestDialog()!!.findViewById<View>(R.id.tv_cancel).performClick()   // keep it cancelled
        assertEquals(null, latestDialog())
        assertEquals(PhoneLoginActivity::class.java, Backend.follow(screen).javaClass)

        // The back control returns to the number fragment, which must resume before a new code can
        // be requested.
        screen.findViewById<View>(R.id.login_back).performClick()   // back to the number, for a new code
        assertTrue(Backend.waitFor { screen.supportFragmentManager.fragments.any { it is VerifyPhoneFragment && it.isResumed } })
        // askCode counts the log again, so it matches the second SMS, not the first.
        askCode(screen, phone)
        enterCode(screen, Backend.smsCode(phone))
        assertTrue(Backend.waitFor { latestDialog() != null })
        // tv_confirm revokes the cancellation, and the login continues to MainActivity.
        latestDialog()!!.findViewById<View>(R.id.tv_confirm).performClick()  // revoke the cancellation
        assertEquals(MainActivity::class.java, Backend.follow(screen).javaClass)
        // A fresh sign-in reports isLogout as false, so the server lifted the cancellation.
        assertFalse(Backend.signIn(phone).isLogout)
    }

    /** What the WeChat app does once the user answers its auth page: it sends the answer to the app's WXEntryActivity. */
    private fun wechatAnswers(app: App, errCode: Int, code: String) {
        // errCode chooses the route: ERR_OK passes code on to log in, and ERR_USER_CANCEL ends the
        // attempt, as the tests below check.
        val bundle = Bundle()
        SendAuth.Resp().apply { this.errCode = errCode; this.code = code; state = "finchat_login" }.toBundle(bundle)
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token")
        // targetPkgName is this app, so the response is delivered to its own WXEntryActivity.
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName; content = "weixin://sendresp"; this.bundle = bundle; launchMode = 0
        })
    }

    /** A WeChat user who set up the profile before and never bound a phone (cancelled the account when [cancelled]). */
    private fun wechatUser(code: String, cancelled: Boolean = false): Account {
        // Calls the server's WeChat login directly with the code; later logins with the same code
        // return this account.
        val wx = RetrofitService.createService(LoginService::class.java).wechatLogin("YOUR_WECHAT_APP_ID", code, "")
            .blockingFirst().body()!!.data!!
        // Saved so the profile and cancellation calls below act as this account.
        FCAccount.mInstance.saveAccount(wx)
        // A profile is set but no phone, so a later WeChat login skips profile setup and still has
        // shouldBindPhone set.
        RetrofitService.createService(UserService::class.java).setUserProfile(wx.uid!!, "微信用户", null, "19900101", null, 1).blockingFirst()
        if (cancelled) RetrofitService.createService(MineService::class.java).cancellation().blockingFirst()
        // Logged out so the login screen starts with no account.
        FCAccount.mInstance.logout()
        return wx
    }

    @Test
    fun cancelledWechatAccountIsRestoredFromTheWechatEntry() {
        val app = Backend.startApp()
        wechatUser("wx-13800060204", cancelled = true)
        val screen = loginScreen(app)
        wechatAnswers(app, BaseResp.ErrCode.ERR_OK, "wx-13800060204")
        // WXEntryActivity stays in front while the restore dialog waits for an answer.
        assertEquals(WXEntryActivity::class.java, Backend.follow(screen).javaClass)   // held open by the dialog
        assertTrue(Backend.waitFor { latestDialog() != null })
        // On this dialog btnCancel revokes the cancellation, unlike tv_cancel on the phone route,
        // which keeps it.
        latestDialog()!!.findViewById<View>(R.id.btnCancel).performClick()   // revoke the cancellation
        // The restored account still has no phone, so phone binding comes next.
        val next = Backend.follow(screen) as CommonFragmentActivity
        assertTrue(next.supportFragmentManager.fragments.any { it is PhoneBindingFragment })
        // A new WeChat login with the same code reports isLogout as false.
        assertFalse(RetrofitService.createService(LoginService::class.java).wechatLogin("YOUR_WECHAT_APP_ID", "wx-13800060204", "")
            .blockingFirst().body()!!.data!!.isLogout)
    }

    @Test
    fun wechatUserWithoutAPhoneBindsOneBeforeHome() {
        val app = Backend.startApp()
        val phone = "13800060202"
        val wx = wechatUser("wx-13800060202")

        val screen = loginScreen(app)
        wechatAnswers(app, BaseResp.ErrCode.ERR_OK, "wx-13800060202")
        val bind = Backend.follow(screen) as CommonFragmentActivity
        assertTrue(bind.supportFragmentManager.fragments.any { it is PhoneBindingFragment })
        // btn_skip is shown, so binding can be deferred.
        assertTrue(Backend.screen(bind), text(bind, R.id.btn_skip).isShown)
        assertTrue(FCAccount.mInstance.curAccount!!.shouldBindPhone)

        bind.findViewById<EditText>(R.id.login_phone).setText(phone)
        // The send-code button must be enabled once a number is typed.
        assertTrue(text(bind, R.id.login_send_phone_code).isEnabled)
        text(bind, R.id.login_send_phone_code).performClick()
        // LOG is read under its own lock, since the server may append while the test reads; the
        // SMS must be marked for binding.
        assertTrue(Backend.waitFor { synchronized(BackendServer.LOG) { BackendServer.LOG.any { it.startsWith("SMS to $phone") && it.contains("binding") } } })
        bind.findViewById<EditText>(R.id.login_phone_code).setText(Backend.smsCode(phone))
        text(bind, R.id.login_confirm).performClick()
        assertEquals(MainActivity::class.java, Backend.follow(bind).javaClass)
        val account = FCAccount.mInstance.curAccount!!
        assertFalse(account.shouldBindPhone)
        assertEquals(phone, account.user!!.phone)
        // Phone sign-in now returns the WeChat uid, so the number was bound to that account and
        // did not create a new one.
        assertEquals(wx.uid, Backend.signIn(phone).uid)   // the phone now reaches the WeChat account
    }

    @Test
    fun wechatUserMaySkipThePhoneForNow() {
        val app = Backend.startApp()
        val wx = wechatUser("wx-13800060205")
        val screen = loginScreen(app)
        wechatAnswers(app, BaseResp.ErrCode.ERR_OK, "wx-13800060205")
        val bind = Backend.follow(screen)
        // Skipping still logs in and goes home.
        text(bind, R.id.btn_skip).performClick()
        assertEquals(MainActivity::class.java, Backend.follow(bind).javaClass)
        assertEquals(wx.uid, FCAccount.mInstance.uid)
        // The account keeps shouldBindPhone, so binding can be offered again later.
        assertTrue(FCAccount.mInstance.curAccount!!.shouldBindPhone)
    }

    @Test
    fun wechatAndQqWithoutTheirAppsLeaveTheUserOnLogin() {
        val app = Backend.startApp()
        val screen = loginScreen(app)
        // The WeChat app is not installed under Robolectric, so the tap only shows the
        // not-installed toast.
        text(screen, R.id.loginWxL).performClick()
        assertTrue(toasts().contains(app.getString(R.string.wechat_not_install)))
        text(screen, R.id.loginQQ).performClick()
        // The QQ tap adds one toast of its own: two in total, one per tap.
        assertEquals(2, toasts().size)
        // the user backs out of WeChat's auth page: its answer closes the entry screen, nobody logs in
        wechatAnswers(app, BaseResp.ErrCode.ERR_USER_CANCEL, "")
        // ERR_USER_CANCEL closes WXEntryActivity, leaving LoginActivity in front with nobody
        // logged in.
        val front = Backend.follow(screen)
        assertEquals(LoginActivity::class.java, front.javaClass)
        assertFalse(FCAccount.mInstance.isLogin)
    }

    @Test
    fun clipboardInviteCodeIsKeptForTheWechatLogin() {
        val app = Backend.startApp()
        val inviter = Backend.signIn("13800060203")
        FCAccount.mInstance.logout()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // A bare uid without the ¥ marks must be ignored.
        clipboard.setPrimaryClip(ClipData.newPlainText("share", "${inviter.uid}"))   // not a code: ignored
        loginScreen(app)
        // The invite key still holds its default after the plain uid.
        assertEquals("", SPUtils.getInstance().getString("SP_USER_INVITE_UID", ""))
        // Between ¥ marks the clipboard text is taken as an invite, and its uid is stored for the
        // WeChat login.
        clipboard.setPrimaryClip(ClipData.newPlainText("share", "¥${inviter.uid}¥"))
        // A fresh login screen reads the clipboard again.
        loginScreen(app)
        assertTrue(Backend.waitFor { SPUtils.getInstance().getString("SP_USER_INVITE_UID", "") == inviter.uid })
    }

    @Test
    fun agreementAndPrivacyPagesOpenUnderTheirTitles() {
        val app = Backend.startApp()
        val screen = loginScreen(app)
        // Each triple pairs a link view with its expected title and asset page.
        for ((link, title, page) in listOf(Triple(R.id.tvProtocal, "用户协议", "service_agreement.html"),
                Triple(R.id.tvPrivacy, "隐私权政策", "privacy_policy.html"))) {
            text(screen, link).performClick()
            val pageScreen = Backend.follow(screen)
            assertEquals(title + " " + Backend.screen(pageScreen), StartFragmentActivity::class.java, pageScreen.javaClass)
            assertEquals(title, text(pageScreen, R.id.tv_title_bar_content).text.toString())
            val web = pageScreen.findViewById<WebView>(R.id.webview)
            assertEquals("file:///android_asset/$page", shadowOf(web).lastLoadedUrl)
            // open throws if the asset is missing, so this shows the page ships with the app.
            assertNotNull(app.assets.open(page))
            // title_right_iv acts as the back control and must finish the page.
            pageScreen.findViewById<View>(R.id.title_right_iv).performClick()   // the title bar's back
            assertTrue(pageScreen.isFinishing)
        }
    }
}
