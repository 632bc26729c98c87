/*
 * Pairs a mutable Topics list with a read-only User list; neither is nullable.
 */
package com.jalbetra.finechat.find.remote.resp

import androidx.annotation.Keep

import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.publish.model.Topics

@Keep
data class ChannelSearchResp(
    var topics: MutableList<Topics>,
    var users: List<User>
)
