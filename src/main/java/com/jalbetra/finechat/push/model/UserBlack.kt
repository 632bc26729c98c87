/*
 * Pairs a whoBlackMe string with an isBlack flag; @Keep stops shrinking removing it.
 */
package com.jalbetra.finechat.push.model

import androidx.annotation.Keep

@Keep
data class UserBlack(
    val whoBlackMe: String,
    val isBlack: Boolean,
)
