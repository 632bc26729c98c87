package com.jalbetra.finechat.find.model

import androidx.annotation.Keep

/** createEnable 0: creating a channel is not allowed */
@Keep
data class ChannelCondition(val hint: String? = null, val smallHint: String? = null, val createEnable: Int = 0)
