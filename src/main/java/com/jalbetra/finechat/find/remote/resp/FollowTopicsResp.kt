/*
 * Holds a nullable mutable list of Topic in a val property.
 */
package com.jalbetra.finechat.find.remote.resp

import androidx.annotation.Keep

import com.jalbetra.finechat.find.model.Topic

@Keep
data class FollowTopicsResp(
    val topics: MutableList<Topic>?
)
