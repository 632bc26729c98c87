/*
 * Buffers app log lines and business tracking events in the local SLS database and uploads them in
 * batches to Aliyun Log Service from one background thread. The LogUtils callback onLog and report
 * queue rows on a single-thread executor. The worker thread started in init fetches an STS token
 * through LogApiService, builds a LOGClient, then on each pass posts all pending tracks and then
 * all pending logs. Each network step is made synchronous by calling lock.wait() inside the
 * worker's synchronized block and letting the Rx or SDK callback call notifyAll. Rows are deleted
 * only after the callback has run and the matching curUpload list is still non-null.
 */
package com.jalbetra.finechat.base.util

import android.util.Log
import com.aliyun.sls.android.sdk.ClientConfiguration
import com.aliyun.sls.android.sdk.LOGClient
import com.aliyun.sls.android.sdk.LogEntity
import com.aliyun.sls.android.sdk.LogException
import com.aliyun.sls.android.sdk.SLSDatabaseManager
import com.aliyun.sls.android.sdk.TrackEntity
import com.aliyun.sls.android.sdk.core.auth.StsTokenCredentialProvider
import com.aliyun.sls.android.sdk.core.callback.CompletedCallback
import com.aliyun.sls.android.sdk.model.LogGroup
import com.aliyun.sls.android.sdk.request.PostLogRequest
import com.aliyun.sls.android.sdk.result.PostLogResult
import com.dorritra.framework.extension.TAG
import com.dorritra.framework.utils.AppUtils
import com.dorritra.framework.utils.DateUtils
import com.dorritra.framework.utils.LogUtils
import com.dorritra.framework.utils.NetworkUtils
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.log.LogApiService
import com.jalbetra.finechat.base.log.LogToken
import com.jalbetra.finechat.base.log.LogTokenResp
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Registers itself as the LogUtils callback and starts the upload thread on construction, so
 * creating the shared instance starts the whole pipeline.
 */
class LogUploadHelper : LogUtils.LogCallback {

    companion object {
        /**
         * The getter is named instance for Java callers; it returns the same sInstance as
         * getInstance().
         */
        val instance: LogUploadHelper
            @JvmName("instance") get() = sInstance

        fun getInstance() = sInstance

        /**
         * Built eagerly when the companion is loaded, which registers the callback and starts the
         * worker thread.
         */
        private val sInstance = LogUploadHelper()

        /**
         * Store that receives track events; ordinary log lines go to logStore instead.
         */
        const val LogStoreName = "log-mobile-statistics"


        //公共属性
        const val UID = "uid"
        const val SEX = "sex"
        const val DEVICE_ID = "device_id"
        const val PLATFORM = "platform"
        const val APP_VERSION = "app_version"
        const val TIMES_TAMP = "timestamp"
        const val DURATION = "duration"
        const val PAGE = "page"
        const val CODE = "code"
        const val DANCER = "dancer"
        const val COME = "come"
        const val ERROR = "error"
        const val BUSI = "busi"
        const val BUSI_ID = "busi_id"
        /**
         * Same key text as PAGE, so both name the same field in an uploaded record.
         */
        const val BUSI_PAGE = "page"


        // LOG属性
        const val TAG = "tag"
        const val LOG = "log"
        const val LOG_TIME = "logTime"

        //曝光
        const val AD_SHOW = "ad_show"
        //点击
        const val AD_CLICK = "ad_click"
        //异常上报
        const val APP_CRASH = "crash_report"
        //应用程序启动
        const val APP_LAUNCH = "app_launch"
        //应用程序启动时间
        const val APP_TIME = "app_time"
        //处于活动的时间跨度
        const val APP_ACTIVE = "app_active"

        //创建通话
        const val CALL_CREATE = "call_create"
        const val CALL_ANSWER_WAIT = "call_answer_wait"
        const val CALL_ENTER = "call_enter"

        //暗恋关系搭建
        const val CHAT_BINDING = "chat_binding"

        //IM发送
        const val IM_SEND = "im_send"

        //小助手发布
        const val PUBLISH_SUBMIT = "publish_submit"
        //微信登录
        const val USER_LOGIN_WX = "user_login_wx"
        //手机号登录
        const val USER_LOGIN_PHONE_BIN = "user_login_phone_bin"
        // 登录和基础资料
        const val USER_LOGIN_BASICINFO = "user_login_basicinfo"


        // 绑定手机
        const val SETTING_PHONE_BINDING = "setting_phone_bin"
        // 设置IM登录
        const val SETTING_IM_LOGIN = "im_login"
        // 设置头像
        const val SETTING_AVATAR = "setting_avatar"
        // 设置姓名
        const val SETTING_NAME = "setting_name"
        // 设置生日
        const val SETTING_BIRTHDAT = "setting_birthday"
        // 设置城市
        const val SETTING_CITY = "setting_city"

        //启动闪退
        const val CRASH_ALAYS = "crash_always"


    }

    private val logApiService: LogApiService by lazy {
        RetrofitService.createService(LogApiService::class.java)
    }

    /**
     * A single thread keeps the inserts from onLog and async report in submission order and off
     * the caller's thread.
     */
    private val executorService: ExecutorService = Executors.newSingleThreadExecutor()
    private var logClient: LOGClient? = null
    /**
     * Read once at construction and sent as device_id with every track.
     */
    private val androidId = AppUtils.getAndroidId()
    /**
     * Default only; it is replaced by the endpoint returned with each token and copied into every
     * new LogEntity.
     */
    private var endpoint = "log-global.aliyuncs.com"
    private var accessKeyId: String? = null
    private var securityToke: String? = null
    /**
     * Set by failed token or upload callbacks; the worker clears it and backs off 3 s.
     */
    private var lastFail = false
    private var logToken: LogToken? = null
    /**
     * Monitor that pairs the worker's wait() with the callbacks' notifyAll().
     */
    private val lock = Object()
    private var project = "dancer"
    private var logStore = "log-android"
    /**
     * Batch currently uploading; a failure callback nulls it so the batch rows stay in the
     * database.
     */
    private var curUploadLogEntities: List<LogEntity>? = null
    private var curUploadTrackEntities: List<TrackEntity>? = null

    init {
        LogUtils.registerCallback(this)
        // Runs forever; an exception anywhere clears the log batch and restarts the inner loop.
        Thread {
            while (true) {
                try {
                    while (true) {
                        // With no connection it waits 30 s once and then continues the cycle
                        // anyway.
                        if (!NetworkUtils.isWifiConnected() && !NetworkUtils.isConnected()) {
                            Thread.sleep(30000)
                        }
                        // The worker holds lock here, so getToken and the post methods can wait().
                        // A callback cannot notify before the wait starts, because it needs the
                        // same lock.
                        synchronized(lock) {
                            // Refetches until a valid token exists; a failed fetch sets lastFail,
                            // which spaces the retries 3 s apart.
                            while (logToken == null || logToken!!.isExpire()) {
                                getToken()
                                if (lastFail) {
                                    lastFail = false
                                    Thread.sleep(3000)
                                }
                            }
                            // Tracks are drained before logs on every pass.
                            handlerTracks()
                            handlerLogs()
                        }
                    }
                } catch (e: Exception) {
                    // Leaving the synchronized block by exception releases lock; the outer loop
                    // then starts the cycle again.
                    curUploadLogEntities = null
                }

            }

        }.start()

    }

    /**
     * Uploads every queued LogEntity as one batch and blocks until the SDK callback. It then
     * deletes the rows unless the failure path nulled curUploadLogEntities. Example: with 4 rows,
     * success deletes all 4; a network failure deletes none, so all 4 are resent next pass; a
     * PostBodyInvalid failure deletes all 4.
     */
    private fun handlerLogs() {
        val logEntities = SLSDatabaseManager.getInstance().queryRecordFromDB()
        if (!logEntities.isEmpty()) {
            curUploadLogEntities = logEntities
            postLogRequest(logEntities)
            curUploadLogEntities?.forEach {
                SLSDatabaseManager.getInstance().deleteRecordFromDB(it)
            }
            if (lastFail) {
                lastFail = false
                Thread.sleep(3000)
            }
        } else {
            // With an empty queue it idles 3 s so the loop does not spin.
            Thread.sleep(3000)
        }
    }

    /**
     * Same flow as handlerLogs, applied to TrackEntity rows with curUploadTrackEntities and the
     * track tables.
     */
    private fun handlerTracks() {
        val trackEntities = SLSDatabaseManager.getInstance().queryTrackRecordFromDB()
        if (!trackEntities.isEmpty()) {
            curUploadTrackEntities = trackEntities
            postTrackRequest(trackEntities)
            curUploadTrackEntities?.forEach {
                SLSDatabaseManager.getInstance().deleteTrackRecordFromDB(it)
            }
            if (lastFail) {
                lastFail = false
                Thread.sleep(3000)
            }
        } else {
            Thread.sleep(3000)
        }
    }

    /**
     * Requests a token on the io scheduler and handles the reply on the main thread. The worker
     * stays parked in lock.wait() until one of the callbacks notifies. The caller must hold lock.
     */
    private fun getToken() {
        logApiService.getLogToken().compose<LogTokenResp>(CommonTransformer(null))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<LogTokenResp>(null) {
                    override fun onNext(t: LogTokenResp) {
                        // Stores the credentials and endpoint, then builds a fresh LOGClient from
                        // them; the worker's while condition sees the new logToken when it wakes.
                        accessKeyId = t.logToken.AccessKeyId
                        securityToke =
                                t.logToken.SecurityToken
                        logToken = t.logToken
                        endpoint = t.endpoint
                        val dateString = DateUtils.long2String(
                                t.logToken.ExpirationTimeStamp
                        )
                        val credentialProvide = StsTokenCredentialProvider(
                                accessKeyId,
                                t.logToken.AccessKeySecret,
                                securityToke
                        )
                        val conf = ClientConfiguration()
                        conf.setConnectionTimeout(15 * 1000) // 连接超时
                        conf.setSocketTimeout(15 * 1000) // socket超时
                        conf.setMaxConcurrentRequest(5) // 最大并发请求数
                        conf.setMaxErrorRetry(2) // 失败后最大重试次数
                        // SDK-side caching is turned off; pending records are kept in the
                        // SLSDatabaseManager tables instead.
                        conf.setCachable(false)
                        conf.setConnectType(ClientConfiguration.NetworkPolicy.WWAN_OR_WIFI)
                        logClient = LOGClient(context, endpoint, credentialProvide, conf)
                        Log.i(this.TAG(), "时间:$dateString")
                        Log.i(
                                this.TAG(),
                                "AccessKeyId" + t.logToken
                                        .AccessKeyId
                        )
                        // Wakes the worker only after logClient is assigned, so the uploads that
                        // follow use the new client.
                        synchronized(lock) {
                            try {
                                lock.notifyAll()
                            } catch (e: IllegalMonitorStateException) {
                                e.printStackTrace()
                            }

                        }
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        LogUtils.i(e.message.toString())
                        // The flag makes the worker sleep 3 s before the next attempt; logToken is
                        // left unchanged, so the while loop retries.
                        lastFail = true
                        synchronized(lock) {
                            try {
                                lock.notifyAll()
                            } catch (e: IllegalMonitorStateException) {
                                e.printStackTrace()
                            }
                        }
                    }
                })
        lock.wait()
    }

    /********
     * ***************日志
     ****************/
    override fun onLog(tag: String?, log: String?) {
        // Each log line becomes a LogEntity inserted on the executor. Uid, version and timestamp
        // are read when the task runs, not at the time of the call.
        executorService.submit {
            val entity = LogEntity()
            entity.endPoint = endpoint
            entity.log = log
            entity.tag = tag
            entity.store = logStore
            entity.project = project
            entity.uid = FCAccount.mInstance.getUid()
            entity.appVersion = AppUtils.getAppVersionName()
            entity.timestamp = Date().time
            SLSDatabaseManager.getInstance().insertRecordIntoDB(entity)
        }
    }

    /**
     * Turns each entity into one SLS Log row in a single LogGroup, posts the group asynchronously
     * and blocks in lock.wait() until onSuccess or onFailure notifies.
     */
    private fun postLogRequest(logEntities: List<LogEntity>) {
        val logGroup = LogGroup(DANCER, " ")
        for (entity in logEntities) {
            //一个log 相当于一行日志
            val log = com.aliyun.sls.android.sdk.model.Log()
            log.PutContent(UID, entity.uid)
            log.PutContent(APP_VERSION, entity.appVersion)
            log.PutContent(TAG, entity.tag)
            log.PutContent(LOG, entity.log)
            // SLS time is in whole seconds: a timestamp of 12345678 ms becomes 12345, while
            // LOG_TIME keeps a readable Date string.
            log.PutTime((entity.timestamp / 1000).toInt())
            log.PutContent(LOG_TIME, Date(entity.timestamp).toString())
            logGroup.PutLog(log)
        }
        try {
            val request = PostLogRequest(project, logStore, logGroup)
            logClient?.asyncPostLog(request,
                    object : CompletedCallback<PostLogRequest, PostLogResult> {
                        override fun onSuccess(
                                request: PostLogRequest,
                                result: PostLogResult
                        ) {
                            synchronized(lock) {
                                try {
                                    lock.notifyAll()
                                } catch (e: IllegalMonitorStateException) {
                                    e.printStackTrace()
                                }

                            }
                            Log.i(
                                    this.TAG(),
                                    "上传成功: statusCode:" + result.statusCode + " | responseHeader" + result.responseHeader
                                            + " | requestId" + result.requestId
                            )
                        }

                        override fun onFailure(request: PostLogRequest, exception: LogException) {
                            // For PostBodyInvalid the list is kept, so handlerLogs deletes the
                            // batch instead of resending it; any other error nulls the list and
                            // keeps the rows.
                            if (exception.errorCode != "PostBodyInvalid") {
                                curUploadLogEntities = null
                            }
                            lastFail = true
                            synchronized(lock) {
                                try {
                                    lock.notifyAll()
                                } catch (e: IllegalMonitorStateException) {
                                    e.printStackTrace()
                                }

                            }
                            LogUtils.i(
                                    this.TAG(),
                                    "上传失败:errorMessage:" + exception.errorMessage + " | errorCode:" + exception.errorCode + " | requestId:" + exception.requestId
                            )
                        }
                    })
            // Releases lock until a callback notifies; this runs on the worker inside its
            // synchronized block.
            lock.wait()
        } catch (e: LogException) {
            e.printStackTrace()
            curUploadLogEntities = null
        }

    }

    /**
     * Same flow as postLogRequest for tracks: adds fixed platform and device id fields and posts
     * to LogStoreName.
     */
    private fun postTrackRequest(trackEntities: List<TrackEntity>) {

        val log = LogGroup(COME, "Android")
        for (trackEntity in trackEntities) {
            //一个log 相当于一行日志
            val l = com.aliyun.sls.android.sdk.model.Log()
            l.PutContent(BUSI, trackEntity.busil)
            l.PutContent(BUSI_ID, trackEntity.busilId)
            l.PutContent(BUSI_PAGE, trackEntity.page)
            l.PutContent(CODE, trackEntity.code.toString())
            l.PutContent(ERROR, trackEntity.error)
            // uid, sex and app version are the values report stored in the entity.
            l.PutContent(UID, trackEntity.uid)
            l.PutContent(SEX, trackEntity.sex)
            l.PutContent(DEVICE_ID, androidId)
            l.PutContent(PLATFORM, "Android")
            l.PutContent(APP_VERSION, trackEntity.appVersion)
            l.PutContent(TIMES_TAMP, trackEntity.timestamp.toString())
            // duration is optional: 1.5f is sent as "1.5", and null leaves the field out.
            if (trackEntity.duration != null) {
                l.PutContent(DURATION, trackEntity.duration!!.toFloat().toString())
            }
            l.PutTime((trackEntity.timestamp / 1000).toInt())
            log.PutLog(l)
        }

        try {
            val request = PostLogRequest(project, LogStoreName, log)
            logClient?.asyncPostLog(request,
                    object : CompletedCallback<PostLogRequest, PostLogResult> {
                        override fun onSuccess(
                                request: PostLogRequest,
                                result: PostLogResult
                        ) {
                            synchronized(lock) {
                                try {
                                    lock.notifyAll()
                                } catch (e: IllegalMonitorStateException) {
                                    e.printStackTrace()
                                }

                            }
                            Log.i(
                                    this.TAG(),
                                    "上传成功: statusCode:" + result.statusCode + " | responseHeader" + result.responseHeader
                                            + " | requestId" + result.requestId
                            )
                        }

                        override fun onFailure(request: PostLogRequest, exception: LogException) {
                            // Same rule as the log path: PostBodyInvalid batches are dropped, and
                            // all others stay for retry.
                            if (exception.errorCode != "PostBodyInvalid") {
                                curUploadTrackEntities = null
                            }
                            lastFail = true
                            synchronized(lock) {
                                try {
                                    lock.notifyAll()
                                } catch (e: IllegalMonitorStateException) {
                                    e.printStackTrace()
                                }

                            }
                            LogUtils.i(
                                    this.TAG(),
                                    "上传失败:errorMessage:" + exception.errorMessage + " | errorCode:" + exception.errorCode + " | requestId:" + exception.requestId
                            )
                        }
                    })
            lock.wait()
        } catch (e: LogException) {
            e.printStackTrace()
            curUploadTrackEntities = null
        }

    }

    /**
     * Records one tracking event and uploads nothing itself; the worker picks it up on its next
     * pass. With async=false the insert runs on the calling thread; otherwise it is queued on the
     * executor behind pending onLog inserts.
     */
    fun report(busi: String, busiId: String, code: Int, error: String? = "", page: String? = "", duration: Float? = null, async: Boolean = true) {
        val entity = TrackEntity()
        // The time is taken at the call, unlike onLog, which reads it inside the queued task.
        val time = Date().time
        entity.busil = busi
        entity.busilId = busiId
        entity.page = page
        entity.code = code
        entity.error = error
        entity.uid = FCAccount.mInstance.getUid()
        // With no current user the safe call yields null, and toString() stores the text "null".
        entity.sex = FCAccount.mInstance.getUser()?.sex.toString()
        entity.appVersion = AppUtils.getAppVersionName()
        entity.timestamp = time
        entity.duration = duration

        if (async) {
            executorService.submit { SLSDatabaseManager.getInstance().insertTrackRecordIntoDB(entity) }
        } else {
            SLSDatabaseManager.getInstance().insertTrackRecordIntoDB(entity)
        }

    }


}
