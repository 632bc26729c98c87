/*
 * Callback invoked with one received IMMessage.
 */
package com.jalbetra.finechat.message.interfaces

import com.jalbetra.finechat.message.model.IMMessage

interface OnNewMsgCallBack {

    fun receiveMsg(msg: IMMessage)

}
