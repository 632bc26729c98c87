/*
 * Holds subscribed topics with an Int prev and a more flag, none of them nullable.
 */
package com.jalbetra.finechat.home.remote.resp

import androidx.annotation.Keep
import com.jalbetra.finechat.home.model.SubscribeTopics

@Keep
data class FollowResp(
    var prev: Int,
    var subscribeTopics: List<SubscribeTopics>,
    var more: Boolean
)
