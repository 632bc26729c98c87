/*
 * One list of blogs with a nullable prev value and a more flag that defaults to false.
 */
package com.jalbetra.finechat.mine.model

import androidx.annotation.Keep
import com.jalbetra.finechat.find.model.Blog

@Keep
data class PrevBlogList(val blogs: List<Blog>? = null, val prev: Int? = null, val more: Boolean = false)
