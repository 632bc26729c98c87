/*
 * Action strings for outgoing call requests; none carry the call. prefix that CallRespAction
 * values use.
 */
package com.jalbetra.finechat.rtc.model

object CallAction {

    /**
     * 呼叫
     */
    const val ACTION_CALL = "call"

    /**
     * 挂断
     */
    const val ACTION_HANG_UP = "hangup"

    /**
     * 取消
     */
    const val ACTION_CANCEL = "cancel"


    /**
     * 拒绝
     */
    const val ACTION_REJECT = "reject"


    /**
     * 忙碌中
     */
    const val ACTION_BUSY = "busy"

    const val ACTION_CHANGE = "change"

    const val ACTION_HEARTBEAT = "heartbeat"
}
