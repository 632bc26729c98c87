/*
 * Publishes a post one task at a time: it uploads the post's media first, then sends the post's
 * fields to the server. publish stores the task in currentTask, writes it to the disk cache and
 * posts a start event. It then picks one path by media kind. Images are compressed in a coroutine
 * and handed to AliUploader, with this object as the callback. Audio also goes to AliUploader, and
 * video goes to VideoUploader. Every path ends in remotePublish, which clears the task and the
 * cache on success. Progress, errors and results go out through LiveEventBus, and loadCache brings
 * back a cached unfinished task at startup.
 */
package com.jalbetra.finechat.publish.publisher

import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import com.aliyun.sls.android.sdk.LogEntity
import com.jeremyliao.liveeventbus.LiveEventBus
import com.ralrafen.compress.CompressHelper
import com.ralrafen.compress.FileUtil
import com.dorritra.framework.BaseApplication
import com.dorritra.framework.extension.TAG
import com.dorritra.framework.extension.isNotNullAndEmpty
import com.dorritra.framework.extension.isNullOrEmpty
import com.dorritra.framework.utils.CacheDiskUtils
import com.dorritra.framework.utils.FileUtils
import com.dorritra.framework.utils.ImageUtils
import com.dorritra.framework.utils.JsonUtil
import com.dorritra.framework.utils.LogUtils
import com.dorritra.framework.utils.NetworkUtils
import com.dorritra.framework.utils.ShareParamUtils
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.exception.ErrorResponseException
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.base.upload.AliUploader
import com.jalbetra.finechat.base.upload.oss.mode.MultiUploadInfo
import com.jalbetra.finechat.base.util.LogUploadHelper
import com.jalbetra.finechat.base.videoupload.VideoUploader
import com.jalbetra.finechat.find.remote.resp.PublishBlogResp
import com.jalbetra.finechat.publish.remote.PublishService
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import java.io.File

/**
 * 发布动态
 */
object Publisher : AliUploader.UploadMultiCallback {

    /**
     * The single task in flight. publish refuses a different task while this is set, and
     * isPublishing is derived from it. It is cleared on server success or on cancel, but it is
     * left in place on failures so that retry can resume the same task.
     */
    var currentTask: PublishTask? = null
    private val publishService by lazy { RetrofitService.createService(PublishService::class.java) }
    private val monitor by lazy { ArrayList<LogEntity>() }

    private const val ERROR_AUDIO_NOT_FOUND = "音频已被删除，重新录制"
    private const val ERROR_VIDEO_NOT_FOUND = "视频已被删除，重新选择视频"
    private const val ERROR_IMAGE_NOT_FOUND = "图片已被删除，重新选择图片"
    private const val ERROR_PUBLISH_FAILED = "发布失败，请检查网络或重试"
    private const val ERROR_UPLOAD_FAILED = "上传失败，请检查网络或重试"
    private const val ERROR_PUBLISH_NO_NETWORK = "当前无网络"
    const val PUBLISH_CUR_TASK = "PUBLISH_CUR_TASK"
    /**
     * Set true when publishing starts and reset to false after the server call succeeds or fails,
     * or after image compression throws. loadCache does nothing while it is true, so a running
     * task is not replaced by its cached copy.
     */
    var isPublish = false
    /**
     * Caller tag from the latest publish call; retry passes null, which overwrites it.
     * remotePublish reads it to pick which ShareParamUtils keys to clear.
     */
    private var from: String? = null
    val isPublishing
        get() = currentTask != null

    /**
     * 加载缓存资料
     */
    fun loadCache() {
        // Read synchronously on the calling thread; only the JSON parsing is moved to the io
        // scheduler.
        var str = CacheDiskUtils.getInstance().getString(PUBLISH_CUR_TASK)
        LogUtils.i("str: $str | TAB_FIND_DETAIL_BLOG: findDetailBlog")
        if (TextUtils.isEmpty(str)) {
            return
        }
        if (!isPublish) {
            Observable.create(ObservableOnSubscribe<PublishTask> {
                if (!str.isNullOrEmpty()) {
                    // currentTask is assigned on the io thread. If parsing yields null, nothing is
                    // emitted and no event is posted.
                    currentTask = JsonUtil.fromJsonNoStrict(str, PublishTask::class.java)
                }
                if (currentTask != null) {
                    it.onNext(currentTask!!)
                }
            }).subscribeOn(Schedulers.io())
                .subscribe {
                    if (!TextUtils.isEmpty(from) && from == "findDetailBlog") {
                        // Hands the restored task to listeners so the UI can offer to resume or
                        // cancel it.
                        LiveEventBus.get<Any>("EVENT_PUBLISH_UNFINISHED").post(it)
                    } else {
                        LiveEventBus.get<Any>("EVENT_PUBLISH_UNFINISHED").post(it)
                    }
                }
        }
    }

    /**
     * 保存缓存资料
     */
    fun saveCache() {
        // The lambda reads currentTask when it runs on the io thread, not when saveCache is
        // called, so the snapshot is whatever is current then. A null task removes the key, which
        // keeps the cache in step with currentTask.
        Observable.create(ObservableOnSubscribe<PublishTask> {
            if (currentTask != null) {
                CacheDiskUtils.getInstance().put(PUBLISH_CUR_TASK, JsonUtil.toJsonNoStrict(currentTask))
            } else {
                CacheDiskUtils.getInstance().remove(PUBLISH_CUR_TASK)
            }
        }).subscribeOn(Schedulers.io())
            .subscribe()
    }

    fun cancel() {
        // Reported before the field is cleared, because the log needs the task's id.
        currentTask?.let { reportLog(1, "取消动态发布", it.taskId.toString()) }
        currentTask = null
        // Clears the cached copy too, so loadCache will not bring the cancelled task back.
        saveCache()
        if (!TextUtils.isEmpty(from) && from == "findDetailBlog") {
            LiveEventBus.get<Any>("EVENT_PUBLISH_CANCEL").post("EVENT_PUBLISH_CANCEL")
        } else {
            LiveEventBus.get<Any>("EVENT_PUBLISH_CANCEL").post("EVENT_PUBLISH_CANCEL")
        }
    }

    fun retry() {
        // Passing null as from marks this as a retry: publish logs it, and it resets the from tag.
        currentTask?.let { publish(it, null) }
    }

    fun publish(publishTask: PublishTask, from: String?) {
        isPublish = true
        this.from = from
        if (from == null) {
            reportLog(0, "进行重试发布", publishTask.taskId)
        }
        // Compared with equals, so resubmitting the current task, as retry does, continues it,
        // while a different task is dropped with only a log line.
        if (currentTask != null && currentTask != publishTask) {
            Log.i(TAG(), "publishing, refuse new task")
            return
        }
        currentTask = publishTask
        // Persisted before the network check, so when offline the task stays current and cached,
        // and retry can send it later.
        saveCache()
        if (!NetworkUtils.isConnected()) {
            LogUtils.e("当前无网络")
            notifyError(ERROR_PUBLISH_NO_NETWORK)
            return
        }
        currentTask?.let {
            if (!TextUtils.isEmpty(from) && from == "findDetailBlog") {
                LiveEventBus.get<Any>("EVENT_PUBLISH_START").post(it)
            } else if (from == "TAB_HOME_OPTIMAL") {
                LiveEventBus.get<Any>("EVENT_PUBLISH_START_OPTIMAL").post("TAB_FIND_OPTIMAL")
            } else {
                LiveEventBus.get<Any>("EVENT_PUBLISH_START").post(it)
            }
            // Only one media kind is handled, in priority order images, then audio, then video,
            // otherwise a text-only post. For example, a task with both imgs and videoPath takes
            // only the image path.
            if (it.imgs.isNotNullAndEmpty()) {
                compressImages(it)
            } else if (!it.audioPath.isNullOrEmpty()) {
                uploadAudio(it)
            } else if (!it.videoPath.isNullOrEmpty()) {
                uploadVideo(it)
            } else {
                remotePublish(it)
            }
        }
    }

    private fun remotePublish(currentTask: PublishTask) {

        // Always emits exactly one value, the wave string or "", so concatMap runs the request
        // once even when there is no music wave.
        Observable.create(ObservableOnSubscribe<String> {
            val musicWaveString: String? = currentTask.getMusicWaveString()
            if (!musicWaveString.isNullOrEmpty()) {
                it.onNext(musicWaveString)
            } else {
                it.onNext("")
            }
        })
            .concatMap {
                publishService.publishBlog(
                    currentTask.timestamp,

                    1,
                    currentTask.getUploadImgsString(),
                    currentTask.getLocationString(),
                    currentTask.videoId,
                    currentTask.topicId,
                    currentTask.topicName,
                    currentTask.desc,
                    currentTask.getCoordinateString(),
                    currentTask.getAudioKey(),
                    it,
                    currentTask.musicName,
                    currentTask.title,
                    currentTask.goodsId,
                    currentTask.goodsIds,
                    currentTask.linkId

                )
            }

            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<PublishBlogResp>() {
                // On failure the task stays current and cached. If the upload already completed, a
                // retry skips straight back to this call.
                override fun onError(t: Throwable) {
                    super.onError(t)
                    reportLog(1, "动态发布失败返回错误信息:msg=${t.message ?: ""}", currentTask.taskId)
                    LogUtils.e("动态发布失败返回错误信息:msg=${t.message ?: ""}")
                    if (!TextUtils.isEmpty(from) && from == "findDetailBlog") {
                        ShareParamUtils.clear("STORAGE_CHANNEL_DES")
                        ShareParamUtils.clear("STORAGE_CHANNEL_IMG")
                    } else if (!TextUtils.isEmpty(from) && from == "blog") {
                        ShareParamUtils.clear("STORAGE_PUBLISH_DES")
                        ShareParamUtils.clear("STORAGE_PUBLISH_IMG")
                    } else {
                        ShareParamUtils.clear("STORAGE_PUBLISH_AUDIO_DES")
                        ShareParamUtils.clear("STORAGE_PUBLISH_AUDIO_NAME")
                    }
                    isPublish = false
                    notifyError(ERROR_PUBLISH_FAILED)
                }

                override fun onNext(t: PublishBlogResp) {

                    // Qualified with Publisher because the parameter shadows the field. Clearing
                    // it before saveCache makes the cache write remove the stored key.
                    Publisher.currentTask = null
                    saveCache()
                    if (!TextUtils.isEmpty(from) && from == "findDetailBlog") {
                        ShareParamUtils.clear("STORAGE_CHANNEL_DES")
                        ShareParamUtils.clear("STORAGE_CHANNEL_IMG")
                    } else if (!TextUtils.isEmpty(from) && from == "blog") {
                        ShareParamUtils.clear("STORAGE_PUBLISH_DES")
                        ShareParamUtils.clear("STORAGE_PUBLISH_IMG")
                    } else {
                        ShareParamUtils.clear("STORAGE_PUBLISH_AUDIO_DES")
                        ShareParamUtils.clear("STORAGE_PUBLISH_AUDIO_NAME")
                    }
                    //通知发布成功
                    LiveEventBus.get<Any>("EVENT_PUBLISH_SUCCESS").postDelay(t.blog, 100)
                    isPublish = false

                    // Uses the parameter, which still holds the task after the field was cleared
                    // above.
                    reportLog(0, "动态发布成功", currentTask.taskId)
                }

            })
    }

    private fun compressImages(currentTask: PublishTask) {
        isPublish = true
        if (currentTask.imgs.isNullOrEmpty()) {
            remotePublish(currentTask)
            return
        }
        // A task that already has an upload request is either resumed or, if that request is
        // complete, sent straight to the server without compressing again.
        if (currentTask.uploadRequest != null) {
            //已经上传过的任务
            if (currentTask.uploadRequest!!.complete) {
                //已经完成
                remotePublish(currentTask)
            } else {
                //继续执行
                AliUploader.executeUploadRequest(currentTask.uploadRequest!!, this)
            }
        } else {
            // Launched on the IO dispatcher without awaiting. The try block turns any exception
            // from compression or upload setup into a failed-publish event and resets isPublish.
            GlobalScope.async(Dispatchers.IO) {
                try {
                if (currentTask.imgs == null) {
                    return@async
                }
                // Cleared so a rerun does not append the compressed paths a second time.
                currentTask.imgsCommper.clear()
                LogUtils.i("Compress images start:${System.currentTimeMillis()}")
                async {

                    // distinct skips repeated source paths; for example, [a, a, b] compresses a
                    // and b once each.
                    currentTask.imgs.distinct().forEach {

                        LogUtils.i("文件上传-循环的图片:$it")
                        val file = File(it)
                        if (file.exists()) {

                            val bitmapSize = ImageUtils.getBitmapBounds(file)
                            if (bitmapSize[0] <= 0 || bitmapSize[1] <= 0) {
                                notifyError(ERROR_IMAGE_NOT_FOUND)
                                // Acts as continue: the image with unreadable bounds is reported
                                // and the loop moves on to the next one.
                                return@forEach
                            }
                            val imgFile = FileUtil.getFileByPath(it)
                            if (imgFile != null) {
                                var bitmapStr: File? = null
                                // Awaited at once, so images are compressed one after another, not
                                // in parallel.
                                async {
                                    bitmapStr = CompressHelper.getDefault(BaseApplication.mApplication)
                                        ?.compressToFile(imgFile)
                                }.await()
                                if (bitmapStr != null) {
                                    if (!currentTask.imgsCommper.contains(it)) {
                                        currentTask.imgsCommper.add(bitmapStr!!.absolutePath)
                                    }
                                }
                                // Posted after each image, so listeners get one progress event per
                                // compressed file.
                                notifyProgress(currentTask)
                            }
                        } else {
                            notifyError(ERROR_IMAGE_NOT_FOUND)
                        }
                    }

                }.await()
                LogUtils.i("Compress images end:${System.currentTimeMillis()}")
                val fileList = ArrayList<MultiUploadInfo>()
                // A false result stops here, so no upload request is created or started.
                if (!generateUploadInfoList(currentTask, fileList)) return@async
                currentTask.uploadRequest =
                    AliUploader.UploadRequest(
                        fileList,
                        currentTask.imgsCommper
                    )
                // The request is cached before the upload starts, so after a restart
                // compressImages takes the resume branch instead of compressing again.
                saveCache()
                AliUploader.executeUploadRequest(currentTask.uploadRequest!!, this@Publisher)
                } catch (e: Exception) {
                    LogUtils.e("Compress images failed:msg=${e.message ?: ""}")
                    isPublish = false
                    notifyError(ERROR_PUBLISH_FAILED)
                }
            }
        }
    }

    /**
     * Builds one upload entry per compressed file, with its name, size, the "blog" tag and the
     * displayed width and height. Files that are missing or have zero bounds post an error and are
     * skipped. The result is false only when the swapped dimensions are not positive.
     */
    private fun generateUploadInfoList(
        currentTask: PublishTask,
        fileList: ArrayList<MultiUploadInfo>
    ): Boolean {
        currentTask.imgsCommper.forEach {
            val file = File(it)
            if (file.exists()) {
                val bitmapSize = ImageUtils.getBitmapBounds(file)
                if (bitmapSize[0] > 0 && bitmapSize[1] > 0) {
                    var width = bitmapSize[0]
                    var height = bitmapSize[1]
                    val degree = ImageUtils.getRotateDegree(it)
                    // A rotation of 90 or 270 swaps the axes; for example, a 4000x3000 file with
                    // degree 90 is recorded as width 3000 and height 4000.
                    if (degree == 90 || degree == 270) {
                        width = bitmapSize[1]
                        height = bitmapSize[0]
                    }
                    if (width > 0 && height > 0) {
                        // The file size is sent as text, in the form returned by
                        // getFileSizeNoUnit.
                        val simpleFileSize =
                            FileUtils.getFileSizeNoUnit(File(it))
                        fileList.add(
                            MultiUploadInfo(
                                file.name, simpleFileSize.toString(),
                                "blog", width.toFloat(), height.toFloat(), 0f
                            )
                        )
                    } else {
                        notifyError(ERROR_IMAGE_NOT_FOUND)
                        return false
                    }
                } else {
                    notifyError(ERROR_IMAGE_NOT_FOUND)
                }
            } else {
                notifyError(ERROR_IMAGE_NOT_FOUND)
            }
        }
        return true
    }

    private fun uploadAudio(currentTask: PublishTask) {
        isPublish = true
        if (currentTask.audioPath.isNullOrEmpty()) {
            remotePublish(currentTask)
            return
        }
        // Same resume rule as for images: a complete request goes straight to the server, and an
        // unfinished one is resumed.
        if (currentTask.uploadRequest != null) {
            //已经上传过的任务
            if (currentTask.uploadRequest!!.complete) {
                //已经完成
                remotePublish(currentTask)
            } else {
                //继续执行
                AliUploader.executeUploadRequest(currentTask.uploadRequest!!, this)
            }
        } else {
            val file = File(currentTask.audioPath!!)
            if (file.exists()) {
                // A single-entry request carrying the byte length and the recorded duration, with
                // no width or height. It reaches the cache through the saveCache calls in the
                // upload callbacks.
                val uploadInfo = MultiUploadInfo(
                    file.name, FileUtils.getFileLength(file).toString(),
                    "audio", 0f, 0f, currentTask.duration.toFloat()
                )
                currentTask.uploadRequest =
                    AliUploader.UploadRequest(
                        arrayListOf(uploadInfo),
                        arrayListOf(file.absolutePath)
                    )
                AliUploader.executeUploadRequest(currentTask.uploadRequest!!, this)
            } else {
                // A missing audio file posts an error but leaves currentTask set, so the task can
                // still be cancelled or retried.
                if (!TextUtils.isEmpty(from) && from == "findDetailBlog") {
                    //当前通道动态
                    LiveEventBus.get<Any>("EVENT_PUBLISH_ERROR").post(ERROR_AUDIO_NOT_FOUND)
                } else {
                    LiveEventBus.get<Any>("EVENT_PUBLISH_ERROR").post(ERROR_AUDIO_NOT_FOUND)
                }
            }
        }
    }

    private fun uploadVideo(currentTask: PublishTask) {
        // A videoId means the video was already uploaded on an earlier attempt, so only the server
        // call is repeated.
        if (!currentTask.videoId.isNullOrEmpty()) {
            //有videoId，直接进入远端发布
            remotePublish(currentTask)
            return
        }
        isPublish = true
        val toFile = File(currentTask.videoPath);
        // The thumbnail is taken before the file existence check. coverPath changes only when
        // saving the JPEG returns true.
        var thumbnail = ThumbnailUtils.createVideoThumbnail(
            currentTask.videoPath,
            MediaStore.Video.Thumbnails.FULL_SCREEN_KIND
        );
        val tempFile = FileUtils.getTempFile(FileUtils.FileType.IMG, ".jpg")
        //保存视频缩略图作为封面
        val bitmap = ImageUtils.save(thumbnail, tempFile.absolutePath, Bitmap.CompressFormat.JPEG)
        if (bitmap) {
            currentTask.coverPath = tempFile.absolutePath
        }
        if (!toFile.exists()) {
            if (!TextUtils.isEmpty(from) && from == "findDetailBlog") {
                //当前通道动态
                LiveEventBus.get<Any>("EVENT_PUBLISH_ERROR").post(ERROR_VIDEO_NOT_FOUND)
            } else {
                LiveEventBus.get<Any>("EVENT_PUBLISH_ERROR").post(ERROR_VIDEO_NOT_FOUND)
            }
            return
        }
        // VideoUploader reports progress into uploadVideoProgress and returns the videoId that the
        // server call sends.
        VideoUploader.uploadVideo(currentTask, object : VideoUploader.UploadCallback {
            override fun onProgress(progress: Float) {
                currentTask.uploadVideoProgress = progress
                notifyProgress(currentTask)
            }

            override fun onError(throwable: Throwable) {
                notifyError(ERROR_UPLOAD_FAILED)
                if (throwable is ErrorResponseException) {
                    LogUtils.e("上传动态视频失败:msg=${throwable.msg},code=${throwable.code}")
                }
            }

            override fun onComplete(videoId: String) {
                // Stored on the task so that, if remotePublish then fails, a retry takes the early
                // return at the top of this method.
                currentTask.videoId = videoId
                notifyProgress(currentTask)
                remotePublish(currentTask)
            }
        })
    }

    /**
     * Posts the whole task, so listeners read its progress fields themselves.
     */
    private fun notifyProgress(currentTask: PublishTask) {
        if (!TextUtils.isEmpty(from) && from == "findDetailBlog") {
            LiveEventBus.get<Any>("EVENT_PUBLISH_PROGRESS").post(currentTask)
        } else {
            LiveEventBus.get<Any>("EVENT_PUBLISH_PROGRESS").post(currentTask)
        }

    }

    /**
     * Public, so other code can post a publish error through the same event.
     */
    fun notifyError(error: String) {
        if (!TextUtils.isEmpty(from) && from == "findDetailBlog") {
            LiveEventBus.get<Any>("EVENT_PUBLISH_ERROR").post(error)
        } else {
            LiveEventBus.get<Any>("EVENT_PUBLISH_ERROR").post(error)
        }
    }

    /**
     * The status code is 0 for success and retry, and 1 for failure and cancel, in the calls made
     * here. Null ids and messages are sent as empty strings.
     */
    private fun reportLog(error: Int, message: String?, taskId: String?) {
        LogUploadHelper.instance.report("publish_submit", taskId ?: "", error, message ?: "")
    }

    override fun onProgress(progress: Float) {
        // The task, including its upload request, is written again on each tick.
        saveCache()
        currentTask?.let { notifyProgress(it) }
    }

    override fun onComplete() {
        // The upload request's complete flag, once saved, lets a later retry skip the upload and
        // go straight to remotePublish.
        saveCache()
        if (!TextUtils.isEmpty(from) && from == "findDetailBlog") {
            LiveEventBus.get<Any>("EVENT_PUBLISH_PROGRESS").post(currentTask)
        } else {
            LiveEventBus.get<Any>("EVENT_PUBLISH_PROGRESS").post(currentTask)
        }
        // Runs only if the task was not cancelled while the upload was running.
        currentTask?.let { remotePublish(it) }
    }

    override fun onError(exception: String) {
        saveCache()
        // Nothing is posted if the task was cancelled during the upload. The task is kept, so
        // retry resumes the unfinished request.
        if (currentTask != null) {
            notifyError(ERROR_UPLOAD_FAILED)
            LogUtils.e("上传图片动态错误信息:msg=$exception")
        }
    }
}
