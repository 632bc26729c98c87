/*
 * Uploads a video, and optionally a cover image, as one multipart form and reports to the listener
 * set beforehand. publishVideo checks the files and wraps the form in ProgressBody, so each write
 * to the connection reports the bytes sent. It then enqueues the call on a shared, lazily built
 * client that resolves hosts through HttpDNS. The callback parses the reply as the backend
 * envelope. It reports retCode 0 with the videoId, 1001 for transport failures and 1002 for any
 * other reply.
 */
package com.jalbetra.finechat.base.videoupload

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.response.BaseResp
import com.jalbetra.finechat.base.videoupload.TXUGCPublishTypeDef.ITXVideoPublishListener
import com.jalbetra.finechat.base.videoupload.TXUGCPublishTypeDef.TXPublishParam
import com.jalbetra.finechat.base.videoupload.TXUGCPublishTypeDef.TXPublishResult
import com.jalbetra.finechat.base.videoupload.impl.HttpDNS
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Publishes a video to the app's backend: one multipart POST of `signature`, `video` and an
 * optional `cover` to /v1/video/upload on the host RetrofitService points at. The backend answers
 * the usual envelope with data {videoId}. Progress and the result arrive on OkHttp's threads.
 */
class TXUGCPublish(context: Context?, customKey: String) {

    /**
     * Read at each event rather than captured, so whichever listener is set at that moment is
     * called.
     */
    private var listener: ITXVideoPublishListener? = null

    fun setListener(listener: ITXVideoPublishListener) {
        this.listener = listener
    }

    /** 0 when the upload has started, -1 when there is no video file to send. */
    fun publishVideo(param: TXPublishParam): Int {
        // A null path, a directory or a nonexistent file returns -1 without sending anything.
        val video = param.videoPath?.let { File(it) }?.takeIf { it.isFile } ?: return -1
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("signature", param.signature ?: "")
                .addFormDataPart("video", video.name, video.asRequestBody(OCTET_STREAM))
        // A cover that is not an existing file is left out silently, and the upload goes ahead
        // without it.
        param.coverPath?.let { File(it) }?.takeIf { it.isFile }?.let {
            form.addFormDataPart("cover", it.name, it.asRequestBody(OCTET_STREAM))
        }
        // Resolving a path with a leading slash replaces the base URL's whole path, so only its
        // scheme, host and port are kept.
        val request = Request.Builder()
                .url(RetrofitService.baseUrl.toHttpUrl().resolve(UPLOAD_PATH)!!)
                .post(ProgressBody(form.build()))
                .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                listener?.onPublishComplete(TXPublishResult(UPLOAD_REQUEST_FAILED, e.toString()))
            }

            override fun onResponse(call: Call, response: Response) {
                val body = try {
                    // use closes the response even when reading fails; a missing body gives null,
                    // which Gson turns into a null resp.
                    response.use { it.body?.string() }
                } catch (e: IOException) {
                    listener?.onPublishComplete(TXPublishResult(UPLOAD_REQUEST_FAILED, e.toString()))
                    return
                }
                val resp = try {
                    // Malformed JSON throws JsonSyntaxException, a RuntimeException, and is
                    // treated like an empty reply.
                    Gson().fromJson<BaseResp<UploadResp>>(body, RESP_TYPE)
                } catch (e: RuntimeException) {
                    null
                }
                val videoId = resp?.data?.videoId
                // All four must hold: HTTP 2xx, code 0, success true and a non-null videoId. A 200
                // with code 0 but no data gives 1002 with the server's msg. A 500 with an
                // unparsable body gives 1002 with "HTTP 500".
                listener?.onPublishComplete(
                        if (response.isSuccessful && resp?.code == 0 && resp.success == true && videoId != null) TXPublishResult(0, resp.msg, videoId)
                        else TXPublishResult(UPLOAD_RESPONSE_ERROR, resp?.msg ?: "HTTP ${response.code}"))
            }
        })
        return 0
    }

    /** Reports the bytes of the request body as they are written to the connection. */
    private inner class ProgressBody(private val body: RequestBody) : RequestBody() {
        override fun contentType() = body.contentType()

        override fun contentLength() = body.contentLength()

        override fun writeTo(sink: BufferedSink) {
            // Taken from the multipart body, which reports -1 when any part's length is unknown.
            val total = contentLength()
            val counting = object : ForwardingSink(sink) {
                var sent = 0L

                override fun write(source: Buffer, byteCount: Long) {
                    // Counting happens after the delegate accepts the bytes, so sent never runs
                    // ahead of what reached the real sink.
                    super.write(source, byteCount)
                    sent += byteCount
                    listener?.onPublishProgress(sent, total)
                }
            }.buffer()
            body.writeTo(counting)
            // Flushes the buffered wrapper so the last bytes reach the real sink, and are counted,
            // before writeTo returns.
            counting.flush()
        }
    }

    /**
     * Only videoId is read from the envelope's data.
     */
    private class UploadResp(val videoId: String?)

    companion object {
        private const val UPLOAD_PATH = "/v1/video/upload"
        private const val UPLOAD_REQUEST_FAILED = 1001
        private const val UPLOAD_RESPONSE_ERROR = 1002
        private val OCTET_STREAM = "application/octet-stream".toMediaType()
        private val RESP_TYPE = object : TypeToken<BaseResp<UploadResp>>() {}.type
        /**
         * Built on first use and shared by every instance; the 60 s write and read timeouts apply
         * to each I/O operation, not the whole upload.
         */
        private val client by lazy {
            OkHttpClient.Builder()
                    .dns(HttpDNS())
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build()
        }
    }
}
