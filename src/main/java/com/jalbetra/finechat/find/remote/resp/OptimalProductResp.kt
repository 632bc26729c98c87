package com.jalbetra.finechat.find.remote.resp

import com.jalbetra.finechat.find.model.Blog

/**
 * blogs is non-null; prev is the Long cursor, as in GoodsResp.
 */
data class OptimalProductResp(
    val blogs: MutableList<Blog>,
    val prev: Long = 0,
    val more: Boolean = false
)
