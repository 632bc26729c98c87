/*
 * Builds Retrofit service implementations over one shared OkHttp client and lets the base URL be
 * switched at run time. Each call passes through AuthInterceptor, then a logging interceptor that
 * writes the request and the full response text to the log, and HttpsDNS resolves hosts.
 * createService builds the Retrofit instance lazily and setBaseUri drops it. Both are
 * synchronized, so services created after a switch target the new URL. Gson parses responses, with
 * adapters for loose boolean and integer values.
 */
package com.jalbetra.finechat.base.network

import com.alibaba.fastjson.util.IOUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import com.dorritra.framework.extension.TAG
import com.dorritra.framework.utils.LogUtils
import com.jalbetra.finechat.base.network.gson.BooleanTypeAdapter
import com.jalbetra.finechat.base.network.gson.IntegerTypeAdapter
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

object RetrofitService : SwitchSurrounding {

    private var CENTER_LINE = "├ "
    private var CORNER_BOTTOM = "└ "
    private var CORNER_UP = "┌ "

    private val LINE_SEPARATOR = System.getProperty("line.separator") ?: ""

    /**
     * Logs each request before it is sent and each response after it returns, then passes the
     * response on with a rebuilt body.
     */
    private val loggingInterceptor = object : Interceptor {

        override fun intercept(chain: Interceptor.Chain): Response {

            val request = chain.request()

            val requestBuffer = StringBuilder()

            val responseBuffer = StringBuilder()

            requestBuffer.append("--").append("\n")

            requestBuffer.append("Request").append("\n")

            requestBuffer.append("URL: " + request.url).append("\n")

            requestBuffer.append("Method: " + request.method).append("\n")

            requestBuffer.append("Headers: " + request.headers.toString()).append("\n")

            // 从原始请求中拿出请求体,并写入缓冲区
            val originalRequestBody = request.body

            if (originalRequestBody != null) {
                // 创建buffer缓冲区
                val buffer = Buffer()
                // The body is copied into a Buffer so it can be read as text for the log.
                originalRequestBody.writeTo(buffer)
                var charset: Charset = IOUtils.UTF8
                val contentType = originalRequestBody.contentType()

                if (contentType != null) {
                    // charset(UTF8) falls back to UTF-8 when the content type names no charset, as
                    // with a bare application/json.
                    charset = contentType.charset(IOUtils.UTF8)!!
                }
                requestBuffer.append(buffer.readString(charset)).append("\n")
            }
            LogUtils.iTag("OkHttp", requestBuffer.toString())

            val response: Response

            try {
                // Failures such as timeouts are logged under a separate tag and rethrown
                // unchanged, so callers still see the original exception.
                response = chain.proceed(request)
            } catch (e: Exception) {
                LogUtils.iTag("OkHttp.Error", e)
                throw e
            }

            // string() reads and closes the body, which can be consumed only once. A missing body
            // is logged as empty text.
            val responseBody = response.body?.string() ?: ""

            responseBuffer.append("--")
                    .append("\n")
                    .append("Response:")
                    .append("\n")
                    .append(" URL: " + response.request.url).append('\n')
                    .append(" Status Code: " + response.code).append('\n')
                    .append(" Server: " + response.request.url.host).append('\n')
                    .append(" Content-Type: " + response.body?.contentType()).append('\n')
                    .append(" Content-Length: " + response.body?.contentLength()).append('\n')
                    .append(" Connection: " + response.request.tag()).append('\n')
                    .append(" Etag: " + response.body?.TAG()).append('\n')
                    .append(" Content:" + responseBody)

            LogUtils.iTag("OkHttp", responseBuffer.toString())
            // The original body was consumed above, so a new one is made from the same text and
            // content type. Without it, callers would find the body already read.
            return response
                    .newBuilder()
                    .body(ResponseBody.create(response.body?.contentType(), responseBody))
                    .build()
        }

    }

    private fun dotHeaders(header: String): String {
        val headerLines = header.split(LINE_SEPARATOR.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val builder = StringBuilder()
        if (headerLines.size <= 1) {
            for (i in headerLines.indices) {
                val line = headerLines[i]
                val otherLine = "─ "
                builder.append(otherLine).append(line).append("\n")
            }
        } else {
            for (i in headerLines.indices) {
                val line = headerLines[i]
                val otherLine = if (i == 0) {
                    CORNER_UP
                } else if (i == headerLines.size - 1) {
                    CORNER_BOTTOM
                } else {
                    CENTER_LINE
                }
                builder.append(otherLine).append(line).append("\n")
            }
        }
        return builder.toString()
    }


    /**
     * Adapters are registered for both the primitive and the boxed class of each type, because
     * Gson looks them up by exact type. A field whose Java type is boolean or Boolean, int or
     * Integer, gets the same adapter.
     */
    private val gson: Gson by lazy {
        GsonBuilder()
                .registerTypeAdapter(Boolean::class.javaObjectType, BooleanTypeAdapter())
                .registerTypeAdapter(Boolean::class.javaPrimitiveType, BooleanTypeAdapter())
                .registerTypeAdapter(Int::class.javaPrimitiveType, IntegerTypeAdapter())
                .registerTypeAdapter(Int::class.javaObjectType, IntegerTypeAdapter())
                .create()
    }

    var baseUrl = "http://www.service.example"
        private set

    /** Built on first use, and again after setBaseUri. */
    private var retrofit: Retrofit? = null

    /**
     * Application interceptors run in the order they are added, so logging sees the request as
     * AuthInterceptor passes it on. The client is built once and kept across base URL switches.
     */
    private val okHttpClient by lazy {
        OkHttpClient
                .Builder()
                .addInterceptor(AuthInterceptor())
                .addInterceptor(this.loggingInterceptor)
                .dns(HttpsDNS())
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .build()
    }

    /**
     * Reuses the cached Retrofit or builds and caches one from the current baseUrl. The lock
     * shared with setBaseUri keeps a switch from landing between the null check and the cache
     * assignment.
     */
    @Synchronized
    fun <T> createService(clazz: Class<T>): T {
        val r = retrofit ?: Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .also { retrofit = it }
        return r.create(clazz)
    }

    /** Points the services created from now on at [uri] (e.g. "http://127.0.0.1:8080/"). */
    @Synchronized
    override fun setBaseUri(uri: String) {
        baseUrl = uri
        // Dropping the cache makes the next createService build with the new URL, while services
        // created earlier keep the old one. Retrofit rejects a base URL whose path does not end in
        // '/', and that error only appears at that next call.
        retrofit = null
    }
}
