/*
 * Call request whose four fields all default to empty strings.
 */
package com.jalbetra.finechat.rtc.model

import androidx.annotation.Keep

@Keep
data class CallReq(
    val sender: String = "",
    val action: String = "",
    val channelId: String = "",
    val type: String = "",
)
