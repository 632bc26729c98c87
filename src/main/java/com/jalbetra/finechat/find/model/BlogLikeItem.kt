/*
 * A user who liked a blog, with name, image and time.
 */
package com.jalbetra.finechat.find.model

import androidx.annotation.Keep

@Keep
data class BlogLikeItem(val uid: String? = null, val name: String? = null, val img: String? = null, val createTime: Long = 0)
