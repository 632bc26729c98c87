package com.jalbetra.finechat.mine.model

import androidx.annotation.Keep

/** An app update; promptDuration in hours, createAt when it was last prompted (ms). */
@Keep
class Update(
    val version: String = "",
    val url: String = "",
    val title: String? = null,
    val desc: String? = null,
    var createAt: Long = 0,
    val promptDuration: Int = 0
)
