package com.jalbetra.finechat.find.remote.resp

import com.jalbetra.finechat.find.model.Blog

/**
 * blogs is non-null; prev here is an Int, unlike the Long in GoodsResp.
 */
data class OptimalProductResp(
    val blogs: MutableList<Blog>,
    val prev: Int = 0,
    val more: Boolean = false
)
