/*
 * Holds the upload signature string; @Keep stops shrinkers renaming it.
 */
package com.jalbetra.finechat.base.videoupload.signature

import androidx.annotation.Keep

@Keep
data class SignatureResp(
    val signature: String
)
