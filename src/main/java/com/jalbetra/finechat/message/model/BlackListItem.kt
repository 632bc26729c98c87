package com.jalbetra.finechat.message.model

import androidx.annotation.Keep

@Keep
data class BlackListItem(val uid: String, val name: String?, val img: String?, val remark: String?, val status: Int)
