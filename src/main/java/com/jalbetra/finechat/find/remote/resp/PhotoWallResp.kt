/*
 * Carries one photo-wall response: a non-null Blog list, a Long prev value, a more flag that
 * defaults to false, and nullable BigId and BlogTag lists.
 */
package com.jalbetra.finechat.find.remote.resp

import androidx.annotation.Keep

import com.jalbetra.finechat.find.model.BigId
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.find.model.BlogTag

@Keep
data class PhotoWallResp(val blogs: List<Blog>,
                         val prev: Long,
                         val more: Boolean = false,
                         val bigIds: List<BigId>?,
                         val tags: List<BlogTag>?
)
