/*
 * Holds one subscribed topic with its latest Blog and unread count; most fields are nullable.
 */
package com.jalbetra.finechat.home.model

import androidx.annotation.Keep
import com.jalbetra.finechat.find.model.Blog

@Keep
data class SubscribeTopics (
    var prev: Int? = -1,
    var category: Int = 0,
    var name: String? = null,
    var lastViewId: Long = 0,
    var editable: Boolean = false,
    var intro: String? = null,
    var ownerId: String? = null,
    var lastBlog: Blog? = null,
    var id: Long? = 0,
    var unreadNum: Int? = 0
)
