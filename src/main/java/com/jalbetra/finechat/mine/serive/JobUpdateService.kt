/*
 * Downloads an app-update APK as a scheduled job. onStartJob reads a "url" extra, saves the
 * JobParameters in jobParams and hands the download to a lazily created OkHttp, with this service
 * as the listener. The download callbacks then finish the job. Failure only logs. Success stores
 * the file path under Constant.UPDATE_APK in shared preferences and posts that key on LiveEventBus
 * so observers can react. Both callbacks call jobFinished with the saved parameters, so jobParams
 * must be set before the download starts.
 */
package com.jalbetra.finechat.mine.serive

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import android.os.Build

import androidx.annotation.RequiresApi

import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.net.OkHttp
import com.dorritra.framework.utils.AppUtils
import com.dorritra.framework.utils.Constant
import com.dorritra.framework.utils.FileUtils
import com.dorritra.framework.utils.LogUtils
import com.dorritra.framework.utils.ShareParamUtils
import com.dorritra.framework.utils.SystemUtils

import java.io.File

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class JobUpdateService : JobService(), OkHttp.OnDownloadListener {

    override fun onCreate() {
        super.onCreate()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the notification with the same id that UpdateService uses for its foreground
        // notice.
        SystemUtils.notificationManager(this).cancel(1193046)
        LogUtils.e("Service destroyed")
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        val extras = params?.extras
        if (params != null && extras!=null) {
            val url: String? = extras.getString("url")
            if(!url.isNullOrBlank() && url.isNotEmpty()){
                jobParams = params
                okHttp.download(url,FileUtils.getPath("apk"),AppUtils.getAppName() + ".apk", this)
                // The download goes on after this returns; its end calls jobFinished.
                return true
            }
        }
        return false
    }

    /**
     * Returning false tells the scheduler not to retry the job when it is stopped early.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        return false
    }

    //覆写下载回调
    override fun onDownloading(progress: Int) {
        LogUtils.e("update~progress:" + progress)
    }

    override fun onDownloadFailed(e: Exception?) {
        LogUtils.e("update~e:" + e)
        // Passing false asks the scheduler not to reschedule. Without this call the job stays open
        // until the system stops it.
        jobParams?.let { jobFinished(it, false) }
    }

    override fun onDownloadSuccess(file: File?) {
        val path:String? = file?.absolutePath
        LogUtils.e("update~file:" + path)
        //保存至sharedPreference
        ShareParamUtils.putString(Constant.UPDATE_APK,path)
        LiveEventBus.get<String>(Constant.UPDATE_APK).post(Constant.UPDATE_APK)
        jobParams?.let { jobFinished(it, false) }
    }

    private val okHttp by lazy { OkHttp() }
    private var jobParams: JobParameters? = null
}
