/*
 * Shows a chat conversation as a list of card views, one per IMMessage, choosing a sent or
 * received bubble for text, image, video and voice, and a separate row for revoked messages.
 * getItemCardType turns each message into a type code, and onCreateItemCard builds the card for
 * that code. Each card gets this adapter, so it can reach the view models, the account and the
 * listeners kept here. getImages, getSmallImages and findImageIndex give a gallery view of the
 * image messages in the list.
 */
package com.jalbetra.finechat.message.adapter

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.view.ViewGroup

import androidx.annotation.RequiresApi
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProviders

import com.dorritra.framework.adapter.AbsCardAdapter
import com.dorritra.framework.extension.notEmpty
import com.dorritra.framework.view.AbstractCard
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.message.IMMessageType
import com.jalbetra.finechat.message.model.IMMessage
import com.jalbetra.finechat.message.presenter.OnFailMsgClickListener
import com.jalbetra.finechat.message.presenter.OnItemDeleteListener
import com.jalbetra.finechat.message.ui.view.AbsChatMsgView
import com.jalbetra.finechat.message.ui.view.CommonMsgItemView
import com.jalbetra.finechat.message.ui.view.ImReceiveImageView
import com.jalbetra.finechat.message.ui.view.ImReceiveTextView
import com.jalbetra.finechat.message.ui.view.ImReceiveVideoView
import com.jalbetra.finechat.message.ui.view.ImReceiveVoiceView
import com.jalbetra.finechat.message.ui.view.ImRevokeView
import com.jalbetra.finechat.message.ui.view.ImSendImageView
import com.jalbetra.finechat.message.ui.view.ImSendTextView
import com.jalbetra.finechat.message.ui.view.ImSendVideoView
import com.jalbetra.finechat.message.ui.view.ImSendVoiceView
import com.jalbetra.finechat.message.vm.ChatMsgVM
import com.jalbetra.finechat.message.vm.ChatVM
import com.jalbetra.finechat.mine.model.Account
import com.jalbetra.finechat.mine.model.User

class ChatMsgListAdapter(val context: Context, val chatMsgVM: ChatMsgVM) : AbsCardAdapter<IMMessage>(context) {

    /**
     * Casts the adapter's context on every read, so a context that is not a LifecycleOwner throws
     * ClassCastException here.
     */
    val lifeCycleOwner: LifecycleOwner
        get() = mContext as LifecycleOwner

    /**
     * Read once, on first access, and then cached, so a later account switch is not seen by this
     * adapter.
     */
    val mAccount: Account? by lazy {
        FCAccount.mInstance.curAccount
    }

    val chatVM: ChatVM by lazy {
        // Scoped to the hosting activity, so cards share the ChatVM instance the activity uses;
        // the context must be a FragmentActivity.
        ViewModelProviders.of(context as FragmentActivity).get(ChatVM::class.java)
    }

    var mChatMsgLongClickListener: OnItemDeleteListener? = null

    var mFailMsgClickListener: OnFailMsgClickListener? = null

    var toUser: User? = null

    fun setOnChatMsgLongClickListener(chatMsgLongClickListener: OnItemDeleteListener) {
        mChatMsgLongClickListener = chatMsgLongClickListener
    }

    fun setOnFailMsgClickListener(mFailMsgClickListener: OnFailMsgClickListener) {
        this.mFailMsgClickListener = mFailMsgClickListener
    }

    /**
     * The revoked check runs first, so a revoked message of any type gets the revoke row. Like,
     * comment, call and channel messages reuse the text bubbles. Any other type keeps -1, which
     * onCreateItemCard sends to CommonMsgItemView.
     */
    override fun getItemCardType(pos: Int): Int {
        val message = list[pos] as IMMessage
        if (message.isRevoked()) {
            return TYPE_REVOKE
        }
        var type = -1
        when (message.msgType) {
            IMMessageType.IMMessageTypeText -> type = if (message.isSelf) TYPE_TEXT_SEND else TYPE_TEXT_RECV
            IMMessageType.IMMessageTypeImg -> type = if (message.isSelf) TYPE_IMAGE_SEND else TYPE_IMAGE_RECV
            IMMessageType.IMMessageTypeVideo -> type = if (message.isSelf) TYPE_VIDEO_SEND else TYPE_VIDEO_RECV
            IMMessageType.IMMessageTypeSound -> type = if (message.isSelf) TYPE_VOICE_SEND else TYPE_VOICE_RECV
            IMMessageType.IMMessageTypeLike,
            IMMessageType.IMMessageTypeComment,
            IMMessageType.IMMessageTypeCall,
            IMMessageType.IMMessageTypeChannel-> type = if (message.isSelf) TYPE_TEXT_SEND else TYPE_TEXT_RECV
            else -> {}
        }

        return type
    }

    override fun getCardTypeCount(): Int {
        return TYPE_COUNT
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onCreateItemCard(viewGroup: ViewGroup, pos: Int, type: Int): AbstractCard<IMMessage> {
        val card: AbsChatMsgView
        card = when (type) {
            TYPE_TEXT_SEND -> ImSendTextView(mContext,this)
            TYPE_TEXT_RECV -> ImReceiveTextView(mContext,this)
            TYPE_IMAGE_SEND -> ImSendImageView(mContext,this)
            TYPE_IMAGE_RECV -> ImReceiveImageView(mContext,this)
            TYPE_VIDEO_SEND -> ImSendVideoView(mContext,this)
            TYPE_VIDEO_RECV -> ImReceiveVideoView(mContext,this)
            TYPE_VOICE_SEND -> ImSendVoiceView(mContext,this)
            TYPE_VOICE_RECV -> ImReceiveVoiceView(mContext,this)
            TYPE_REVOKE -> ImRevokeView(mContext,this)
            else -> CommonMsgItemView(mContext,this)
        }
        card.mAdapter = this
        return card
    }

    /**
     * Prefers the local original path over the remote original URL and drops messages with
     * neither. For example, [text, image with path "p", image with URL "u"] gives ["p", "u"].
     */
    fun getImages(): List<String> {
        return this.mList.map<IMMessage, String?> {
            when {
                !TextUtils.isEmpty(it.imgOriginPath) -> it.imgOriginPath
                !TextUtils.isEmpty(it.imgOriginUrl) -> it.imgOriginUrl
                else -> null
            }
        }.filterNotNull()
    }

    /**
     * Same order as getImages, but falls back to the thumbnail imgUrl rather than imgOriginUrl.
     */
    fun getSmallImages(): List<String> {
        return this.mList.map<IMMessage, String?> {
            when {
                !TextUtils.isEmpty(it.imgOriginPath) -> it.imgOriginPath
                !TextUtils.isEmpty(it.imgUrl) -> it.imgUrl
                else -> null
            }
        }.filterNotNull()
    }

    /**
     * Returns the zero-based position of message among items that have any image field set,
     * counting up to and including the match. For [image, text, image(target)] the index goes
     * -1→0, stays 0, then →1, so the result is 1. An empty list gives -1. If the message is
     * missing, the result is the last image's index.
     */
    fun findImageIndex(message: IMMessage): Int {
        var index = -1
        for (item in mList) {
            if (item.imgOriginPath.notEmpty() || item.imgOriginUrl.notEmpty() || item.imgUrl.notEmpty()) {
                index ++
            }
            if (message == item) {
                break
            }
        }
        return index
    }

    companion object {
        /**
         * Codes 0 through 8 are all distinct, and TYPE_COUNT must stay above the largest one.
         */
        private const val TYPE_REVOKE = 6
        private const val TYPE_TEXT_SEND = 0
        private const val TYPE_TEXT_RECV = 1
        private const val TYPE_IMAGE_SEND = 2
        private const val TYPE_IMAGE_RECV = 3
        private const val TYPE_VOICE_SEND = 4
        private const val TYPE_VOICE_RECV = 5
        private const val TYPE_VIDEO_SEND = 7
        private const val TYPE_VIDEO_RECV = 8
        private const val TYPE_COUNT = 9
    }
}
