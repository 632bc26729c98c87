/*
 * Sends one file to OSS per call with a blocking putObject. The bucket passed in is used when set,
 * otherwise the constructor's bucket. Each progress event writes the byte counts into the upload
 * request and forwards the request's computed progress to the callback.
 */
package com.jalbetra.finechat.base.upload.oss

import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.jalbetra.finechat.base.upload.AliUploader

/** Puts files into one OSS bucket, reporting progress to the upload request. */
class OssFileUpload(private val oss: OSS, private val bucket: String) {

    /** Uploads synchronously; throws when OSS refuses. */
    fun uploadImage(
        key: String?,
        bucketName: String?,
        filePath: String,
        callbackParams: Map<String, String>,
        request: AliUploader.UploadRequest,
        callback: AliUploader.UploadMultiCallback
    ) {
        val put = PutObjectRequest(bucketName ?: bucket, key, filePath)
        put.callbackParam = callbackParams
        // The sizes are assigned, not summed, so getProgress sees the current file's counts.
        put.setProgressCallback { _, currentSize, totalSize ->
            request.curUploadSize = currentSize
            request.curUploadTotalSize = totalSize
            callback.onProgress(request.getProgress())
        }
        oss.putObject(put)
    }
}
