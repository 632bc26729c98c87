/*
 * Renders one outgoing image message as a row of the chat list. init inflates the right-aligned
 * layout and looks up its views, then each bind goes through setCardContent, which stores the
 * position and message before setMsgValue and displayPicMsg fill in the time, avatar, failure
 * icon, sending spinner and picture. The picture comes from the local original file when it
 * exists, otherwise from the remote URL, sized from the message's own dimensions. mChatMsgInfo is
 * the shared state that a delayed coroutine reads to tell whether the row has been rebound.
 */
package com.jalbetra.finechat.message.ui.view

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import com.blankj.utilcode.util.FileUtils
import com.dorritra.framework.image.ImageLoadUtil
import com.jalbetra.finechat.R
import com.jalbetra.finechat.message.adapter.ChatMsgListAdapter
import com.jalbetra.finechat.message.model.IMMessage
import com.tencent.imsdk.TIMMessageStatus
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 发送方图片消息
 */
class ImSendImageView : AbsImageMsgView {

    companion object {
        /**
         * Built lazily once and shared by every instance: one long-press action, "del".
         */
        private val sPopActions by lazy {
            Array(1) {
                "del"
            }
        }
    }

    /* 消息发送失败重发图标 */
    protected var mMsgStatusIv: ImageView? = null

    override fun getPopActions(): Array<String> = sPopActions

    constructor(context: Context?, adapter: ChatMsgListAdapter?) : super(context, adapter) {

    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {

    }

    /**
     * Inflation must come before the findViewById calls, and mMsgStatusIv must be assigned before
     * its click listener is set.
     */
    override fun init() {
        super.init()
        LayoutInflater.from(mContext).inflate(R.layout.live_im_chat_item_pic_right, this)
        mSendTimeTv = findViewById(R.id.tv_sendtime)
        mUserIv = findViewById(R.id.uav_chat_head)
        mRoundImgPic = findViewById(R.id.rimg_chat_pic)
        mMsgStatusIv = findViewById(R.id.iv_msg_status)
        initCommentView()
        setAvatarOnClickListener()
        mMsgStatusIv?.setOnClickListener(this)
        mRoundImgPic?.setOnClickListener(this)
    }

    override fun initCommentView() {
        super.initCommentView()
        mChatCommentView = findViewById(R.id.chat_comment_view)
        mChatCommentView?.setAdapter(mAdapter, object : ImMsgCommentView.OnImMsgListener {
            override fun onResult() {
            }
        })
        // RIGHT matches the sender-side layout inflated in init.
        mChatCommentView?.setType(ImMsgCommentView.Type.RIGHT)
    }

    override fun setCardContent(chatMsgInfo: IMMessage, position: Int, viewGroup: ViewGroup) {
        super.setCardContent(chatMsgInfo, position, viewGroup)
        // Both fields must be set before setMsgValue: it returns early when mChatMsgInfo is null,
        // and displayPicMsg reads it with !!.
        mPosition = position
        mChatMsgInfo = chatMsgInfo
        setMsgValue(chatMsgInfo)
        // The "match" case needs mAdapter.toUser to be non-null, because it is unwrapped with !!.
        if (mChatMsgInfo?.msg?.customStr == "match") {
            findViewById<MatchView>(R.id.chatMatchView).visibility = View.VISIBLE
            findViewById<MatchView>(R.id.chatMatchView).bindUser(mAdapter.toUser!!)
        } else {
            findViewById<MatchView>(R.id.chatMatchView).visibility = View.GONE
        }
    }

    private fun setMsgValue(chatMsgInfo: IMMessage) {
        if (mChatMsgInfo == null) return
        setSendTime()
        displayPicMsg(chatMsgInfo)
        mAdapter.mAccount?.let {
            it.user?.let { user ->
                mUserIv.bindUser(user)
            }
        }
        // This is the same view as mMsgStatusIv, so this replaces the listener set in init. Both
        // paths forward mPosition to onSendFailMsg.
        findViewById<ImageView>(R.id.iv_msg_status).setOnClickListener {
            mAdapter.mFailMsgClickListener?.onSendFailMsg(mPosition)
        }
        // After one second on the main thread, the spinner is updated only if this view still
        // holds the same message object, compared by reference. For example, if the row is bound
        // to A and rebound to B within the second, A's coroutine returns without touching the
        // spinner.
        GlobalScope.launch(Dispatchers.Main) {
            delay(1000)
            if (mChatMsgInfo !== chatMsgInfo) return@launch
            if (chatMsgInfo.status == TIMMessageStatus.Sending) {
                findViewById<ProgressBar>(R.id.pbChatSending).visibility = View.VISIBLE
            } else {
                findViewById<ProgressBar>(R.id.pbChatSending).visibility = View.GONE
            }
        }
        // The retry icon is shown only for SendFail; every other status hides it.
        if (chatMsgInfo.status == TIMMessageStatus.SendFail) {
            findViewById<ImageView>(R.id.iv_msg_status).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.iv_msg_status).visibility = View.GONE
        }
    }

    private fun displayPicMsg(chatMsgInfo: IMMessage) {
        when {
            chatMsgInfo.status == TIMMessageStatus.Sending -> mMsgStatusIv!!.visibility = View.GONE
            chatMsgInfo.status == TIMMessageStatus.SendFail -> mMsgStatusIv!!.visibility = View.VISIBLE
            chatMsgInfo.status == TIMMessageStatus.SendSucc -> mMsgStatusIv!!.visibility = View.GONE
        }
        // This is the same object as chatMsgInfo, because setCardContent assigns it just before.
        val fileUrl = mChatMsgInfo!!.imgOriginPath
        //显示原始图片
        if (!TextUtils.isEmpty(fileUrl) && FileUtils.isFileExists(File(fileUrl))) {
            mRoundImgPic?.run {
                this.layoutParams?.let {
                    getFitLayoutParams(fileUrl).run {
                        it.width = this.width
                        it.height = this.height
                    }
                }
            }
            ImageLoadUtil.loadImageRound(fileUrl, mRoundImgPic, 15)
        } else {
            val picUrl = mChatMsgInfo!!.imgUrl
            if (!TextUtils.isEmpty(picUrl)) {
                mRoundImgPic?.run {
                    this.layoutParams?.let {
                        // singleImgSize returns the width at index 0 and the height at index 1.
                        singleImgSize(chatMsgInfo.imgWidth.toFloat(), chatMsgInfo.imgHeight.toFloat()).run {
                            it.height = this[1]
                            it.width = this[0]
                        }
                    }
                }
                ImageLoadUtil.loadImageImCircle(picUrl, mRoundImgPic, 20, chatMsgInfo.imgWidth, chatMsgInfo.imgHeight)
            } else {
                // With no file and no URL, the bitmap is cleared so a recycled row does not keep
                // the previous image.
                mRoundImgPic?.setImageBitmap(null)
            }
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        // Views are matched by equality after the base class has handled the click first.
        if (v == mMsgStatusIv) {
            if (mAdapter.mFailMsgClickListener != null) {
                mAdapter.mFailMsgClickListener!!.onSendFailMsg(mPosition)
            }
        } else if (v == mRoundImgPic) {
            showOrgPic()
        }
    }

}
