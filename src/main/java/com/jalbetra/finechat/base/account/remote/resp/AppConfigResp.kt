/*
 * Holds a version number and an optional key-value config map.
 */
package com.jalbetra.finechat.base.account.remote.resp

import androidx.annotation.Keep

@Keep
data class AppConfigResp(
    val version: Int,
    val config: Map<String, Any>?
)
