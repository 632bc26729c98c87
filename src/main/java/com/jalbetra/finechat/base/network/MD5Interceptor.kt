/*
 * Signs GET requests and form POSTs with an MD5 X-Signature built from their parameters and a
 * millisecond timestamp, then forwards them. Entries are appended in the HashMap's iteration
 * order, without sorting and with no separator between pairs. POSTs without a form body and all
 * other methods pass through untouched.
 */
package com.jalbetra.finechat.base.network

import com.blankj.utilcode.util.EncryptUtils
import com.blankj.utilcode.util.TimeUtils

import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.Response

class MD5Interceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        val requestMethod = request.method
        val builder = request.newBuilder()
        val requestBodyMap = hashMapOf<String, String>()
        if ("GET" == requestMethod) {
            // The URL is rebuilt unchanged, so only the signature header differs from the original
            // request.
            val urlBuilder = request.url.newBuilder()
            val url = request.url
            val sb = StringBuffer()
            val timeStamp = TimeUtils.getNowMills()

            for (index in 0 until url.querySize) {
                val parameterName = url.queryParameterName(index)
                val parameterValue = url.queryParameterValue(index)
                if (parameterValue != null) {
                    requestBodyMap[parameterName] = parameterValue
                }
            }
            // With a=1, the string becomes X-Timestamp=&T, then a=1, then the key entry, all run
            // together before hashing.
            sb.append("X-Timestamp=&$timeStamp")
            requestBodyMap.forEach { (t, u) ->
                sb.append("$t=$u")
            }
            sb.append("key=SIGN_KEY_PLACEHOLDER")
            val signature = EncryptUtils.encryptMD5ToString(sb.toString())
            //重置请求
            builder.addHeader("X-Signature", signature)
            request = builder.url(urlBuilder.build()).build()
        } else if ("POST" == requestMethod) {

            val sb = StringBuffer()
            if (request.body is FormBody) {
                val bodyBuilder = FormBody.Builder()
                val formBody = request.body as FormBody

                // Duplicate form names collapse to one map entry, so only the last value per name
                // is signed and re-added.
                for (index in 0 until formBody.size) {
                    // 不需转码 注意
                    requestBodyMap[formBody.encodedName(index)] = formBody.encodedValue(index)
                }
                val timeStamp = TimeUtils.getNowMills()
                sb.append("X-Timestamp=&$timeStamp")
                requestBodyMap.forEach { entry ->
                    //重新构造表单
                    bodyBuilder.add(entry.key, entry.value)
                    sb.append("${entry.key}=${entry.value}")
                }
                sb.append("key=SIGN_KEY_PLACEHOLDER")
                // header() replaces any existing X-Signature, and post() swaps in the form body
                // rebuilt from the map entries.
                val signature = EncryptUtils.encryptMD5ToString(sb.toString())
                //重置请求
                request =
                    request.newBuilder().header("X-Signature", signature).post(
                        bodyBuilder.build()
                    ).build()

            }
        }
        return chain.proceed(request)
    }
}
