/*
 * Wraps a nullable mutable Categories list that defaults to null.
 */
package com.jalbetra.finechat.find.remote.resp

import androidx.annotation.Keep

import com.jalbetra.finechat.find.model.Categories

@Keep
data class ChannelTypeResp(
    var categories: MutableList<Categories>? = null
)
