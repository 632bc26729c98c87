/*
 * Integer codes compared against ImCall.callType when choosing the call icon.
 */
package com.jalbetra.finechat.message.model

object ImCallType {
    const val CALL_TYPE_AUDIO = 0 // 语音
    const val CALL_TYPE_VIDEO = 1 // 视频
}
