/*
 * Auth credentials deserialized by Gson; every parameter has a default, so Kotlin emits a no-arg
 * constructor and absent JSON keys keep those defaults.
 */
package com.jalbetra.finechat.rtc.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Auth(
    @SerializedName("gslb") val gslb: String = "",
    @SerializedName("session") val session: String = "",
    @SerializedName("appid") val appid: String = "",
    @SerializedName("nonce") val nonce: String = "",
    @SerializedName("userid") val userid: String = "",
    @SerializedName("timestamp") val timestamp: Int = 0,
    @SerializedName("token") val token: String = ""
)
