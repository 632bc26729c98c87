/*
 * Builds preview text and icons for IM chat messages. getMsgContent returns a revoke notice, a
 * call label, or a label for the last ordinary element, and it asks getCustomText about custom
 * elements, which counts JSON with a channelId as a call. getCallMsg and getCallIcon turn an
 * ImCall record into localized text and a drawable resource.
 */
package com.jalbetra.finechat.message

import android.content.Context
import android.text.TextUtils
import com.google.gson.JsonObject
import com.dorritra.framework.utils.DateUtils
import com.dorritra.framework.utils.JsonUtil
import com.jalbetra.finechat.App
import com.jalbetra.finechat.R
import com.jalbetra.finechat.message.model.ImCall
import com.jalbetra.finechat.message.model.ImCallMsgType
import com.tencent.imsdk.TIMCustomElem
import com.tencent.imsdk.TIMElem
import com.tencent.imsdk.TIMElemType
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMMessageStatus
import com.tencent.imsdk.TIMTextElem
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

object ImMessageUtil {
    val TYPE = "type"

    fun getMsgContent(msg: TIMMessage): String {
        // A revoked message shows only a notice, worded by whether the current user sent it,
        // whatever its elements are.
        if (msg.status() === TIMMessageStatus.HasRevoked) {
            return if (msg.isSelf) {
                App.mInstance!!.getString(R.string.chat_revoke_self)
            } else {
                App.mInstance!!.getString(R.string.chat_revoke_peer)
            }
        }

        // Keeps the last non-custom element seen, so a text followed by an image previews as the
        // image label.
        var tempElem: TIMElem? = null
        for (i in 0 until msg.getElementCount()) {
            val elem = msg.getElement(i)
            if (elem.getType() !== TIMElemType.Custom) {
                tempElem = elem
            } else {
                // The first custom element carrying a call ends the loop with the call label, and
                // custom elements without a channelId are skipped.
                val customText = getCustomText(elem as TIMCustomElem)
                if (TextUtils.isEmpty(customText)) {
                    continue
                }
                return "[语音通话]"
            }
        }
        // Stays empty for a message with no elements, only non-call custom elements, or a last
        // element of an unlisted type.
        var showText = ""
        if (tempElem != null) {
            if (tempElem.getType() === TIMElemType.Text) {
                showText = (tempElem as TIMTextElem).getText()
            } else if (tempElem.getType() === TIMElemType.Image) {
                showText = "[图片]"
            } else if (tempElem.getType() === TIMElemType.File) {
                showText = "[文件]"
            } else if (tempElem.getType() === TIMElemType.Sound) {
                showText = "[语音]"
            } else if (tempElem.getType() === TIMElemType.GroupTips) {
                showText = "[群事件通知]"
            } else if (tempElem.getType() === TIMElemType.Video) {
                showText = "[视频]"
            }
        }
        return showText
    }

    fun getCustomText(tempElem: TIMCustomElem): String {
        val data = tempElem.getData()
        var extObj: JsonObject? = null
        try {
            // Only the presence of the channelId key matters, not its value.
            extObj = JsonUtil.fromJson(String(data, Charset.forName("UTF-8")))
            if (extObj != null && extObj.has("channelId")) {
                return "[语音通话]"
            }
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        return ""
    }

    fun getCallMsg(context: Context, mainCall: Boolean, imCall: ImCall): String {
        // mainCall flips the wording: for a cancel it picks the user's own wording, and for
        // refuse, timeout and busy it picks the peer wording. Any other type returns an empty
        // string.
        when (imCall.type) {
            ImCallMsgType.SUCCESS -> return context.getString(R.string.call_time, DateUtils.generateShortTime(imCall.callTime))
            ImCallMsgType.CANCEL -> return if (mainCall) context.getString(R.string.call_canceled) else context.getString(R.string.call_peer_canceled)
            ImCallMsgType.REFUSE -> return if (mainCall) context.getString(R.string.call_peer_rejected) else context.getString(R.string.call_rejected)
            ImCallMsgType.OUTTIME -> return if (mainCall) context.getString(R.string.call_peer_timeout) else context.getString(R.string.call_timeout)
            ImCallMsgType.BUSYLINE -> return if (mainCall) context.getString(R.string.call_peer_busy) else context.getString(R.string.call_busy)
            else -> return ""
        }
    }

    fun getCallIcon(imCall: ImCall): Int {
        // Only callType 0 maps to the audio icon, and every other value gets the video icon.
        return if (imCall.callType == 0) R.mipmap.ic_chat_call_audio else R.mipmap.ic_chat_call_video
    }
}
