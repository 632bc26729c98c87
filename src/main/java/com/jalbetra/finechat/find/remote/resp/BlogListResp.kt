/*
 * Carries a possibly null Blog list, a more flag, a User and prev, which defaults to -1.
 */
package com.jalbetra.finechat.find.remote.resp

import androidx.annotation.Keep

import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.mine.model.User

@Keep
data class BlogListResp(
    val blogs: List<Blog>?,
    var more: Boolean,
    var user: User,
    var prev: Long = -1
)
