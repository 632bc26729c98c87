/*
 * Call type strings separating voice-only calls from video calls.
 */
package com.jalbetra.finechat.rtc.model

object CallType {

    /**
     * 语音通话
     */
    const val AUDIO ="audio"

    /**
     * 视频
     */
    const val VIDEO = "video"
}
