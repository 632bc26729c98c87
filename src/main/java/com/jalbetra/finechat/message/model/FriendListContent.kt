package com.jalbetra.finechat.message.model

import androidx.annotation.Keep
import com.c.b.a.c_2
import com.jalbetra.finechat.base.model.Account

@Keep
data class FriendListContent(
    @c_2(a = "queryTime")
    val queryTime: Long,

    @c_2(a = "contacts")
    val contacts: List<Account>
)
