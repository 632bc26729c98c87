/*
 * Groups recommended users, topics and blogs with an Int prev and a more flag.
 */
package com.jalbetra.finechat.home.remote.resp

import androidx.annotation.Keep
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.home.model.RecommendTopics
import com.jalbetra.finechat.home.model.RecommendUsers

/**
 * Only recommendUsersIndex and blogs lack defaults, so Kotlin callers must pass both.
 */
@Keep
data class RecommendResp(
    var recommendUsers: List<RecommendUsers>? = null,
    var recommendTopics: List<RecommendTopics>? = null,
    var recommendUsersIndex: Int,
    var blogs: List<Blog>?,
    var more: Boolean = false,
    var prev: Int = 0
)
