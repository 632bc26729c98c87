package com.jalbetra.finechat.message.remote.resp

import androidx.annotation.Keep
import com.jalbetra.finechat.message.model.BlackListItem

@Keep
data class BlacklistResp(val blacklist: List<BlackListItem> = listOf())
