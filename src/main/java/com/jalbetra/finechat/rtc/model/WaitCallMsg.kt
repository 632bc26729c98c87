/*
 * Pairs an IMMessage with an IMConversation; only the conversation may be null.
 */
package com.jalbetra.finechat.rtc.model

import com.jalbetra.finechat.message.model.IMConversation
import com.jalbetra.finechat.message.model.IMMessage

data class WaitCallMsg(
    var imConversation: IMConversation?,
    var msg: IMMessage
)
