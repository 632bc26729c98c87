/*
 * Serves as the splash screen: it asks for storage and phone-state permissions, then decides where
 * the user goes. Once permissions are granted, or only ones outside NECESSARY_PERMISSIONS are
 * denied, onGranted runs. It first honours notification deep links when MainActivity is already
 * alive, then clears a stale update cache and may log out an account that still needs profile
 * setup. It then either opens login or requests a splash ad. The ADCallback methods lead to
 * gotoHome, with waitGoHome enforcing a short minimum splash time measured from fetchSplashADTime;
 * mHandler holds that delayed post until onDestroy clears it.
 */
package com.jalbetra.finechat

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.dorritra.framework.base.BaseActivity
import com.dorritra.framework.extension.TAG
import com.dorritra.framework.utils.AppUtils
import com.dorritra.framework.utils.Constant
import com.dorritra.framework.utils.JsonUtil
import com.dorritra.framework.utils.PermissionUtils
import com.dorritra.framework.utils.ShareParamUtils
import com.dorritra.framework.utils.SystemUtils
import com.dorritra.framework.utils.Utils
import com.jalbetra.finechat.ad.ADCallback
import com.jalbetra.finechat.ad.ADConfigManager
import com.jalbetra.finechat.ad.ADManager
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.base.util.advertising.WeakHandler
import com.jalbetra.finechat.find.fragment.ChannelClassificationFragment
import com.jalbetra.finechat.home.ui.AudioActivity
import com.jalbetra.finechat.login.ui.LoginActivity
import com.jalbetra.finechat.main.ui.MainActivity
import com.jalbetra.finechat.message.ui.ChatDetailActivity
import com.jalbetra.finechat.mine.model.Update
import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.rtc.ui.VideoChatActivity
import com.jalbetra.finechat.user.ui.BlogDetailFragment

/**
 * @description 启动页
 */
class LauncherActivity : BaseActivity(), PermissionUtils.FullCallback, WeakHandler.IHandler, ADCallback {

    /**
     * Created lazily on first use by waitGoHome; its pending gotoHome post is dropped in onDestroy
     * so navigation cannot fire after the activity is gone.
     */
    private val mHandler: WeakHandler by lazy { WeakHandler(this) }

    companion object {
        /**
         * Only these two denials block startup; denying READ_PHONE_STATE alone still lets the app
         * continue.
         */
        private val NECESSARY_PERMISSIONS: Set<String> = setOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")

        /**没广告获取时的启动页面停留进入内容的时间*/
        private const val minSplashTimeWhenNoAD = 100
    }

    /**
     * Set just before loadAd; it stays 0 on the login path, where no ad callback follows.
     */
    private var fetchSplashADTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launcher)


        ImmersionBar.with(this).fullScreen(true).hideBar(BarHide.FLAG_HIDE_BAR).init()

        // The outcome arrives through onGranted or onDenied from PermissionUtils.FullCallback.
        PermissionUtils.permission("android.permission-group.STORAGE", "android.permission.READ_PHONE_STATE").callback(this).request(this)
    }


    override fun onDenied(permissionsDeniedForever: MutableList<String>?, permissionsDenied: MutableList<String>?) {
        //没有拿到必要权限就退出应用
        if (checkNecessaryPermissions(permissionsDenied, permissionsDeniedForever)) {
            // The list argument is not read by onGranted, so passing null is harmless.
            onGranted(null)
        } else {
            if (!AppUtils.isDestroy(this)) {
                AlertDialog.Builder(this)
                    .setMessage(PermissionUtils.getPermissionTip(this, permissionsDeniedForever, permissionsDenied))
                    .setNegativeButton(R.string.app_cancel) { _, _ -> finish() }
                    .setPositiveButton(R.string.app_settings) { _, _ ->
                        PermissionUtils.launchAppDetailsSettings()
                        // The splash closes after opening settings, so the user must relaunch the
                        // app once permissions are changed.
                        finish()
                    }
                    .setCancelable(false).show()
            }
        }
    }

    private fun checkNecessaryPermissions(
            permissionsDenied: MutableList<String>?,
            permissionsDeniedForever: MutableList<String>?
    ): Boolean {
        // Returns false as soon as a necessary permission appears in either list; null lists count
        // as no denials, so two nulls yield true.
        if (permissionsDenied != null) {
            for (s in permissionsDenied) {
                if (NECESSARY_PERMISSIONS.contains(s)) {
                    return false
                }
            }
        }
        if (permissionsDeniedForever != null) {
            for (s in permissionsDeniedForever) {
                if (NECESSARY_PERMISSIONS.contains(s)) {
                    return false
                }
            }

        }
        return true
    }

    override fun onGranted(permissionsGranted: MutableList<String>?) {
        // Deep links are handled only while MainActivity is running; otherwise the extras fall
        // through to normal startup and reach MainActivity via gotoHome.
        val isLive = SystemUtils.isLiveActivity(MainActivity::class.java)

        //从通知跳转进来
        if (isLive) {
            intent?.let {
                val actionKeys = it.getStringExtra("notification_action_key")
                Log.i(it.TAG(), "actionKeys:$actionKeys isLive| :$isLive")

                //聊天内容
                if (actionKeys == "ac_chat_content") {
                    val author = it.getParcelableExtra<User>("author")
                    Log.i(it.TAG(), "author:$author")
                    if (author != null && !TextUtils.isEmpty(author.uid)) {
                        gotoChat(author)
                        return
                    }
                } else if (actionKeys == "ac_blog_channel") {
                    // A missing extra reads as 0, which fails the positive check and falls through
                    // to normal startup instead of opening a channel.
                    val item = it.getLongExtra("channel_id", 0)
                    Log.i(it.TAG(), "通知跳转， channel:$item")
                    if (item > 0) {
                        //跳转到专辑界面
                        CommonFragmentActivity.Launcher(this)
                                .setLong("item", item)
                                .setFragmentCls(ChannelClassificationFragment::class.java).launch()
                        finish()
                        return
                    }
                } else if (actionKeys == "ac_blog") {
                    val blog = it.getLongExtra("blog_id", 0)
                    Log.i(it.TAG(), "通知跳转， blog:$blog")
                    if (blog > 0) {
                        //跳转到内容详情界面
                        CommonFragmentActivity.Launcher(this)
                                .setLong("EXTRA_BLOG_ID", blog)
                                .setFragmentCls(BlogDetailFragment::class.java).launch()
                        finish()
                        return
                    }
                } else if (actionKeys == "ACTION_PLAY") {
                    // Unlike the other actions, ACTION_PLAY needs no extra and always opens the
                    // audio screen.
                    gotoAudio()
                    return
                }
            }
        }

        //如果app已经启动，关闭启动界面
        if ((intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) > 0) {
            finish()
            return
        }
        //清理app更新缓存
        val updateString = ShareParamUtils.getString("STORAGE_UPDATE")
        // The cached update JSON is cleared only when its version equals the installed version
        // name, meaning that update is already installed.
        if (!TextUtils.isEmpty(updateString)) {
            val updateInfo: Update? = JsonUtil.with().fromJson<Update>(updateString, Update::class.java)
            if (updateInfo != null && updateInfo.version == AppUtils.getAppVersionName()) {
                //如果app启动时，检测到缓存的安装包和当前app版本一致，自动清理更新缓存和安装包地址
                ShareParamUtils.clear("STORAGE_UPDATE")
                ShareParamUtils.clear(Constant.UPDATE_APK)
            }
        }

        // An account with shouldSetProfile set is logged out here, so hasLogin below returns false
        // and the user is sent to login.
        if (checkShouldLogout()) {
            FCAccount.mInstance.logout()
        }

        //未登录跳转登录界面，否则加载开屏广告
        if (!hasLogin()) {
            gotoLogin()
        } else {
            ADConfigManager.requestConfig()
            // Recorded before the request so waitGoHome can measure how long the ad attempt took.
            fetchSplashADTime = System.currentTimeMillis()
            ADManager(this, findViewById<FrameLayout>(R.id.splashContainer), findViewById<TextView>(R.id.skipView), this).loadAd()
        }
    }

    /**显示广告的回调*/
    override fun onAdFinish() {
        // 跳转至你的应用主界面
        gotoHome()
    }

    /**
     * No ad means home follows after at most minSplashTimeWhenNoAD milliseconds.
     */
    override fun onNoAd() {
        waitGoHome()
    }

    override fun onAdError() {
        waitGoHome()
    }

    override fun onAdShow(showBrand: Boolean) {
        // The trademark bar is shown only when the ad asks for the brand area.
        if (showBrand) {
            findViewById<RelativeLayout>(R.id.trademark).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.trademark).visibility = View.GONE
        }
    }

    private fun gotoAudio() {
        AudioActivity.start(this)
        finish()
    }

    private fun gotoHome() {
        // While a video call screen exists, the splash only closes so the call stays in front
        // instead of being covered by MainActivity.
        if (Utils.isActivityInstanceExist(VideoChatActivity::class.java)) {
            finish()
            return
        }
        val mIntent = Intent(this, MainActivity::class.java)
        val intent = intent
        if (intent != null) {
            // All notification extras are forwarded unchanged to MainActivity.
            val bundle = intent.extras
            if (bundle != null) {
                mIntent.putExtras(bundle)
            }
        }
        startActivity(mIntent)
        finish()
    }

    fun gotoLogin() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    private fun hasLogin(): Boolean {
        return FCAccount.mInstance.isLogin
    }

    /**
     * A missing account never triggers a logout.
     */
    private fun checkShouldLogout(): Boolean {
        val userinfo = FCAccount.mInstance.getCurAccount()
        return if (userinfo != null) {
            userinfo.shouldSetProfile
        } else {
            false
        }
    }

    /**通知跳转=> 跳转到聊天界面*/
    private fun gotoChat(authorID: User) {
        ChatDetailActivity.startActivity(this, authorID)
        finish()
    }

    /**开启启动页需要先尝试发起请求以获取开屏，需要记录请求开屏的时间*/
    private fun waitGoHome() {
        // The delay is not the remaining time. If the ad fails 40 ms after the request, 40 ≤ 100,
        // so home follows 100 ms later. If it fails after 250 ms, home follows immediately.
        mHandler.postDelayed({ gotoHome() }, if (System.currentTimeMillis() - fetchSplashADTime > minSplashTimeWhenNoAD) 0 else minSplashTimeWhenNoAD.toLong())
    }

    /**
     * No messages are sent to this handler; only posted runnables are used.
     */
    override fun handleMsg(msg: Message?) {

    }

    // 点击手机 back/home 键无效
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true consumes the key, so back cannot leave the splash during the ad or
        // permission flow.
        return if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every pending callback and message, including a queued gotoHome.
        mHandler.removeCallbacksAndMessages(null)
    }
}
