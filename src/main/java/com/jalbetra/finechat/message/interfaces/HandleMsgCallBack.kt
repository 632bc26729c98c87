/*
 * Callback getting a possibly null message list plus a Boolean flag.
 */
package com.jalbetra.finechat.message.interfaces

import com.jalbetra.finechat.message.model.IMMessage

interface HandleMsgCallBack {
    fun block(recentIMMessage: ArrayList<IMMessage>?, yesOrNo: Boolean)
}
