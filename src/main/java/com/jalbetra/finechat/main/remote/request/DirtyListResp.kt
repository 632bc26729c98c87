/*
 * Data class holding a string list and a regex pattern string; @Keep retains it under code
 * shrinking.
 */
package com.jalbetra.finechat.main.remote.request

import androidx.annotation.Keep

@Keep
data class DirtyListResp(
    val list: List<String>,
    val keywordsRegex: String,
)
