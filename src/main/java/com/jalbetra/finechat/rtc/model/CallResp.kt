/*
 * Incoming call message read by Gson; auth and friend have no defaults, so they must always be
 * supplied.
 */
package com.jalbetra.finechat.rtc.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.jalbetra.finechat.mine.model.User

@Keep
data class CallResp(
    @SerializedName("auth") val auth: Auth,
    @SerializedName("friend") val friend: User,
    @SerializedName("action") val action: String = "",
    @SerializedName("type") var type: String = "",
    @SerializedName("channelId") val channelId: String = "",
    @SerializedName("timestamp") val timestamp: Int = 0,
    @SerializedName("friendTopic") val friendTopic: String = ""
)
