package com.jalbetra.finechat.search.model

import androidx.annotation.Keep

import com.c.b.a.c_2
import com.jalbetra.finechat.base.model.Account

@Keep
data class GalacticListContent(
        @c_2(a = "more")
        val more: Boolean,
        @c_2(a = "users")
        val users: List<Account>)
