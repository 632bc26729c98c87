package com.jalbetra.finechat.find.model

import androidx.annotation.Keep

@Keep
data class ChannelItem(val id: Long = 0, val name: String = "")
