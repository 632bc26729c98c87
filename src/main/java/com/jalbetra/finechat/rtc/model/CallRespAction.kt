/*
 * Action strings expected in call responses. Most carry a call. prefix; heartbeat and
 * syncTimestamp do not, and heartbeat is the only value also found in CallAction.
 */
package com.jalbetra.finechat.rtc.model

/**
 * Holds only compile-time constants, so every use is inlined where referenced.
 */
object CallRespAction {
    /**
     * 1.呼叫成功后对方来电提示
     */
    const val ACTION_CALL_IN = "call.in"

    /**
     * 2.对方正在忙
     */
    const val ACTION_CALL_BUSY = "call.busy"

    /**
     * 3.对方取消
     */
    const val ACTION_CALL_CANCEL = "call.cancel"

    /**
     * 4.挂断
     */
    const val ACTION_CALL_HANGUP = "call.hangup"

    /**
     * 5.建立通话
     */
    const val ACTION_CALL_SUCCESS = "call.success"

    /**
     * 拒绝
     */
    const val ACTION_CALL_REJECT = "call.reject"

    /**
     * 音频发生改变
     */
    const val ACTION_CALL_CHANGE = "call.change"

    /**
     * 心跳
     */
    const val ACTION_HEART_BEAT = "heartbeat"

    //同步时间戳
    const val ACTION_CALL_TIME = "syncTimestamp"
}
