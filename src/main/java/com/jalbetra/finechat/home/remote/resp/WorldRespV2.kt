/*
 * Holds a nullable String prev, a more flag and a nullable mutable list of blogs.
 */
package com.jalbetra.finechat.home.remote.resp

import androidx.annotation.Keep
import com.jalbetra.finechat.find.model.Blog

@Keep
data class WorldRespV2(
    var prev: String?,
    var more: Boolean,
    var list: ArrayList<Blog>?
)
