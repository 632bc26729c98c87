/*
 * Shows a splash ad in the given container, then leaves for MainActivity when the ad ends or fails
 * to load. Creating the object starts the fetch at once, with this object as the SDK listener. The
 * SDK callbacks update the skip countdown, and either onADDismissed or onNoAD leads to gotoHome.
 * gotoHome logs into the messaging service with the current account, starts MainActivity and
 * finishes the activity. A timestamp taken at fetch time keeps the no-ad path on screen for at
 * least two seconds.
 */
package com.jalbetra.finechat.base.util.advertising

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.view.ViewGroup

import com.dorritra.framework.utils.LogUtils
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.main.ui.MainActivity
import com.jalbetra.finechat.message.TIMControl
import com.qq.e.ads.splash.SplashAD
import com.qq.e.ads.splash.SplashADListener
import com.qq.e.comm.util.AdError

class YouhuiAdvertisement(val activity: Activity,
                          val skipView: TextView,
                          val splashContainer: ViewGroup) : SplashADListener {

    private var splashAD: SplashAD? = null
    /**
     * onADDismissed sets this to true before calling next, so on that path next always reaches
     * gotoHome; the else branch in next only sets the flag.
     */
    private var canJump = false
    private val needStartDemoList = true
    private var fetchSplashADTime: Long = 0

    private val handler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    companion object {
        @Volatile private var INSTANCE: YouhuiAdvertisement? = null

        private const val SKIP_TEXT: String = "点击跳过 %d"
        /**
         * Minimum time, in milliseconds, that the splash stays up when no ad arrives; onNoAD
         * compares it with the time elapsed since fetchSplashAD.
         */
        private const val minSplashTimeWhenNoAD = 2000

        /**
         * Double-checked singleton per activity: the instance is reused for the same activity,
         * and a different activity builds a new one with its own skip view and container.
         */
        fun getInstance(activity: Activity,
                        skipView: TextView,
                        splashContainer: ViewGroup) =
            INSTANCE?.takeIf { it.activity === activity } ?: synchronized(this) {
                INSTANCE?.takeIf { it.activity === activity } ?: buildAdvertisement(activity, skipView, splashContainer)
                    .also { INSTANCE = it }
            }

        private fun buildAdvertisement(activity: Activity,
                                       skipView: TextView,
                                       splashContainer: ViewGroup): YouhuiAdvertisement =
                    YouhuiAdvertisement(activity, skipView, splashContainer)

            }


    /**
     * The fetch runs during construction, so getInstance both creates the object and starts the
     * ad; a reused instance does not fetch again.
     */
    init {
        fetchSplashAD()
    }

    /**
     * 拉取开屏广告，skipView 作为自定义的跳过按钮交给 SDK。
     */
    private fun fetchSplashAD() {
        skipView.visibility = View.VISIBLE
        // Start time that onNoAD uses to work out how long to wait before leaving.
        fetchSplashADTime = System.currentTimeMillis()
        splashAD = SplashAD(activity, skipView, "YOUR_GDT_APP_ID", "YOUR_GDT_POS_ID", this, 3000) // 设置超时时间，单位毫秒
        splashAD!!.fetchAndShowIn(splashContainer)
    }

    override fun onADExposure() {
        LogUtils.i("广点通:SplashADExposure")
    }

    override fun onADDismissed() {
        LogUtils.i("广点通:SplashADDismissed")
        canJump = true
        next()
    }

    override fun onADPresent() {
        LogUtils.i("广点通:SplashADPresent")
    }

    override fun onNoAD(p0: AdError?) {
        LogUtils.i("广点通:" + String.format("LoadSplashADFail, eCode=%d, errorMsg=%s",
            p0?.errorCode, p0?.errorMsg).toString())
        val loadAdOrTokenCost = System.currentTimeMillis() - fetchSplashADTime
        // For example, a failure after 500 ms posts gotoHome with the full 2000 ms delay, not the
        // remaining 1500; a failure after 2500 ms posts it with no delay.
        val next = if (loadAdOrTokenCost > minSplashTimeWhenNoAD) 0L else minSplashTimeWhenNoAD.toLong()
        handler.postDelayed({ gotoHome() }, next)
    }

    override fun onADClicked() {
        LogUtils.i("广点通:SplashADClicked clickUrl: " + if (splashAD?.ext != null) splashAD!!.ext.get("clickUrl") else "")
    }


    override fun onADTick(millisUntilFinished: Long) {
        LogUtils.i("广点通:SplashADPresent")
        // Rounds the remaining time to whole seconds, so 2600 ms shows as 3 in the skip text.
        skipView.text = String.format(SKIP_TEXT, Math.round(millisUntilFinished / 1000f))
    }

    private fun next() {
        if (canJump) {
            if (needStartDemoList) {
                gotoHome()
            }
        } else {
            canJump = true
        }
    }

    private fun gotoHome() {
        var account = FCAccount.mInstance.curAccount
        var uid = account?.uid
        //腾讯im登录
        TIMControl.imLogin(uid!!, account!!.sig)

        activity.startActivity(Intent(activity, MainActivity::class.java))
        // Removes any delayed gotoHome still pending from onNoAD before the activity finishes.
        handler.removeCallbacksAndMessages(null)
        activity.finish()
    }

}
