/*
 * Pairs the log credentials with the endpoint string returned alongside them.
 */
package com.jalbetra.finechat.base.log

import androidx.annotation.Keep

@Keep
data class LogTokenResp(
    val logToken: LogToken,
    val endpoint: String,
)
