package com.jalbetra.finechat.message.remote.resp

import androidx.annotation.Keep
import com.jalbetra.finechat.message.model.UserFriendNotify

@Keep
data class NotifyResp(val friends: List<UserFriendNotify> = listOf(), val prev: String? = null, val more: Boolean = false)
