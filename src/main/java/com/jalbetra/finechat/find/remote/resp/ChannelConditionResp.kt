/*
 * Holds optional public and private ChannelCondition values, both null by default; the backticks
 * let these keywords serve as property names.
 */
package com.jalbetra.finechat.find.remote.resp

import androidx.annotation.Keep

import com.jalbetra.finechat.find.model.ChannelCondition

@Keep
data class ChannelConditionResp (
    var `public`: ChannelCondition? = null,
    var `private`: ChannelCondition? = null
)
