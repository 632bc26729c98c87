/*
 * Sets up process-wide services at app start and keeps app-level state that other code reaches
 * through the static mApplication. attachBaseContext stores the instance and posts utility,
 * logging and network-listener setup to the main looper. onCreate configures RxCache and
 * LiveEventBus defaults, the log database and tracking. The class also keeps a stack of open
 * BaseActivity instances, lazily builds one shared media proxy cache server, and frees Glide
 * memory when the system asks.
 */
package com.dorritra.framework

import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Context
import android.os.Handler

import com.aliyun.sls.android.sdk.SLSDatabaseManager
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseActivity
import com.dorritra.framework.image.progress.GlideApp
import com.dorritra.framework.listener.NetworkStateListener
import com.dorritra.framework.net.status.NetworkStateReceiver
import com.dorritra.framework.player.cache.HttpProxyCacheServer
import com.dorritra.framework.tracker.Tracker
import com.dorritra.framework.utils.AppUtils
import com.dorritra.framework.utils.FileUtils
import com.dorritra.framework.utils.LogUtils
import com.dorritra.framework.utils.Utils
import com.zchu.rxcache.RxCache
import com.zchu.rxcache.diskconverter.GsonDiskConverter

import java.io.File
import java.util.Stack

open class BaseApplication : Application() {
    /**
     * 代理缓存服务器
     */
    private var proxyCacheServer: HttpProxyCacheServer? = null

    private var networkStateListener: NetworkStateListener? = null

    override fun onCreate() {
        super.onCreate()
        init()
    }

    fun init(){
        mApplication = this
        val diskCacheDir = mApplication.cacheDir.path + File.separator + "data-cache"
        // Limits are 20 × 1024 × 1024 = 20,971,520 bytes on disk and 2 × 1024 × 1024 = 2,097,152
        // bytes in memory, with appVersion fixed at 1.
        RxCache.initializeDefault(RxCache.Builder()
            .appVersion(1)
            .diskDir(File(diskCacheDir))//缓存目录
            .diskConverter(GsonDiskConverter())
            .diskMax((20 * 1024 * 1024).toLong())//缓存的最大值
            .memoryMax((2 * 1024 * 1024).toLong())//内存的最大值
            .setDebug(false).build())

        // Observers count as active even when their lifecycle is not started, and autoClear is
        // turned off.
        LiveEventBus.config()
            .setContext(mApplication)
            .lifecycleObserverAlwaysActive(true)
            .autoClear(false)

        val slsdatabaseManager = SLSDatabaseManager.getInstance()
        slsdatabaseManager.setupDB(mApplication)
        initManServer()
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Set here as well as in init, so the companion reference is usable before onCreate runs.
        mApplication = this
        // The block is queued on the main looper, not run inline, so these utilities are ready
        // only after the current main-thread message, which also runs onCreate, completes.
        Handler().post {
            FileUtils.init()
            Utils.init(this@BaseApplication)
            // Logs are also written to file, prefixed with the app name and kept for three days.
            LogUtils.getConfig().setBorderSwitch(false).setLogHeadSwitch(false).setLog2FileSwitch(true).setFilePrefix(AppUtils.getAppName()).setSaveDays(3)
            initNetworkStateListener()
        }
    }

    private fun initNetworkStateListener() {
        NetworkStateReceiver.registerNetworkStateReceiver(this)
        // The listener only logs each change; it is kept in a field so onTerminate can remove the
        // same instance.
        networkStateListener = NetworkStateListener { isNetworkAvailable, netInfo -> LogUtils.e("isNetworkAvailable:$isNetworkAvailable | netInfo:$netInfo") }
        NetworkStateReceiver.addNetworkStateListener(networkStateListener!!)
    }

    fun initManServer(){
        Tracker.initTrack()
    }

    override fun onTerminate() {
        // Unregistering is skipped if the posted setup never ran, since the listener is then still
        // null.
        networkStateListener?.let {
            NetworkStateReceiver.removeNetworkStateListener(it)
            NetworkStateReceiver.unRegisterNetworkStateReceiver(this)
        }
        super.onTerminate()
    }
    /**
     * 应用程序栈
     */
    private val mActivityStack: Stack<BaseActivity> by lazy {
        Stack<BaseActivity>()
    }

    /**
     * 压栈
     */
    fun pushActivity(activity: BaseActivity) = mActivityStack.push(activity)

    /**
     * 弹栈
     */
    fun popActivity(activity: BaseActivity) = mActivityStack.remove(activity)


    /**
     * Returns the most recently pushed activity, or null when the stack is empty, instead of
     * letting peek throw EmptyStackException.
     */
    fun topActivity(): BaseActivity? = if (mActivityStack.empty()) null else mActivityStack.peek()


    /**
     * 结束所有的Activity
     */
    fun finish() {
        // Each activity is asked to finish in push order, oldest first, and the stack is then
        // emptied at once.
        mActivityStack.forEach { it.finish() }
        mActivityStack.clear()
    }

    companion object {
        /**
         * Assigned in attachBaseContext and init; reading it before either runs throws
         * UninitializedPropertyAccessException.
         */
        lateinit var mApplication: BaseApplication

        /**
         * 通过该方法获取视频或者音频的代理
         */
        fun getProxy(context: Context, isVideo:Boolean): HttpProxyCacheServer {
            val app = context.applicationContext as BaseApplication
            // One server is reused per application. The isVideo flag of the first call picks the
            // video or audio cache folder, and later calls get that same server whatever flag they
            // pass.
            if (app.proxyCacheServer == null) {
                app.proxyCacheServer = app.newProxy(isVideo)
            }
            return app.proxyCacheServer as HttpProxyCacheServer
        }
    }

    fun getProxyUrl(url:String,isVideo:Boolean):String {
        return getProxy(this,isVideo).getProxyUrl(url)
    }

    private fun newProxy(isVideo:Boolean): HttpProxyCacheServer {
        return HttpProxyCacheServer.Builder(this)
                .cacheDirectory(if(isVideo)FileUtils.getVideoCacheDir(this) else FileUtils.getAudioCacheDir(this))
                .build()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // At the background level Glide's memory cache is emptied entirely; every level is still
        // passed on to trimMemory.
        if (ComponentCallbacks2.TRIM_MEMORY_BACKGROUND == level) {
            GlideApp.get(this).clearMemory()
        }
        GlideApp.get(this).trimMemory(level)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        GlideApp.get(this).clearMemory()
    }
}
