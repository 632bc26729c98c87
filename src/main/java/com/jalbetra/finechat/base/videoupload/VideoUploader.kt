/*
 * Uploads a publish task's video in two stages. First, on an IO thread, it asks the backend
 * through SignatureService for an upload signature, passing the video's bit rate. It then gives
 * that signature and the task's video and cover paths to TXUGCPublish. Results return through
 * UploadCallback as a progress fraction, the video id on success, or an exception on failure. The
 * lazily created signatureService is the only state shared between uploads. Each upload builds its
 * own TXUGCPublish.
 */
package com.jalbetra.finechat.base.videoupload

import com.dorritra.framework.utils.LogUtils
import com.dorritra.framework.utils.SystemUtils
import com.jalbetra.finechat.App
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.base.videoupload.TXUGCPublishTypeDef.ITXVideoPublishListener
import com.jalbetra.finechat.base.videoupload.TXUGCPublishTypeDef.TXPublishParam
import com.jalbetra.finechat.base.videoupload.TXUGCPublishTypeDef.TXPublishResult
import com.jalbetra.finechat.base.videoupload.signature.SignatureService
import com.jalbetra.finechat.publish.publisher.PublishTask
import io.reactivex.schedulers.Schedulers

object VideoUploader {

    /**
     * Created on first access and reused by every later upload.
     */
    val signatureService: SignatureService by lazy {
        RetrofitService.createService(SignatureService::class.java)
    }

    interface UploadCallback {
        fun onProgress(progress: Float)
        fun onComplete(videoId: String)
        fun onError(throwable: Throwable)
    }

    /**
     * task.videoPath must be set. If it is null, the !! throws on the caller's thread before any
     * request starts or any callback runs.
     */
    fun uploadVideo(task: PublishTask, callback: UploadCallback) {
        val videoPath = task.videoPath!!
        val bitrate = SystemUtils.getBitRate(videoPath)
        signatureService.getUploadSig(bitrate)
            .compose(CommonTransformer(null))
            .subscribeOn(Schedulers.io())
            .subscribe({ signatureResp ->
                txUploadVideo(signatureResp.signature, task, callback)
            }, { throwable ->
                LogUtils.i("上传视频失败:${throwable.message}")
                // If the signature request fails, the error is reported here and txUploadVideo is
                // never reached.
                callback.onError(throwable)
            })
    }

    private fun txUploadVideo(sig: String, task: PublishTask, callback: UploadCallback) {

        // A null uid is replaced so that the publisher can still be built when no account id is
        // present.
        val mPublish = TXUGCPublish(App.instance(), FCAccount.mInstance.uid ?: "")
        mPublish.setListener(object : ITXVideoPublishListener {

            override fun onPublishProgress(uploadBytes: Long, totalBytes: Long) {
                // Float division turns byte counts into a fraction. For example, 512 of 2048 bytes
                // gives 0.25.
                callback.onProgress(uploadBytes.toFloat() / totalBytes)
            }

            override fun onPublishComplete(result: TXPublishResult?) {
                // A null result is dropped without calling the callback.
                result ?: return
                // retCode 0 means success. Codes 1000 to 1006 each become a RuntimeException that
                // names the failed stage. Any other code falls through the when without reaching
                // the callback.
                when (result.retCode) {
                    0 -> {
                        // 这里可以直接获取到返回的视频id，调用后续接口时需要带上这个id
                        callback.onComplete(result.videoId ?: "")
                        LogUtils.i("视频上传成功返回码:${result.retCode}|视频ID:${result.videoId}")
                    }
                    1000 -> {
                        callback.onError(RuntimeException("准备发布失败：${result.retCode}"))
                        LogUtils.e("${result.retCode} Msg:${result.descMsg}")
                    }
                    1001 -> {
                        callback.onError(RuntimeException("文件上传请求发送失败：${result.retCode}"))
                        LogUtils.e("${result.retCode} Msg:${result.descMsg}")
                    }
                    1002 -> {
                        callback.onError(RuntimeException("文件上传请求”收到错误响应：${result.retCode}"))
                        LogUtils.e("${result.retCode} Msg:${result.descMsg}")
                    }
                    1003 -> {
                        callback.onError(RuntimeException("视频文件上传失败：${result.retCode}"))
                        LogUtils.e("${result.retCode} Msg:${result.descMsg}")
                    }
                    1004 -> {
                        callback.onError(RuntimeException("封面文件上传失败：${result.retCode}"))
                        LogUtils.e("${result.retCode} Msg:${result.descMsg}")
                    }
                    1005 -> {
                        callback.onError(RuntimeException("短视频发布请求发送失败，错误码：${result.retCode}"))
                        LogUtils.e("${result.retCode} Msg:${result.descMsg}")
                    }
                    1006 -> {
                        callback.onError(RuntimeException("短视频发布请求收到错误响应：${result.retCode}"))
                        LogUtils.e("${result.retCode} Msg:${result.descMsg}")
                    }
                }
            }
        })
        val videoPublishParams = TXPublishParam()
        // The signature is the one returned by getUploadSig, so a new signature is fetched for
        // every upload.
        videoPublishParams.signature = sig           // 如果是在点播侧发起视频上传，signature在服务器生成
        videoPublishParams.videoPath = task.videoPath   // 如果录制的视频，传入录制的视频路径
        videoPublishParams.coverPath = task.coverPath   // 自定义封面

        // 最后调用发布接口，就会把视频上传到云点播
        val errCode = mPublish.publishVideo(videoPublishParams)
        // A nonzero return means publishVideo refused to start. This is reported through onError
        // separately from the listener's result codes.
        if (errCode != 0) {
            LogUtils.e("视频上传失败，错误码：$errCode")
            callback.onError(RuntimeException("发布失败，错误码：$errCode"))
        }
    }
}
