package com.jalbetra.finechat.home.model

import androidx.annotation.Keep

/**
 *  音频列表
 */
@Keep
data class AudioList(
    var name: String?,
    var isPlaying: Boolean?
)
