/*
 * Pairs BlogViewItem and BlogLikeItem lists, either of which may be null.
 */
package com.jalbetra.finechat.find.remote.resp

import androidx.annotation.Keep

import com.jalbetra.finechat.find.model.BlogLikeItem
import com.jalbetra.finechat.find.model.BlogViewItem

@Keep
data class BlogStatResp(
    val views: List<BlogViewItem>?,
    val likes: List<BlogLikeItem>?
)
