/*
 * Starts Alibaba Cloud OSS uploads through one lazily built client that every entry point shares.
 * The three breakpoint entry points differ only in the ResumableUploadRequest they build. Two of
 * them first make sure the breakpoint record directory exists and pass it in, so the upload can be
 * resumed; the third passes no directory. All three hand their request to onAsyncUploadTask, which
 * only logs the outcome. onTheBackToTheCallback uploads one local file under several keys, each
 * with its own server callback, and uploadPartsAndCompleteWithServerCallback runs a blocking
 * four-part multipart upload that ends with a callback.
 */
package com.jalbetra.finechat.base.upload

import android.util.Log
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.OSSLog
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask
import com.alibaba.sdk.android.oss.model.CompleteMultipartUploadRequest
import com.alibaba.sdk.android.oss.model.InitiateMultipartUploadRequest
import com.alibaba.sdk.android.oss.model.ListPartsRequest
import com.alibaba.sdk.android.oss.model.PartETag
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest
import com.alibaba.sdk.android.oss.model.ResumableUploadResult
import com.alibaba.sdk.android.oss.model.UploadPartRequest
import com.dorritra.framework.utils.EncodeUtils
import com.dorritra.framework.utils.FileUtils
import com.dorritra.framework.utils.JsonUtil
import org.webrtc.ali.ContextUtils
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

object OSSUploadFile {
    /**
     * Created on first use by createOSSClient and then reused. The multipart method reads it
     * directly without creating it.
     */
    private var mOSSClient: OSS? = null//上传OSS
    private fun createOSSClient(endpoint: String): OSS {

        // Only the first call builds the client, so the endpoint passed on later calls has no
        // effect.
        if (mOSSClient == null) {
            /** OSS客户端的设置 */
            val configuration = ClientConfiguration()
            // Sets 15 000 ms connect and socket timeouts, at most 5 requests in flight, and 2
            // retries per failed request.
            configuration.connectionTimeout = 15 * 1000
            configuration.socketTimeout = 15 * 1000
            configuration.maxConcurrentRequest = 5
            configuration.maxErrorRetry = 2
            mOSSClient =
                OSSClient(
                    ContextUtils.getApplicationContext(),
                    endpoint,
                    createOSSAuth() as OSSCredentialProvider?,
                    configuration
                )
        }

        // Non-null here because the branch above assigns it whenever it was null.
        return mOSSClient!!
    }

    /**
     * Builds a provider that fetches temporary STS credentials from the app's token endpoint when
     * the SDK needs them. It is made only when the client is first created.
     */
    private fun createOSSAuth(): OSSAuthCredentialsProvider {
        return OSSAuthCredentialsProvider("https://www.api.example/v1/oss/sts/token")
    }

    /**
     * Runs a resumable upload whose part results are recorded under the breakpoint directory, so a
     * repeated call with the same file, key and directory can continue where it stopped.
     */
    fun onBreakpointInLocation(endpoint: String) {

        //断点文件在不存在的本地路径
        val recordDirectory = FileUtils.getOSSBreakPoint() //记录断点文件目录，文件位置可以自己指定

        // Must run before the request is started, because the breakpoint record is kept in this
        // directory.
        onFileIsTrue(recordDirectory)

        // 设置记录本地分片上传结果的文件。继续传入相同的recordDirectory(断点记录文件所在目录)，即可实现断点续传。
        val breakpointRequest = breakpointRecordIsNotLocalPersisted(FileUtils.getOSSBreakPoint())

        onAsyncUploadTask(breakpointRequest, endpoint)

    }

    /**
     * 不设置记录断点的本地路径，则直接搭配STS使用，在通过STS上传到指定的OSS中
     */
    fun onBreakpointNotLocation(endpoint: String) {

        // Without a record directory the progress is not kept on disk, so an interrupted upload
        // starts over on the next call.
        val resumableUpload = createABreakpointUploaderRequest()
        onAsyncUploadTask(resumableUpload, endpoint)

    }

    /**
     * Same flow as onBreakpointInLocation, but the request keeps uploaded parts when the task is
     * cancelled (see breakpointContinuinglyUpload).
     */
    fun onBreakPointUpload(endpoint: String) {
        val recordDirectory = FileUtils.getOSSBreakPoint() //记录断点文件目录，文件位置可以自己指定

        onFileIsTrue(recordDirectory)

        // 设置记录本地分片上传结果的文件。继续传入相同的recordDirectory(断点记录文件所在目录)，即可实现断点续传。不传入如果不进行断点处理，会每次都创建新的文件去上传
        val continuinglyUpload = breakpointContinuinglyUpload(FileUtils.getOSSBreakPoint())

        onAsyncUploadTask(continuinglyUpload, endpoint)

    }

    /**
     * Starts the upload on the SDK's worker threads and returns at once. Results arrive only in
     * the callback below, which logs them and reports nothing further.
     */
    private fun onAsyncUploadTask(
        resumableUpload: ResumableUploadRequest,
        endpoint: String
    ): OSSAsyncTask<ResumableUploadResult> {
        val task = createOSSClient(endpoint).asyncResumableUpload(resumableUpload,
            object : OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult> {
                override fun onSuccess(
                    request: ResumableUploadRequest,
                    result: ResumableUploadResult
                ) {
                    Log.d("resumableUpload", "success!")
                }

                // Either a client-side error (network, local file) or a service error returned by
                // OSS is given, and the other may be null, hence the safe calls.
                override fun onFailure(
                    request: ResumableUploadRequest?,
                    clientExcepion: ClientException?,
                    serviceException: ServiceException?
                ) {
                    Log.e("resumableUpload", "failed: ${clientExcepion?.message} ${serviceException?.errorCode}")
                }
            })
        return task
    }

    private fun createABreakpointUploaderRequest(): ResumableUploadRequest {
        val put = ResumableUploadRequest(
            "<bucketName>",
            "<objectKey>",
            "<uploadFilePath>"
        )

        // 设置上传过程回调
        put.progressCallback = object : OSSProgressCallback<ResumableUploadRequest?> {
            // Both sizes are in bytes; for example, 51200 of 204800 means a quarter has been sent.
            override fun onProgress(request: ResumableUploadRequest?, currentSize: Long, totalSize: Long) {
                Log.d("resumableUpload", "currentSize: $currentSize totalSize: $totalSize")
            }
        }
        return put
    }

    /**
     * Builds a request with a record directory and keeps the uploaded parts on cancel, so resuming
     * with the same directory can reuse them.
     */
    private fun breakpointContinuinglyUpload(recordDirectory: String): ResumableUploadRequest {
        //断点文件在存在的本地路径
        val resumableUpload = ResumableUploadRequest(
            "<bucketName>",
            "<objectKey>",
            "<uploadFilePath>",
            recordDirectory
        )
        // 设置断点文件，若再次上传同名文件不成功则将该参数设置为true
        resumableUpload.setDeleteUploadOnCancelling(false)

        // 设置上传过程回调
        resumableUpload.progressCallback = object : OSSProgressCallback<ResumableUploadRequest?> {
            override fun onProgress(
                request: ResumableUploadRequest?,
                currentSize: Long,
                totalSize: Long
            ) {
                Log.d("resumableUpload", "currentSize: $currentSize totalSize: $totalSize")
            }
        }
        return resumableUpload
    }

    /**
     * Identical to breakpointContinuinglyUpload, except that the delete-on-cancel flag is left at
     * the SDK default.
     */
    private fun breakpointRecordIsNotLocalPersisted(recordDirectory: String): ResumableUploadRequest {
        val resumableUpload = ResumableUploadRequest(
            "<bucketName>", "<objectKey>",
            "<uploadFilePath>", recordDirectory
        )

        // 设置上传过程回调
        resumableUpload.progressCallback = object : OSSProgressCallback<ResumableUploadRequest?> {
            override fun onProgress(
                request: ResumableUploadRequest?,
                currentSize: Long,
                totalSize: Long
            ) {
                Log.d("resumableUpload", "currentSize: $currentSize totalSize: $totalSize")
            }
        }
        return resumableUpload
    }

    /**
     * Creates the directory and any missing parents; the boolean returned by mkdirs is ignored.
     */
    private fun onFileIsTrue(
        recordDirectory: String
    ) {
        val recordDir = File(recordDirectory)
        // 要保证目录存在，如果不存在则主动创建
        if (!recordDir.exists()) {
            recordDir.mkdirs()
        }
    }

    /**
     * 逐个上传文件，并设置服务端回调参数
     */
    fun onTheBackToTheCallback(
        mBucket: String,
        uploadFilePath: String,
        endpoint: String,
        files: ArrayList<MultiUploadConfig>
    ) {
        // Built first so that mOSSClient is non-null for the asyncPutObject calls below. Every
        // request uploads the same local file, each under its own key.
        createOSSClient(endpoint)
        for (index in files.indices) {
            var resumableUpload =
                PutObjectRequest(mBucket, files[index].key, uploadFilePath)//uploadFilePath文件路径
            // The callback decodes to JSON, read as a String-to-String map as in AliUploader.
            val decodedCallback = JsonUtil.fromJson(
                String(EncodeUtils.base64Decode(files[index].callback)), HashMap::class.java
            ) as Map<String, String>//服务器获取的callback
            // Only the three routing fields are copied from the decoded map, and only when
            // present; any callbackBody the server sent is replaced below.
            val callbackParam: MutableMap<String, String> = HashMap()
            decodedCallback["callbackUrl"]?.let { callbackParam["callbackUrl"] = it }
            decodedCallback["callbackHost"]?.let { callbackParam["callbackHost"] = it }
            decodedCallback["callbackBodyType"]?.let { callbackParam["callbackBodyType"] = it }
            // The body is built locally from the file length. For example, a 2048-byte file gives
            // {mimeType:image/jpeg,size:2048}; the MIME type is fixed whatever the file is.
            val callbackBody = "{mimeType:image/jpeg,size:" + File(uploadFilePath).length() + "}"
            callbackParam["callbackBody"] = callbackBody
            resumableUpload.setCallbackParam(callbackParam)

            // Each put runs asynchronously, so the loop starts all uploads without waiting, and
            // the client limits them to 5 concurrent requests.
            mOSSClient?.asyncPutObject(resumableUpload,
                object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
                    override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
                        Log.d("PutObject", "UploadSuccess")
                        // The return body is the callback server's response, relayed in the OSS
                        // reply.
                        Log.d("servercallback", result?.serverCallbackReturnBody)
                    }

                    override fun onFailure(
                        request: PutObjectRequest?,
                        clientException: ClientException?,
                        serviceException: ServiceException?
                    ) {
                    }
                })
        }

    }

    /**
     * 接入分片上传回调
     */
    @Throws(ClientException::class, ServiceException::class, IOException::class)
    private fun uploadPartsAndCompleteWithServerCallback(
        bucketName: String,
        objectKey: String
    ) {
        // 开始分片上传。
        val initRequest = InitiateMultipartUploadRequest(bucketName, objectKey)
        // These are blocking network calls, so this method must run off the main thread. While
        // mOSSClient is null, every call through ?. yields null and uploadId stays null.
        val initResult = mOSSClient?.initMultipartUpload(initRequest)
        // 获取uploadId。
        val uploadId = initResult?.uploadId
        // 配置分片。大文件可以动态读取分片大小，这里为了方便简单配置4个分片。
        for (i in 1..4) {
            // Uses four fixed 100 KiB parts. Part i starts at (i - 1) * 102400, so part 3 starts
            // at byte 204800. The file must hold at least 409600 bytes, or readFully throws
            // EOFException.
            val partContent = ByteArray(100 * 1024)
            // The file is reopened for each part, and use closes it even when the read fails.
            RandomAccessFile("path", "r").use { raf ->
                raf.seek((i - 1) * 100 * 1024L)
                raf.readFully(partContent, 0, 100 * 1024)
            }
            // 创建UploadPartRequest，上传分片。
            val uploadPartRequest = UploadPartRequest()
            uploadPartRequest.bucketName = bucketName
            uploadPartRequest.objectKey = objectKey
            uploadPartRequest.uploadId = uploadId
            // Part numbers start at 1, matching the loop range.
            uploadPartRequest.partNumber = i
            uploadPartRequest.partContent = partContent

            try {
                // 上传分片。
                mOSSClient?.uploadPart(uploadPartRequest)
            } catch (e: ServiceException) {
                // Logs the OSS error code before rethrowing; a ClientException propagates without
                // being logged.
                OSSLog.logError(e.errorCode)
                throw e
            }
        }
        // 获取已上传的PartETag。
        val listPartsRequest = ListPartsRequest(bucketName, objectKey, uploadId)

        // ETags are read back from the server rather than kept from each uploadPart result. If
        // listParts yields null, the list stays empty.
        val listPartsResult = mOSSClient?.listParts(listPartsRequest)

        val partEtags: MutableList<PartETag> = ArrayList()
        if (listPartsResult != null) {
            for (part in listPartsResult.parts) {
                val partNum = part.partNumber
                val eTag = part.eTag
                partEtags.add(PartETag(partNum, eTag))
            }
        }

        // 完成分片上传。在请求中配置回调参数，指定回调地址和回调内容。
        val completeMultipartUploadRequest =
            CompleteMultipartUploadRequest(bucketName, objectKey, uploadId, partEtags)
        // These callback parameters apply only to the completion request, which joins the uploaded
        // parts.
        completeMultipartUploadRequest.setCallbackParam(
            mapOf("callbackUrl" to "CALLBACK_SERVER", "callbackBody" to "test")
        )

        val completeMultipartUploadResult = mOSSClient?.completeMultipartUpload(completeMultipartUploadRequest)
        // 获取回调服务器的响应内容。
        OSSLog.logError("-------------- serverCallback: ${completeMultipartUploadResult?.serverCallbackReturnBody}")
    }
}
