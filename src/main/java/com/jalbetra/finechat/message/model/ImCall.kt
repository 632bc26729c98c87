/*
 * Holds one call record for a chat message and turns it into display resources. getCallIcon picks
 * the audio icon only when callType equals ImCallType.CALL_TYPE_AUDIO, so any other callType value
 * shows the video icon. getText switches on type against the ImCallMsgType codes, and mainCall
 * picks one of two wordings for each outcome except SUCCESS.
 */
package com.jalbetra.finechat.message.model

import android.content.Context

import androidx.annotation.Keep

import com.dorritra.framework.utils.DateUtils
import com.jalbetra.finechat.R

@Keep
data class ImCall(
    val channelId: String,
    val callType: Int,
    val callTime: Int,
    val type: Int
) {

    fun getCallIcon() =
        if (ImCallType.CALL_TYPE_AUDIO == callType) R.mipmap.ic_chat_call_audio else R.mipmap.ic_chat_call_video

    /**
     * Any type outside the five ImCallMsgType codes, for example 1006, falls to the else branch
     * and yields an empty string.
     */
    fun getText(context: Context, mainCall: Boolean): String {
        return when (type) {
            ImCallMsgType.SUCCESS -> {
                context.getString(R.string.call_time, DateUtils.generateShortTime(callTime))
            }
            ImCallMsgType.CANCEL -> {
                if (mainCall)
                    context.getString(R.string.call_canceled)
                else
                    context.getString(R.string.call_peer_canceled)
            }
            ImCallMsgType.REFUSE -> {
                if (mainCall)
                    context.getString(R.string.call_peer_rejected)
                else
                    context.getString(R.string.call_rejected)
            }
            ImCallMsgType.OUTTIME -> {
                if (mainCall)
                    context.getString(R.string.call_peer_timeout)
                else
                    context.getString(R.string.call_timeout)
            }
            ImCallMsgType.BUSYLINE -> {
                if (mainCall)
                    context.getString(R.string.call_peer_busy)
                else
                    context.getString(R.string.call_busy)
            }
            else -> ""
        }
    }

}
