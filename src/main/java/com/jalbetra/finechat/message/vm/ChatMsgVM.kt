/*
 * Holds the state of one open chat and connects the screen to the IM conversation with a chosen
 * user. The view model loads messages in pages, keeps them in msgList, and publishes each result
 * through its LiveData fields. It also sends, deletes and revokes messages. resetUser must run
 * first, because every call is routed through the conversation and user fields that it sets.
 * Refresh events, revoke events and new-message events all feed back into onRefreshMsgs or
 * msgChangeData. The isLoading flag, msgList and lastMsg are shared by the refresh and history
 * paths. destroy detaches the listeners.
 */
package com.jalbetra.finechat.message.vm

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dorritra.framework.utils.LogUtils
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.message.IMMessageType
import com.jalbetra.finechat.message.MsgConstant
import com.jalbetra.finechat.message.TIMControl
import com.jalbetra.finechat.message.error.IMError
import com.jalbetra.finechat.message.interfaces.CommonFinishCallBack
import com.jalbetra.finechat.message.interfaces.HandleMsgCallBack
import com.jalbetra.finechat.message.interfaces.OnNewMsgCallBack
import com.jalbetra.finechat.message.interfaces.RevokeMessageCallBack
import com.jalbetra.finechat.message.interfaces.SendMessageCallBack
import com.jalbetra.finechat.message.manager.SoundDownloadManager
import com.jalbetra.finechat.message.manager.VideoDownloadManager
import com.jalbetra.finechat.message.model.IMConversation
import com.jalbetra.finechat.message.model.IMMessage
import com.jalbetra.finechat.message.remote.ChatService
import com.jalbetra.finechat.mine.model.User
import com.tencent.imsdk.TIMConversation
import com.tencent.imsdk.TIMRefreshListener
import com.tencent.imsdk.ext.message.TIMMessageLocator
import com.tencent.imsdk.ext.message.TIMMessageRevokedListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * On construction it registers with TIMControl for refresh and revoke events. resetUser attaches
 * it as the conversation's new-message listener, and destroy removes all three.
 */
class ChatMsgVM : ViewModel(), TIMRefreshListener, TIMMessageRevokedListener,
    OnNewMsgCallBack {
    val msgData by lazy { MutableLiveData<List<IMMessage>>() }
    val loadMoreData by lazy { MutableLiveData<List<IMMessage>>() }
    val deleteData by lazy { MutableLiveData<IMMessage>() }
    val revokeData by lazy { MutableLiveData<LiveResult<IMMessage>>() }
    val msgChangeData by lazy { MutableLiveData<IMMessage>() }
    /**
     * Loaded messages in display order. A refresh clears and refills it, and history pages are
     * inserted at its front.
     */
    private val msgList : MutableList<IMMessage> = mutableListOf()
    private var user: User? = null
    private var conversation: IMConversation? = null
    /**
     * Oldest loaded message, used as the cursor that loadHistoryMessages passes for the next older
     * page.
     */
    private var lastMsg : IMMessage? = null
    val recMsgData by lazy { MutableLiveData<IMMessage>() }
    /**
     * Lets only one refresh or history load run at a time. A call made while a load is running is
     * dropped, not queued. The load callbacks reset it.
     */
    var isLoading = false
        private set
    val chatService by lazy { RetrofitService.createService(ChatService::class.java) }

    init {
        TIMControl.addRefreshListener(this)
        TIMControl.addRevokeListener(this)
    }

    override fun onRefresh() {
    }

    /**
     * 重新设置会话的用户对象
     */
    fun resetUser(user: User) {
        this.user = user
        // The old conversation's listener is removed before the swap, so it no longer calls
        // receiveMsg for the previous user.
        conversation?.setOnNewMsgListener(null)
        // The user's uid must be non-null, or the !! operator throws.
        conversation = TIMControl.mConversationMgr.chatWith(user.uid!!)
        conversation!!.setOnNewMsgListener(this)
        // Clearing the flag lets a new load start at once. A callback still pending for the old
        // conversation is then ignored by its identity check.
        isLoading = false
        msgList.clear()
    }

    override fun onMessageRevoked(p0: TIMMessageLocator?) {
        p0?.let {
            // Only acts when messages are loaded and the locator belongs to the current
            // conversation. The matched message is posted to msgChangeData so that item is
            // redrawn.
            if (!msgList.isNullOrEmpty()) {
                if (it.conversationId == conversation?.receiver) {
                    val imMessage = msgList.firstOrNull { msg ->
                        msg.equals(it)
                    } ?: return
                    msgChangeData.postValue(imMessage)
                }
            }
        }
    }

    override fun onRefreshConversation(timConversations: MutableList<TIMConversation>?) {
        if(timConversations.isNullOrEmpty()) return
        // Stops at the first conversation whose peer equals the current uid, so each event
        // triggers at most one refreshIfNeed.
        for (conversation in timConversations) {
            if (conversation.peer == user?.uid) {
                refreshIfNeed()
                break
            }
        }
    }

    private fun refreshIfNeed() {
        val currentConversation = conversation ?: return

        // Fetches just the newest message and compares it with the last one in msgList. Example:
        // if the list ends with A and the newest is A, nothing happens; if the newest is B, a full
        // reload runs.
        currentConversation.asyncLoadRecentMessage(1, null, object : HandleMsgCallBack {
            override fun block(recentIMMessage: java.util.ArrayList<IMMessage>?, yesOrNo: Boolean) {
                if(recentIMMessage.isNullOrEmpty()) return
                // 已经脱离了当前的会话对象，不再执行
                if(currentConversation != conversation) return
                if(recentIMMessage.first() != msgList.lastOrNull()) {
                    onRefreshMsgs()
                }
            }
        })
    }

    override fun receiveMsg(msg: IMMessage) {
        // 非输入状态的消息需要刷新列表
        if (msg.msgType != IMMessageType.IMMessageTypeInput) {
            onRefreshMsgs()
        }
        recMsgData.postValue(msg)
    }

    /**
     * 刷新最新的消息列表
     * 从头开始读取
     */
    fun onRefreshMsgs() {
        if(isLoading) return
        isLoading = true
        val currentConversation = conversation

        // The list is cleared before the request, so an empty result posts an empty list.
        msgList.clear()
        currentConversation?.asyncLoadRecentMessage(MSG_COUNT_PER_PAGE, null, object : HandleMsgCallBack {
            override fun block(recentIMMessage: java.util.ArrayList<IMMessage>?, yesOrNo: Boolean) {
                isLoading = false
                if(recentIMMessage.isNullOrEmpty()) {
                    msgData.postValue(msgList)
                    return
                }
                // 已经脱离了当前的会话对象，不再执行
                if(currentConversation != conversation) return
                // Reversed so the page matches msgList order. Its first element becomes lastMsg,
                // which is also the position where history pages are inserted.
                recentIMMessage.reverse()
                msgList.addAll(recentIMMessage)
                lastMsg = recentIMMessage.first()
                // msgList was cleared first, so this page equals msgList's contents at this point.
                msgData.postValue(recentIMMessage)
                // 拉取语音视频资源
                SoundDownloadManager.INSTANCE.downloadMsgsResource(recentIMMessage)
                VideoDownloadManager.INSTANCE.downloadMsgsResource(recentIMMessage)
            }
        })
    }

    /**
     * 请求更多的历史记录
     */
    fun loadHistoryMessages() {
        if(isLoading) return
        isLoading = true
        val currentConversation = conversation ?: return
        // With a null lastMsg this loads from the newest message, the same as a refresh.
        currentConversation.asyncLoadRecentMessage(MSG_COUNT_PER_PAGE, lastMsg, object : HandleMsgCallBack {
            override fun block(recentIMMessage: java.util.ArrayList<IMMessage>?, yesOrNo: Boolean) {
                isLoading = false
                // 已经脱离了当前的会话对象，不再执行
                if(currentConversation != conversation) return
                // An empty or null page is still posted, and lastMsg stays unchanged, so the next
                // call asks with the same cursor.
                if(recentIMMessage.isNullOrEmpty()) {
                    loadMoreData.postValue(recentIMMessage)
                    return
                }

                recentIMMessage.reverse()
                lastMsg = recentIMMessage.first()

                // Example: msgList holds messages 21 to 40 and the page holds 1 to 20. After the
                // insert it holds 1 to 40, and lastMsg is 1.
                msgList.addAll(0, recentIMMessage)
                loadMoreData.postValue(recentIMMessage)
                // 拉取语音视频资源
                SoundDownloadManager.INSTANCE.downloadMsgsResource(recentIMMessage)
                VideoDownloadManager.INSTANCE.downloadMsgsResource(recentIMMessage)
            }
        })
    }

    /**
     * 删除消息
     */
    fun deleteMsg(msg: IMMessage) {
        conversation?.removeMsg(msg, object : CommonFinishCallBack {
            override fun block(isFinished: Boolean) {
                // deleteData is only posted when removal finished, so a failed delete leaves the
                // list as it is.
                if (isFinished)
                    deleteData.postValue(msg)
            }
        })
    }

    /**
     * 消息撤回
     */
    fun revokeMsg(msg: IMMessage) {
        // Success posts the revoked message. An error turns the SDK's message text into an IMError
        // inside the LiveResult.
        conversation?.revokeMessage(msg, object : RevokeMessageCallBack {
            override fun RevokeMessageSuccess(yesOrNo: Boolean, msg: IMMessage) {
                revokeData.postValue(LiveResult.success(msg))
            }

            override fun RevokeMessageError(yesOrNo: Boolean, msg: IMMessage, msgError: String) {
                revokeData.postValue(LiveResult.error(IMError(msgError)))
            }
        })
    }

    /**
     * 发送评论消息
     */
    fun sendComment(text: String, bid: Long) {
        sendMsg(IMMessage.createCommentMsg(text, bid))
    }

    /**
     * 发送文本信息
     */
    fun sendTextMsg(text: String, customStr: String?) {
        var msgText = text
        // 敏感词检查
        for (word in dirtyWords) {
            if (msgText.contains(word) && !msgText.startsWith(MsgConstant.DIRTY_WORD_PREFIX)){
                LogUtils.i("$msgText find dirty word $word, will add dirty mark")
                msgText = "${MsgConstant.DIRTY_WORD_PREFIX}$msgText"
                break
            }
        }
        sendMsg(IMMessage.createTextMsg(msgText, customStr))
    }

    /**
     * 发送图片信息
     */
    fun sendImgMsg(filePath: String, customStr: String?) {
        sendMsg(IMMessage.createImgMsg(filePath, true, customStr))
    }

    /**
     * 发送语音信息
     */
    fun sendSoundMsg(
        audioPath: String, duration: Int, customStr: String?
    ) {
        sendMsg(IMMessage.createSoundMsg(audioPath, duration, customStr))
    }

    /**
     * 发送视频信息
     */
    fun sendVideoMsg(videoPath: String,  customStr: String?) {
        sendMsg(IMMessage.createVideoMsg(videoPath,  customStr))
    }

    /**
     * 发送编辑状态信息
     */
    fun sendEditMsg(isEdit: Boolean) {
        // Goes through sendOnlineMessage, not sendMsg, so it gets no offline push info and does
        // not notify sendMsgCallback. Both outcomes post the message.
        val msg = IMMessage.createEditMsg(isEdit)
        conversation?.sendOnlineMessage(msg, object : SendMessageCallBack{
            override fun onSuccess(yesOrNo: Boolean, code: Int?) {
                msgChangeData.postValue(msg)
            }

            override fun onError(yesOrNo: Boolean, code: Int?) {
                msgChangeData.postValue(msg)
            }

        })
    }

    /**
     * Told about each message passed to sendMsg before the send request starts.
     */
    interface SendMsgCallback {
        fun onSendMsg(msg: IMMessage)
    }

    private var sendMsgCallback : SendMsgCallback? = null

    fun setSendMsgCallback(sendMsgCallback: SendMsgCallback) {
        this.sendMsgCallback = sendMsgCallback
    }

    /**
     * 发送消息
     */
    fun sendMsg(msg : IMMessage) {
        conversation?.let {
            // conversation is only non-null after resetUser, which also sets user, so user!! holds
            // inside this block.
            it.msgSetOfflinePushInfo(msg, user!!)
        }
        // The callback sees the message before its send status changes. Success and error both
        // post it to msgChangeData, where the message object carries the result.
        sendMsgCallback?.onSendMsg(msg)

        conversation?.sendMessage(msg, object : SendMessageCallBack {
            override fun onSuccess(yesOrNo: Boolean, code: Int?) {
                msgChangeData.postValue(msg)
            }

            override fun onError(yesOrNo: Boolean, code: Int?) {
                msgChangeData.postValue(msg)
            }
        })
    }

    /**
     * 重新发送消息
     */
    fun sendMsgAgain(msg: IMMessage) {
        // The old entry is posted as deleted first, so it is removed. The same object is then sent
        // again and reported once more to sendMsgCallback.
        deleteData.postValue(msg)
        sendMsg(msg)
    }

    /**
     * 标记消息已读
     */
    fun readMessage() {
        conversation?.setReadAllMsg()
    }

    /**
     * 注销
     */
    fun destroy() {
        // Undoes the registrations made in init and resetUser. The conversation reference itself
        // is kept.
        TIMControl.removeRefreshListener(this)
        TIMControl.removeRevokeListener(this)
        TIMControl.mConversationMgr.releaseChattingConversation()
        conversation?.setOnNewMsgListener(null)
        sendMsgCallback = null
    }

    fun shouldShowDirtyTip(text: String): Boolean {
        // Returns false until setKeywordsRegex has been called.
        return keywordsRegex?.containsMatchIn(text) ?: false
    }

    fun revokeDirtyText(text: String) {
        // The request runs on the io scheduler, its result is observed on the main thread, and any
        // value it returns is ignored.
        chatService.revokeDirty(keywords = text)
            .compose(CommonTransformer(null))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<Any>(null){
                override fun onNext(t: Any) {

                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                }

            })
    }

    companion object {

        /**
         * Page size shared by refresh and history loads.
         */
        const val MSG_COUNT_PER_PAGE = 20

        /**
         * Shared by all instances. setDirtyWords appends, so repeated calls keep every earlier
         * word, duplicates included.
         */
        val dirtyWords: MutableList<String> = mutableListOf()

        fun setDirtyWords(t: List<String>) {
            dirtyWords.addAll(t)
        }

        private var keywordsRegex: Regex? = null

        fun setKeywordsRegex(keywordsRegex: String) {
            // Regex compiles the pattern here, so an invalid pattern throws at this call rather
            // than during matching.
            this.keywordsRegex = Regex(keywordsRegex)
        }

    }
}
