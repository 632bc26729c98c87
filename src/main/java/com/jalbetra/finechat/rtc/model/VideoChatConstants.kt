package com.jalbetra.finechat.rtc.model

/**
 * VideoChatConstants defines some constants used for audio&video chat.
 */
object VideoChatConstants {
    /**
     * 通话状态
     */
    const val STATE_DIALING: Int = 0 //拨号中

    const val STATE_WAITING: Int = 1 //等待中

    const val STATE_CONNECTING = 2//连接中

    const val STATE_CONNECTED = 3 //已连接

    const val STATE_IN_CALLING = 4//通话中

    /**
     * The state codes are the plain ints 0 through 5, so each value must stay distinct.
     */
    const val STATE_HANG_UP = 5 //挂断
}
