package com.jalbetra.finechat.message.remote.resp

import androidx.annotation.Keep
import com.jalbetra.finechat.mine.model.User

@Keep
data class FriendListResp(val list: List<User> = listOf(), val prev: Long = 0, val total: Int = 0, val more: Boolean = false)
