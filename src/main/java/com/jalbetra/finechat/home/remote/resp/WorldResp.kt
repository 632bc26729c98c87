/*
 * Holds a nullable String prev, a more flag, a mutable list of Normal items and a list of
 * Recommend items.
 */
package com.jalbetra.finechat.home.remote.resp

import androidx.annotation.Keep
import com.jalbetra.finechat.home.model.Normal
import com.jalbetra.finechat.home.model.Recommend

@Keep
data class WorldResp(
    var prev: String?,
    var more: Boolean,
    var normal: ArrayList<Normal>,
    var recommend: List<Recommend>
)
