/*
 * Uploads files to Alibaba Cloud OSS in two ways. For single images, a backend token service
 * returns a signed form policy and a host, and the file is then posted as a multipart form through
 * OkHttp, with the result reported to an UploadCallback. For several files, executeUploadRequest
 * fetches an UploadConfigInfo once and stores it on the UploadRequest. uploadFiles then runs on
 * the io scheduler, building an STS-backed OSS client and uploading every key not yet recorded as
 * done. The UploadRequest holds the shared state between calls (config, finished keys and
 * progress), and uploadFiles needs its config to be set first.
 */
package com.jalbetra.finechat.base.upload

import androidx.annotation.Keep
import com.ali.auth.third.core.context.KernelContext
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.common.OSSLog
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider
import com.google.gson.annotations.Expose
import com.dorritra.framework.utils.EncodeUtils
import com.dorritra.framework.utils.FileUtils
import com.dorritra.framework.utils.JsonUtil
import com.dorritra.framework.utils.LogUtils
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.exception.ErrorResponseException
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.base.upload.oss.OssFileUpload
import com.jalbetra.finechat.base.upload.oss.mode.MultiUploadInfo
import com.jalbetra.finechat.base.upload.oss.mode.UploadConfigInfo
import com.jalbetra.finechat.base.upload.oss.mode.UploadKey
import com.jalbetra.finechat.base.util.MimeUtils
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.util.HashSet
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

object AliUploader {

    /**
     * Shared client for the single-file form post in uploadFile; the multi-file path goes through
     * the OSS SDK client instead.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(HttpLoggingInterceptor())
        .build()

    /**
     * Built lazily, so the Retrofit service is only created on the first token request.
     */
    private val ossTokenService: OSSUploadTokenService by lazy {
        RetrofitService.createService(OSSUploadTokenService::class.java)
    }

    //头像类型
    private const val TYPE_AVATAR = "avatar"

    //日誌图片类型
    private const val TYPE_BLOG_IMAGE = "blog"

    //音频
    const val TYPE_AUDIO = "audio"

    /**
     * Width and height are passed to the token request, and the duration is fixed at 0 for images.
     */
    fun uploadAvatar(file: File, width: Int, height: Int, callback: UploadCallback) {
        getUploadToken(file, width, height, 0, callback, TYPE_AVATAR)
    }

    fun uploadBlogImage(file: File, width: Int, height: Int, callback: UploadCallback) {
        getUploadToken(file, width, height, 0, callback, TYPE_BLOG_IMAGE)
    }

    /**
     * Sends the file name, its length, the type tag, the dimensions and the duration to the token
     * service. On success it passes the returned policy (t.oss) and host to uploadFile, which does
     * the real transfer. Any failure, including a failed token request, reaches the caller through
     * callback.onError.
     */
    private fun getUploadToken(
        file: File,
        width: Int,
        height: Int,
        duration: Int,
        callback: UploadCallback,
        uploadType: String
    ) {
        val fileLength = FileUtils.getFileLength(file)
        ossTokenService.getUploadToken(
            file.name, fileLength,
            uploadType,
            width,
            height,
            duration
        )
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .subscribe(object : BaseObserver<OSSUploadResp>() {
                override fun onNext(t: OSSUploadResp) {
                    super.onNext(t)
                    LogUtils.i("文件上传成功:" + file.absoluteFile)
                    uploadFile(t.oss, t.host, file, callback)
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    // Only server error responses get their message logged, but every throwable is
                    // still forwarded to the callback.
                    if (t is ErrorResponseException) {
                        LogUtils.e("文件上传失败:" + t.msg)
                    }
                    callback.onError(t)
                }
            })
    }

    /**
     * A token is requested only while uploadConfigInfo is null. Calling this again with the same
     * UploadRequest reuses the stored config and goes straight to uploadFiles.
     */
    fun executeUploadRequest(uploadRequest: UploadRequest, callback: UploadMultiCallback) {
        if (uploadRequest.uploadConfigInfo == null) {
            ossTokenService.getMultiUploadToken(
                JsonUtil.toJson(
                    uploadRequest.files
                )
            )
                .compose(CommonTransformer())
                .subscribeOn(Schedulers.io())
                .subscribe(object : BaseObserver<UploadConfigInfo>() {
                    override fun onNext(t: UploadConfigInfo) {
                        super.onNext(t)
                        // Storing the config on the request lets later calls skip the token fetch
                        // and keep the same keys.
                        uploadRequest.uploadConfigInfo = t
                        uploadFiles(uploadRequest, callback)
                    }

                    override fun onError(t: Throwable) {
                        super.onError(t)
                        if (t is ErrorResponseException) {
                            LogUtils.i("请求分片上传Token失败" + t.msg)
                        }
                        // If the throwable has no message, the callback receives the string
                        // "null".
                        callback.onError(t.message.toString())
                    }
                })
        } else {
            uploadFiles(uploadRequest, callback)
        }
    }

    /**
     * Requires uploadRequest.uploadConfigInfo and its bucketName to be non-null; otherwise the
     * `!!` throws inside the create block. RxJava routes anything thrown there to onError, and so
     * to callback.onError. A fresh OSS client is built on every call.
     */
    fun uploadFiles(uploadRequest: UploadRequest, callback: UploadMultiCallback) {
        Observable.create(
            ObservableOnSubscribe<Any> { it ->
                val uploadConfigInfo = uploadRequest.uploadConfigInfo!!
                val uploadOss = initOSS(uploadConfigInfo.endpoint, uploadConfigInfo.bucketName!!)
                // Matches the position of each config entry to filePaths, so the n-th key uploads
                // filePaths[n]. The index advances in both branches to keep them aligned.
                var index = 0
                uploadConfigInfo.files?.forEach {
                    val uploadKey = it as UploadKey
                    // Keys already uploaded are skipped. For keys A, B, C with A done, A moves the
                    // index to 1, so B uploads filePaths[1].
                    if (uploadRequest.uploadedKeys.contains(uploadKey.key)) {
                        index++
                    } else {
                        // The key's callback field is base64-decoded into a JSON object and parsed
                        // into a string map, which is passed along with the upload.
                        val callbackJson = String(EncodeUtils.base64Decode(uploadKey.callback))
                        val map = JsonUtil.fromJson(
                            callbackJson, HashMap::class.java
                        ) as Map<String, String>
                        uploadOss.uploadImage(
                            uploadKey.key,
                            uploadConfigInfo.bucketName,
                            uploadRequest.filePaths[index],
                            map,
                            uploadRequest,
                            callback
                        )
                        // The key is recorded only after uploadImage returns without throwing. A
                        // failed file is therefore tried again on the next call with the same
                        // request.
                        uploadRequest.uploadedKeys.add(uploadKey.key!!)
                        index++
                        uploadRequest.curUploadSize = 0
                        uploadRequest.curUploadTotalSize = 0
                        callback.onProgress(uploadRequest.getProgress())
                    }
                }
                // Reached only after every entry was skipped or uploaded; the emitted item
                // triggers callback.onComplete.
                uploadRequest.complete = true
                it.onNext(uploadRequest)
            }).subscribeOn(Schedulers.io())
            .subscribe(object : BaseObserver<Any>() {
                override fun onNext(t: Any) {
                    super.onNext(t)
                    callback.onComplete()
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    callback.onError(t.message.toString())
                }
            })
    }

    /**
     * Posts a multipart form holding the signed fields from uploadConfig (key, access key id,
     * signature, policy, callback and expected status), with the file part added last.
     */
    private fun uploadFile(
        uploadConfig: UploadConfig,
        host: String,
        file: File,
        callback: UploadCallback
    ) {
        val request = Request.Builder()
        request.url(host)
        val multipartBody = MultipartBody.Builder()
        // If the MIME string cannot be parsed, toMediaTypeOrNull yields null and the file part is
        // sent without a content type.
        val uploadType = MimeUtils.getMIMEType(file).toMediaTypeOrNull()
        multipartBody.setType("multipart/form-data".toMediaTypeOrNull()!!)
        multipartBody.addFormDataPart("key", uploadConfig.key)
        multipartBody.addFormDataPart("OSSAccessKeyId", uploadConfig.OSSAccessKeyId)
        multipartBody.addFormDataPart("Signature", uploadConfig.Signature)
        multipartBody.addFormDataPart("policy", uploadConfig.policy)
        multipartBody.addFormDataPart("callback", uploadConfig.callback)
        multipartBody.addFormDataPart(
            "success_action_status",
            uploadConfig.success_action_status.toString()
        )
        multipartBody.addFormDataPart(
            "file",
            System.currentTimeMillis().toString(),
            RequestBody.create(uploadType, file)
        )
        request.post(multipartBody.build())

        client.newCall(request.build())
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    LogUtils.i("uploadFile~e:$e")
                    callback.onError(e)
                }

                // Runs on an OkHttp thread. Success means the status equals success_action_status
                // exactly, so a config of 200 with a 204 response is reported as an error.
                override fun onResponse(call: Call, response: Response) {
                    val code = response.code
                    // The body is never read; only the status code is used.
                    response.close()
                    LogUtils.i("uploadFile~code:" + code)
                    if (code == uploadConfig.success_action_status) {
                        callback.onComplete(
                            UploadResult(
                                uploadConfig.key,
                                String.format(
                                    "%s/%s",
                                    host,
                                    uploadConfig.key
                                )
                            )
                        )
                    } else {
                        callback.onError(RuntimeException("上传发生错误~code:" + code + " | message:" + response.message))
                    }
                }
            })
    }

    var mOss: OSS? = null

    /** Where the OSS client fetches its STS credentials; the start and tests point it at their backend. */
    var stsUrl = "https://sts.example/v1/oss/sts/token"

    /**
     * Builds an OSS client whose credentials come from stsUrl, with a 15 000 ms connection
     * timeout, at most 5 concurrent requests and no SDK retries. It then wraps the client with the
     * bucket in an OssFileUpload.
     */
    fun initOSS(endpoint: String?, bucket: String): OssFileUpload {
        //使用自己的服务器进行签名（STS）并保证上传身份。
        val credentialProvider: OSSCredentialProvider =
            OSSAuthCredentialsProvider(
                stsUrl
            )

        val conf = ClientConfiguration()
        conf.connectionTimeout = 15 * 1000
        conf.maxConcurrentRequest = 5
        // With zero retries, a failed request reaches the caller at once, and recovery happens per
        // file through uploadedKeys.
        conf.maxErrorRetry = 0

        val oss: OSS = OSSClient(
            KernelContext.getApplicationContext(),
            endpoint,
            credentialProvider,
            conf
        )
        OSSLog.enableLog()
        return OssFileUpload(oss, bucket)
    }

    /**
     * Key of the stored object and its URL under the upload host.
     */
    @Keep
    data class UploadResult(
        var key: String,
        var url: String
    )

    /**
     * Mutable upload state that is reused across calls. filePaths must follow the order of the
     * config's files and be at least as long, or filePaths[index] goes out of bounds.
     */
    @Keep
    data class UploadRequest(
        //多文件上传Token
        var files: List<MultiUploadInfo>,
        //文件筛选后的路径
        var filePaths: List<String>
    ) {
        /**
         * Stays null until the multi-upload token has been fetched or set by the caller.
         */
        var uploadConfigInfo: UploadConfigInfo? = null

        //任务完成时会更改为true
        var complete: Boolean = false

        //记录完成上传的文件，避免重复上传
        var uploadedKeys = HashSet<String>()

        //当前文件已上传大小
        @Expose(deserialize = false, serialize = false)
        var curUploadSize: Long = 0

        //当前文件总大小
        @Expose(deserialize = false, serialize = false)
        var curUploadTotalSize: Long = 0

        //分片大小
        @Expose(deserialize = false, serialize = false)
        var partSize: Int = 1024 * 1000;

        //计算当前总进度
        fun getProgress(): Float {
            // Progress is 0 until a config with a file list exists.
            if (uploadConfigInfo == null || uploadConfigInfo!!.files == null) {
                return 0.0f
            }
            // Finished files are counted whole, and the current file adds its share of one file.
            // For example, 4 files with 1 done and 50 of 100 bytes sent give 0.25 + 0.25 × 0.5 =
            // 0.375.
            var progress = uploadedKeys.size.toFloat() / (uploadConfigInfo!!.files!!.size)
            if (curUploadTotalSize != 0L) {
                progress += (1 / uploadConfigInfo!!.files!!.size.toFloat()) * curUploadSize / curUploadTotalSize
            }
            return progress
        }
    }


    /**
     * Multi-file callbacks: onProgress is a fraction from 0 to 1, and onError receives a message
     * string.
     */
    interface UploadMultiCallback {
        fun onProgress(progress: Float)
        fun onComplete()
        fun onError(exception: String)
    }

    /**
     * Single-file callbacks, called from an RxJava observer or an OkHttp thread.
     */
    interface UploadCallback {
        fun onComplete(uploadResult: UploadResult)
        fun onError(throwable: Throwable)
    }

    fun uploadBlogAudio(
        file: File,
        duration: Int,
        callback: UploadMultiCallback
    ) {
    }
}
