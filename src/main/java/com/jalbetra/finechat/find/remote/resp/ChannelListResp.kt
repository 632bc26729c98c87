/*
 * Bundles three SubTopic lists, Group entries, users and the prev and more fields.
 */
package com.jalbetra.finechat.find.remote.resp

import androidx.annotation.Keep

import com.jalbetra.finechat.find.model.Group
import com.jalbetra.finechat.find.model.SubTopic
import com.jalbetra.finechat.mine.model.User

/**
 * Only groups and more lack defaults and must always be given; the rest default to null, false or
 * 0.
 */
@Keep
data class ChannelListResp (
    var topics: List<SubTopic>? = null,
    var hot: List<SubTopic>? = null,
    var recommend: List<SubTopic>? = null,
    var success :Boolean = false,
    var prev: Long = 0,
    var groups: List<Group>,
    var more: Boolean,
    var user: List<User>? = null
)
