/*
 * Application entry point that starts the IM, push, crash-reporting, location and tracking SDKs
 * and two shopping SDKs, counts launches that end early, and acts as the app-wide
 * ViewModelStoreOwner. onCreate stores the instance first so the static instance() works for later
 * callers, then calls initTIM, initJD, initTaoBao and initBugly before location and config setup.
 * Several steps, such as IM SDK, BlockCanary and ad setup, run only in the main process. logout
 * shuts down IM, account, MQTT, notifications and audio, then posts a task that opens
 * LoginActivity on a fresh task.
 */
package com.jalbetra.finechat

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

import com.alibaba.baichuan.android.trade.AlibcTradeSDK
import com.alibaba.baichuan.android.trade.callback.AlibcTradeInitCallback
import com.github.moduth.blockcanary.BlockCanary
import com.github.moduth.blockcanary.BlockCanaryContext
import com.kepler.jd.Listener.AsyncInitListener
import com.kepler.jd.login.KeplerApiManager
import com.dorritra.framework.BaseApplication
import com.dorritra.framework.tracker.Tracker
import com.dorritra.framework.utils.AppUtils
import com.dorritra.framework.utils.LogUtils
import com.dorritra.framework.utils.ShareParamUtils
import com.dorritra.framework.utils.Utils
import com.jalbetra.finechat.base.account.AppConfigManager
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.audio.AudioService
import com.jalbetra.finechat.base.audio.AudioServiceHelper
import com.jalbetra.finechat.base.crash.DefaultCrashHandleCallback
import com.jalbetra.finechat.base.location.AmapLocationHelper
import com.jalbetra.finechat.base.time.DateDiffer
import com.jalbetra.finechat.base.track.DefaultTrack
import com.jalbetra.finechat.base.util.LogUploadHelper
import com.jalbetra.finechat.base.util.NotificationHelper
import com.jalbetra.finechat.base.util.advertising.TTAdManagerHolder
import com.jalbetra.finechat.base.wxapi.WXApiManager
import com.jalbetra.finechat.login.ui.LoginActivity
import com.jalbetra.finechat.message.IMNotifyUtil
import com.jalbetra.finechat.message.TIMControl
import com.jalbetra.finechat.message.manager.IMConversationManager
import com.jalbetra.finechat.rtc.mqtt.ChatMQTT
import com.jalbetra.finechat.rtc.mqtt.MQTTControl
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.imsdk.session.SessionWrapper

import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import tv.danmaku.ijk.media.player.IjkMediaPlayer

class App : BaseApplication(), Utils.OnAppStatusChangedListener , ViewModelStoreOwner {
    companion object {
        /**
         * Set in onCreate and null before that, so instance() callers get a nullable App.
         */
        var mInstance: App? = null
        const val CRASH = "CRASH"
        /**
         * In-memory launch counter; onCreate adds the stored CRASH value to it, then increments it
         * and stores the result.
         */
        private var crashNum = 0
        fun instance() = mInstance
        fun onUnCockroach() {
            ShareParamUtils.clear(CRASH)
        }
    }
    override fun onCreate() {
        super.onCreate()
        mInstance = this
        // Adds the count that earlier launches stored and that no delayed clear removed.
        crashNum += ShareParamUtils.getInt(CRASH)
        //im
        initTIM()
        //初始化sdk
        initJD()
        //阿里
        initTaoBao()
        //crash
        initBugly()
        //日志
        LogUploadHelper.instance
        //最大处理次数
        if(crashNum > 3){
            // The stored count is read before this launch adds one; a stored 4 gives crashNum 4
            // and sends a report, while a stored 3 does not.
            reportLog("crash_always", "发生连续闪退", 1);
        }
        // 启动后5秒内未闪退则清除连续闪退计数
        GlobalScope.launch(Dispatchers.Main) {
            // The increment is stored before the delay, so a launch that dies within the window
            // leaves count plus one behind; for example, a stored 2 becomes 3, and the next launch
            // reads 3.
            ShareParamUtils.putInt(CRASH, ++crashNum);
            delay(5 * 1000L)
            ShareParamUtils.clear(CRASH);
        }
        AmapLocationHelper.instance.startLocation()
        AppConfigManager.init()
        WXApiManager.regToWX(this)
        // The process check keeps block detection, date setup, the foreground listener, ad setup
        // and the tracker out of secondary processes.
        if (SessionWrapper.isMainProcess(this)){
            BlockCanary.install(this, BlockCanaryContext()).start()
            DateDiffer.init()
            AppUtils.registerAppStatusChangedListener(this, this)
            TTAdManagerHolder.init(this, "YOUR_TT_AD_APP_ID")
            Tracker.registerTrack(DefaultTrack())
            Tracker.onAppLaunch()
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
    }

    /**
     * Created on first request and kept for the Application's lifetime, so ViewModels obtained
     * through it outlive any single Activity.
     */
    private val appViewModelStore: ViewModelStore by lazy {
        ViewModelStore()
    }

    override fun getViewModelStore(): ViewModelStore {
        return appViewModelStore
    }

    fun logout(){
        //IM登出
        TIMControl.imLogout()
        //清空账号
        FCAccount.mInstance.logout()
        //MQTT登出
        MQTTControl.getInstance().logout()
        //取消通知
        IMNotifyUtil.cancelAll()
        //服务关闭
        AudioServiceHelper.closeMusicService()
        TIMControl.mConversationMgr.notifyMessageTip(null)
        //登出回到登录页
        Handler(Looper.getMainLooper()).postDelayed({
            startActivity(Intent(App.instance(), LoginActivity::class.java).apply {
                // NEW_TASK is needed to start an activity from the Application context, and
                // CLEAR_TASK removes the existing back stack, so screens from before logout are
                // not kept.
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT or Intent.FLAG_ACTIVITY_CLEAR_TASK
                )
            })
            AudioService.stopMusicService(App.instance())
        }, 0)
    }

    fun initTIM(){
        // Runs first because curAccount is read below.
        FCAccount.getInstance().initAccount()
        if (SessionWrapper.isMainProcess(mApplication)) {
            IjkMediaPlayer.loadLibrariesOnce(null)
            IjkMediaPlayer.native_profileBegin("libijkplayer.so")
            NotificationHelper.initNotifyHelper(
                mApplication, IMConversationManager.vibratorEnable, IMConversationManager.soundEnable
            )
            TIMControl.initIMSDK(mApplication)
            // Login is skipped when curAccount is null.
            FCAccount.mInstance.curAccount?.let { TIMControl.imLogin(it.uid, it.sig) }
            ChatMQTT.init()
        }
    }

    fun initJD() {
        // Initialization is asynchronous and its result is only logged, so a failure does not stop
        // the rest of startup.
        KeplerApiManager.asyncInitSdk(
            this,
            "YOUR_KEPLER_APP_KEY",
            "YOUR_KEPLER_APP_SECRET",
            object : AsyncInitListener {
                override fun onSuccess() {
                    Log.i("Kepler", "Kepler asyncInitSdk onSuccess ")
                }

                override fun onFailure() {
                    LogUtils.i("Kepler asyncInitSdk 授权失败，请检查lib 工程资源引用；包名,签名证书是否和注册一致")
                }
            })
    }

    fun initBugly(){
        //Bugly
        val strategy = CrashReport.UserStrategy(this)
        // The callback is set on the strategy before initCrashReport, so the SDK starts with it;
        // setUserId then tags reports with the current uid.
        strategy.setCrashHandleCallback(DefaultCrashHandleCallback())
        CrashReport.initCrashReport(this,strategy)
        CrashReport.setUserId(FCAccount.mInstance.uid)
    }

    private fun initTaoBao() {
        // 初始化AlibcTradeSDK
        AlibcTradeSDK.asyncInit(this, object : AlibcTradeInitCallback {
            override fun onSuccess() {
                LogUtils.i("阿里初始化成功")
                AlibcTradeSDK.setSyncForTaoke(true);
            }

            // 初始化异常，失败
            override fun onFailure(code: Int, msg: String?) {
                LogUtils.e("-->阿里初始化失败 code=$code info=$msg")
            }
        })
    }

   private fun reportLog(busil:String,desc:String, errCode: Int) {
       var time = Date().time
       // The report id joins the business key, uid and epoch milliseconds, e.g. crash_always
       // followed by the uid and the time.
       LogUploadHelper.instance
            .report(busil, busil + FCAccount.mInstance.uid + time, errCode, desc)
    }

    /**
     * Called through the status listener registered in onCreate in the main process; it notifies
     * MQTT and Tracker and clears all IM notifications.
     */
    override fun onForeground() {
        ChatMQTT.onAppForeground()
        Tracker.onAppForeground()
        IMNotifyUtil.cancelAll()
    }

    override fun onBackground() {
        Tracker.onAppBackground()
    }

}
