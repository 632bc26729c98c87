/*
 * Record with only nullable fields, so any value may be missing.
 */
package com.jalbetra.finechat.message.model

import androidx.annotation.Keep

@Keep
data class LikeExtra(
    val bid: Long?,
    val ignore: Boolean?,
    val lastValidMsgTime: Int?,
    val receiveIgnore: Boolean?
)
