package com.jalbetra.finechat.message.remote.resp

import androidx.annotation.Keep
import com.jalbetra.finechat.mine.model.User

@Keep
data class BlogBlackListResp(val users: List<User> = listOf(), val prev: Int? = null, val more: Boolean = false)
