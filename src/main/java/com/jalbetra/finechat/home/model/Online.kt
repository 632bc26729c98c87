/*
 * Pairs a non-null user with a mutable list of blogs.
 */
package com.jalbetra.finechat.home.model

import androidx.annotation.Keep
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.mine.model.User

@Keep
data class Online(var blogs: ArrayList<Blog>, var user: User)
