/*
 * Adds auth headers, common query parameters and an MD5 request signature to each outgoing OkHttp
 * request, then passes it on. Tokens and uid are read from FCAccount on every call, while app
 * version and device id are read once when the interceptor is built. GET requests sign their query
 * parameters and form POSTs sign their form fields. Other methods get headers and parameters but
 * no X-Signature. The timestamp sent in X-Timestamp is the same value placed first in the signed
 * string.
 */
package com.jalbetra.finechat.base.network

import com.blankj.utilcode.util.EncryptUtils
import com.dorritra.framework.utils.AppUtils
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.time.DateDiffer

import java.io.IOException

import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class AuthInterceptor : Interceptor {
    /**
     * Read once at construction and reused for every request through this instance.
     */
    private val appVersionName = AppUtils.getAppVersionName()
    private val androidId = AppUtils.getAndroidId()

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val builder = originalRequest.newBuilder()
        val method = originalRequest.method

        val token = FCAccount.mInstance.token
        val jToken = FCAccount.mInstance.jToken
        //设置token
        if (token != null) {
            builder.addHeader("X-Token", token)
        }
        if (jToken != null) {
            builder.addHeader("J-Token", jToken)
        }
        val timeStamp = DateDiffer.getCurTime()
        builder.addHeader("X-Timestamp", "$timeStamp")
        val uid = FCAccount.mInstance.uid
        val url = originalRequest.url.newBuilder()

        if(uid != null && uid.isNotEmpty()){
            url.addQueryParameter("uid", uid)
        }
        url.addQueryParameter("appVersion", appVersionName)
        url.addQueryParameter("platform", "Android")
        url.addQueryParameter("deviceId", androidId)

        val requestBodyMap = hashMapOf<String, String>()
        val request: Request
        if ("GET" == method) {
            val url2 = originalRequest.url
            val sb = StringBuffer()
            // The signed map starts from the original URL's decoded query values; if a name
            // repeats, its last value wins.
            for (index in 0 until url2.querySize) {
                val parameterName = url2.queryParameterName(index)
                val parameterValue = url2.queryParameterValue(index)
                if (parameterValue != null) {
                    requestBodyMap[parameterName] = parameterValue
                }
            }
            if (!requestBodyMap.containsKey("uid")) {
                // With no stored uid and no uid query parameter, this throws NullPointerException
                // and the request fails.
                requestBodyMap["uid"] = uid ?: throw NullPointerException()
            }
            if (!requestBodyMap.containsKey("appVersion")) {
                requestBodyMap["appVersion"] = appVersionName
            }
            if (!requestBodyMap.containsKey("platform")) {
                requestBodyMap["platform"] = "Android"
            }
            if (!requestBodyMap.containsKey("deviceId")) {
                requestBodyMap["deviceId"] = androidId
            }
            // Keys are sorted so both sides build the same string. For example, query a=1 with uid
            // 7, version 2.0 and device d gives
            // X-Timestamp=T&a=1&appVersion=2.0&deviceId=d&platform=Android&uid=7& followed by the
            // key entry, and that string is MD5-hashed to hex.
            val keys = arrayListOf<String>()
            keys.addAll(requestBodyMap.keys)
            keys.sort()
            sb.append("X-Timestamp=${timeStamp}&")
            keys.forEach {
                sb.append("$it=${requestBodyMap[it]}&")
            }
            sb.append("key=SIGN_KEY_PLACEHOLDER")
            val signature = EncryptUtils.encryptMD5ToString(sb.toString())
            //重置请求
            builder.addHeader("X-Signature", signature)
            request = builder.url(url.build()).build()
        } else if ("POST" == method) {
            val sb = StringBuffer()

            if (originalRequest.body is FormBody) {
                val bodyBuilder = FormBody.Builder()
                val formBody = originalRequest.body as FormBody
                // Form fields are signed with their encoded names and values, unlike the decoded
                // GET values, and are sorted in the same way.
                for (index in 0 until formBody.size) {
                    // 不需转码 注意
                    requestBodyMap[formBody.encodedName(index)] = formBody.encodedValue(index)
                }
                val keys = arrayListOf<String>()
                keys.addAll(requestBodyMap.keys)
                keys.sort()
                sb.append("X-Timestamp=${timeStamp}&")
                keys.forEach {
                    val value = requestBodyMap[it]
                    sb.append("$it=$value&")
                    if (value != null) {
                        //重新构造表单
                        bodyBuilder.add(it, value)
                    }
                }
            }
            // For a POST whose body is not a FormBody, the signed string holds only this key
            // entry, with no timestamp.
            sb.append("key=SIGN_KEY_PLACEHOLDER")
            val signature = EncryptUtils.encryptMD5ToString(sb.toString())
            //重置请求
            builder.addHeader("X-Signature", signature)
            // The builder came from the original request, so the body is kept and only the headers
            // and URL change.
            request = builder.url(url.build()).build()
        } else {
            request = builder.url(url.build()).build()
        }
        return chain.proceed(request)
    }
}
