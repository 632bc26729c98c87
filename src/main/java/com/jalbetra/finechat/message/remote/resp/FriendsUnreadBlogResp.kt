package com.jalbetra.finechat.message.remote.resp

import androidx.annotation.Keep
import com.jalbetra.finechat.find.model.Blog

@Keep
data class FriendsUnreadBlogResp(val blogs: List<Blog> = listOf())
