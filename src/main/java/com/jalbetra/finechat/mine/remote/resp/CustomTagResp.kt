/*
 * One result type for both reading and setting a custom tag, holding the tag, its background
 * options and counts.
 */
package com.jalbetra.finechat.mine.remote.resp

import androidx.annotation.Keep

import com.jalbetra.finechat.mine.model.Tag

@Keep
data class CustomTagResp(
        var enable: Boolean=false,
        var blogCount: Int = 0,
        val tag: Tag?,
        var bgOptions: List<String>?,
        var msg: String="",
        var goodsRecommendCount: String=""
)
