/*
 * Holds a nullable list of blogs, a nullable Long prev and a more flag that defaults to false.
 */
package com.jalbetra.finechat.home.remote.resp

import androidx.annotation.Keep
import com.jalbetra.finechat.find.model.Blog

@Keep
data class DynamicResp (
    var blogs: ArrayList<Blog>?,
    var prev: Long?,
    var more: Boolean = false

)
