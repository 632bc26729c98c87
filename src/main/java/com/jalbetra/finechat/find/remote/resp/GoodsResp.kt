/*
 * A nullable Goods list plus cursor prev (default 0) and more (default false).
 */
package com.jalbetra.finechat.find.remote.resp

import androidx.annotation.Keep

import com.jalbetra.finechat.mine.model.Goods

@Keep
data class GoodsResp(
    val prev: Long = 0,
    val goods: MutableList<Goods>?,
    val more: Boolean = false
)
