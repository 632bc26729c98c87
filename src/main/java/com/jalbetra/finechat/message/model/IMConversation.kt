package com.jalbetra.finechat.message.model

import android.text.TextUtils
import android.util.Log
import com.dorritra.framework.extension.TAG
import com.dorritra.framework.utils.JsonUtil
import com.dorritra.framework.utils.LogUtils
import com.dorritra.framework.utils.NetworkUtils
import com.jalbetra.finechat.ComeRouter
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.util.LogUploadHelper
import com.jalbetra.finechat.message.IMConversationType
import com.jalbetra.finechat.message.IMMessageType
import com.jalbetra.finechat.message.TIMControl
import com.jalbetra.finechat.message.interfaces.CommonFinishCallBack
import com.jalbetra.finechat.message.interfaces.HandleMsgCallBack
import com.jalbetra.finechat.message.interfaces.OnNewMsgCallBack
import com.jalbetra.finechat.message.interfaces.OnUploadProgressCallBack
import com.jalbetra.finechat.message.interfaces.RevokeMessageCallBack
import com.jalbetra.finechat.message.interfaces.SendMessageCallBack
import com.jalbetra.finechat.mine.model.User
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMConversation
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMMessageOfflinePushSettings
import com.tencent.imsdk.TIMTextElem
import com.tencent.imsdk.TIMValueCallBack
import com.tencent.imsdk.ext.message.TIMMessageDraft

class IMConversation(val receiver: String,val conType: IMConversationType) {

    var isBlack: Boolean = false

    // 是否被他拉黑
    var isBlackMe: Boolean = false

    //是否置顶 0 否 1 是
    var isStick: Int = 0

    var unReadCount = 0

    private var lastMessage: IMMessage? = null

    private var onNewMsgCallBack: OnNewMsgCallBack? = null

    private var uploadProgress: OnUploadProgressCallBack? = null

    var user: User? = null

    val tIMConversation: TIMConversation?
        get() = TIMManager.getInstance().getConversation(conType.type, receiver)


    fun updateConversation() {
        asyncLoadLocalLastMsg()
    }

    fun releaseConversation() {
        uploadProgress = null
        onNewMsgCallBack = null
    }

    fun setReadAllMsg() {
        tIMConversation?.setReadMessage(
                null,
                object : TIMCallBack {
                    override fun onError(i: Int, s: String?) {
                        LogUtils.e("设置已读失败,receiver:$receiver,code:$i,error:$s")
                    }

                    override fun onSuccess() {

                    }
                }
        )
        unReadCount = 0
        TIMControl.mConversationMgr.unReadMessageCountChange()

    }

    fun asyncLoadLocalMsgs(
            block: HandleMsgCallBack
    ) {
        val timConversation = tIMConversation
        timConversation?.getLocalMessage(20, null, object : TIMValueCallBack<List<TIMMessage>> {
            override fun onError(code: Int, desc: String?) {
                Log.e(TAG(), "获取更多消息失败,code=$code,error=$desc")
                block.block(null, false)
            }

            override fun onSuccess(timMessages: List<TIMMessage>?) {
                val messages = arrayListOf<IMMessage>()
                if (timMessages != null) {
                    for (timMessage in timMessages) {
                        val message = IMMessage(timMessage)

                        if (!messages.contains(message)) {
                            messages.add(message)
                        } else {
                            Log.e(TAG(), "获取到的消息出现重复,msg:$message")
                        }
                    }
                }

                block.block(messages, messages.size != 0)
            }
        })
    }

    @Synchronized
    fun setLastMessage(lastMessage: IMMessage?) {
        this.lastMessage = lastMessage
        unReadCount = tIMConversation?.unreadMessageNum?.toInt() ?: 0
    }

    @Synchronized
    fun lastMessage(): IMMessage? {
        if (lastMessage == null) {
            asyncLoadLocalLastMsg()
        }
        return lastMessage
    }

    fun lastMsgTimestamp(): Long {
        var lastMessage = lastMessage
        if (lastMessage != null) {
            if (lastMessage.msgType == IMMessageType.IMMessageTypeLike) {
                val likeExtra = lastMessage.likeExtra
                val lastValidMsgTime = likeExtra?.lastValidMsgTime
                if (lastValidMsgTime != null && lastMessage.isSelf) {
                    return lastValidMsgTime.toLong()
                }
            }

            return lastMessage.timestamp

        }

        return 0
    }

    @Synchronized
    private fun asyncLoadLocalLastMsg() {
        lastMessage = null
        unReadCount = tIMConversation?.unreadMessageNum?.toInt() ?: 0
        val timMessage = tIMConversation?.lastMsg
        if (timMessage != null) {
            lastMessage = IMMessage(timMessage)
        }

    }

    fun setDraftStr(draftStr: String?) {
        val messageDraft: TIMMessageDraft?
        if (draftStr != null && draftStr.isNotEmpty()) {
            val pDraftElem = TIMTextElem()
            pDraftElem.text = draftStr
            messageDraft = TIMMessageDraft()
            messageDraft.addElem(pDraftElem)
            tIMConversation?.setDraft(messageDraft)
        } else {
            tIMConversation?.setDraft(null)
        }
    }

    fun getDraftStr(): String? {
        val draft = tIMConversation?.draft
        return if (draft != null) {
            val message = IMMessage(draft)
            return (message.msg?.getElement(0) as TIMTextElem).text
        } else {
            null
        }
    }

    fun showMsg(): String? {
        val draft = tIMConversation?.draft
        val message = if (draft != null) IMMessage(draft) else lastMessage
        return message?.showTitle()
    }

    fun timeText(): String {
        return lastMessage?.timeText() ?: ""
    }

    fun isChatWith(uid: String): Boolean {
        return this.receiver == uid
    }

    fun onUploadProgressCallback(msg: IMMessage, progress: Int) {
        if (msg.msgType == IMMessageType.IMMessageTypeImg
                || msg.msgType == IMMessageType.IMMessageTypeVideo
        ) {
            uploadProgress?.onUploadProgress(msg, progress)
        }
    }

    override fun equals(other: Any?): Boolean {
        return super.equals(other) || (other is IMConversation && conType == other.conType && receiver == other.receiver)
    }

    override fun hashCode(): Int {
        var result = 17
        result = 31 * result + conType.hashCode()
        result = 31 * result + receiver.hashCode()
        return result
    }

    fun sendMessage(msg: IMMessage, callback: SendMessageCallBack) {
        if (msg.msg == null) {
            return
        }
        this.lastMessage = msg
        TIMControl.mConversationMgr.updateOnLastMessageChanged(this)

        tIMConversation?.sendMessage(msg.msg!!, object : TIMValueCallBack<TIMMessage> {
            override fun onError(i: Int, s: String?) {
                callback.onError(false, i)
                var toast = when (i) {
                    9520, 9519, 6707, 6719, 6012 -> "发送超时，请等网络良好后再次发送"
                    6014 -> "未登陆成功，\n请稍后再发"
                    9508, 9518 -> "发送消息失败，请检查你的网络"
                    114002 -> "发送的文件过大，请重新选择"
                    20005 -> "发送消息失败，请重试"
                    9506 -> "发送消息太过频繁，\n请稍后再发"
                    80001 -> "消息中包含有非法字符，\n请重新编辑后发送"
                    80002 -> "消息长度过长，\n请分段发送"
                    else -> {
                        "发送消息失败"
                    }
                }

                LogUtils.e("发送消息失败:msg=$s,code=$i")
                reportLog(toast, i, "im_send")
            }

            override fun onSuccess(timMessage: TIMMessage?) {
                callback.onSuccess(true, 0)
                reportLog("发送聊天消息成功", 0, "im_send")
            }
        })
    }

    fun sendOnlineMessage(msg: IMMessage, callback: SendMessageCallBack) {
        if (msg.msg == null) {
            return
        }
        tIMConversation?.sendOnlineMessage(msg.msg!!, object : TIMValueCallBack<TIMMessage> {
            override fun onError(i: Int, s: String?) {
                callback.onError(false, i)
            }

            override fun onSuccess(result: TIMMessage?) {
                callback.onSuccess(true, 0)
            }
        })
    }

    fun asyncLoadRecentMessage(
            count: Int,
            msg: IMMessage?,
            callBack: HandleMsgCallBack
    ) {
        if (!FCAccount.mInstance.isLogin()) {
            callBack.block(null, false)
            Log.e(TAG(), "未登录尝试获取消息")
            return
        }
        // 无锚点消息且有网络时，先读本地，再从网络补拉一次
        val getCallback = object : TIMValueCallBack<List<TIMMessage>> {
            var shouldLoadFromNetwork = false
            override fun onError(p0: Int, p1: String?) {
                LogUtils.e("获取更多消息失败，code=$p0,msg=$p1")
                callBack.block(null, false)
            }

            override fun onSuccess(timMsg: List<TIMMessage>?) {
                val messages = arrayListOf<IMMessage>()
                if (timMsg != null) {
                    for (timMessage in timMsg) {
                        val message = IMMessage(timMessage)
                        if (!messages.contains(message)) {
                            messages.add(message)
                        } else {
                            LogUtils.e("获取到的消息出现重复,msg=$message")
                        }
                    }
                }
                if (shouldLoadFromNetwork) {
                    shouldLoadFromNetwork = false
                    tIMConversation?.getMessage(count, msg?.msg, this)
                }
                callBack.block(messages, messages.size != 0)
            }
        }
        if (msg == null) {
            getCallback.shouldLoadFromNetwork = NetworkUtils.isConnected()
            tIMConversation?.getLocalMessage(count, null, getCallback)
        } else {
            getCallback.shouldLoadFromNetwork = false
            if (NetworkUtils.isConnected()) {
                tIMConversation?.getMessage(count, msg.msg, getCallback)
            } else {
                tIMConversation?.getLocalMessage(count, msg.msg, getCallback)
            }
        }


    }


    fun onReceiveNewMessage(msg: IMMessage) {
        if (this.onNewMsgCallBack != null) {
            onNewMsgCallBack?.receiveMsg(msg)
        }
    }

    fun removeMsg(msg: IMMessage, callBack: CommonFinishCallBack) {
        callBack.block(msg.remove())
        if (msg == this.lastMessage) {
            asyncLoadLocalLastMsg()
        }
    }

    fun revokeMessage(msg: IMMessage, revokeMessageCallBack: RevokeMessageCallBack) {
        if (msg.msg == null) {
            return
        }
        tIMConversation?.revokeMessage(msg.msg!!, object : TIMCallBack {
            override fun onError(i: Int, s: String?) {
                val errorCode = "$i:$s"
                var toast: String
                when (i) {
                    20016 -> {
                        Log.e(TAG(), "消息撤回超过了时间限制（默认2分钟）:${msg.msg}")
                        toast = "只能撤回2分钟之内的消息"
                    }
                    else -> {
                        Log.e(TAG(), "消息撤回失败:${msg.msg}:$errorCode")
                        toast = "消息撤回失败，请重试"
                    }
                }
                revokeMessageCallBack.RevokeMessageError(false, msg, toast)
            }

            override fun onSuccess() {
                val mIMMessage = IMMessage(msg.msg!!)
                revokeMessageCallBack.RevokeMessageSuccess(true, mIMMessage)
            }
        })
    }


    fun msgSetOfflinePushInfo(msg: IMMessage, user: User) {
        val mCurAccount = FCAccount.mInstance.getCurAccount()
        val settings = TIMMessageOfflinePushSettings()

        if (user.isAndroidGT("1.4.4") || user.isIOSGT("1.6.36")) {

            val url = ComeRouter.getChatDetail(mCurAccount?.uid!!)
            val json = JsonUtil.toJson(mapOf("url" to url))

            settings.ext = json.toByteArray()

        } else {
            settings.ext = ("TIM:" + mCurAccount?.uid).toByteArray()
        }

        var chatName: String? = if (!TextUtils.isEmpty(user.remarkForMe)) {
            user.remarkForMe
        } else {
            if (!TextUtils.isEmpty(FCAccount.mInstance.getCurAccount()?.user?.name)) {
                FCAccount.mInstance.getCurAccount()?.user?.name
            } else {
                FCAccount.mInstance.getCurAccount()?.user?.name ?: ""
            }
        }

        settings.descr = "收到 $chatName 的一条新消息"
        settings.isEnabled = true

        msg.msg?.offlinePushSettings = settings
    }

    fun setOnNewMsgListener(callBack: OnNewMsgCallBack?) {
        this.onNewMsgCallBack = callBack
    }

    fun setOnUploadProgressListener(callBack: OnUploadProgressCallBack) {
        this.uploadProgress = callBack
    }

    private fun reportLog(error: String?, code: Int, busil: String) {
        val dateTime = java.util.Date().time
        LogUploadHelper.instance.report(busil, busil + FCAccount.mInstance.getUid() + dateTime, code, error
                ?: "")
    }
}
