/*
 * Downloads an app-update APK in a started foreground service. onStartCommand reads the "url"
 * extra and builds a download notification. It moves the service to the foreground with that
 * notification and hands the download to a lazily created OkHttp, with this service as the
 * listener. On success the file path is saved under Constant.UPDATE_APK in shared preferences and
 * the key is posted on LiveEventBus. After success or failure, stopSelf ends the service, and
 * onDestroy then cancels the notification by the id passed to startForeground.
 */
package com.jalbetra.finechat.mine.serive

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.net.OkHttp
import com.dorritra.framework.utils.AppUtils
import com.dorritra.framework.utils.Constant
import com.dorritra.framework.utils.FileUtils
import com.dorritra.framework.utils.LogUtils
import com.dorritra.framework.utils.ShareParamUtils
import com.dorritra.framework.utils.SystemUtils
import com.jalbetra.finechat.R

import java.io.File

class UpdateService : Service(), OkHttp.OnDownloadListener {

    override fun onCreate() {
        super.onCreate()
        LogUtils.e("update","Service created")
    }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent skips this whole block, so no notification or download is started.
        intent?.run {
            val url = getStringExtra("url")
            notificationManager = SystemUtils.notificationManager(this@UpdateService)
            build = SystemUtils.notificationBuild(this@UpdateService,R.drawable.ic_empty_zhihu,SystemUtils.getAppName(this@UpdateService) + "下载更新","正在下载")
            // build is assigned on the line above, so the !! cannot fail here.
            startForeground(1193046, build!!.build())
            okHttp.download(url,FileUtils.getPath("apk"),AppUtils.getAppName() + ".apk", this@UpdateService)
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        SystemUtils.notificationManager(this).cancel(1193046)
        LogUtils.e("update","Service destroyed")
    }

    //覆写下载回调
    override fun onDownloadSuccess(file: File?) {
        val path:String? = file?.absolutePath
        LogUtils.e("update~file:",path)
        //保存至sharedPreference
        ShareParamUtils.putString(Constant.UPDATE_APK,path)
        LiveEventBus.get<String>(Constant.UPDATE_APK).post(Constant.UPDATE_APK)
        stopSelf()
    }

    override fun onDownloading(progress: Int) {
        LogUtils.e("update~progress:",progress)
    }

    override fun onDownloadFailed(e: Exception?) {
        LogUtils.e("update~e:",e)
        stopSelf()
    }

    /**
     * Returns null because the service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private val okHttp by lazy { OkHttp() }
    private var notificationManager: NotificationManager? = null
    private var build: NotificationCompat.Builder? = null //an instance of NotificationCompat.Builder
}
