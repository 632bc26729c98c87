/*
 * Mutable action, sender and timestamp; this timestamp is a Long, while CallResp and Auth use Int.
 */
package com.jalbetra.finechat.rtc.model

import androidx.annotation.Keep

@Keep
data class DiffDate(
    var action: String,
    var timestamp: Long,
    var sender: String
)
