/*
 * Renders one outgoing chat message as a right-aligned row: init inflates the layout and wires up
 * its views and click handlers. setCardContent then stores the position and message and calls
 * setMsgValue to fill in the row. A message can show as a call summary with an icon, or as plain
 * text whose background depends on its bid and channel. After that come the avatar, a delayed
 * sending spinner, a failure icon and an optional match card. Tapping the failure icon sends the
 * stored position to the adapter's fail-message listener.
 */
package com.jalbetra.finechat.message.ui.view

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.blankj.utilcode.util.ScreenUtils
import com.dorritra.framework.extension.setDrawableLeft
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.widget.user.UserAvatarView
import com.jalbetra.finechat.message.adapter.ChatMsgListAdapter
import com.jalbetra.finechat.message.model.IMMessage
import com.jalbetra.finechat.message.presenter.OnFailMsgClickListener
import com.tencent.imsdk.TIMMessageStatus

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ImSendTextView : AbsImTextView, View.OnClickListener {
    var mMsgStatusIv: ImageView? = null

    constructor(
        context: Context?,
        adapter: ChatMsgListAdapter?
    ) : super(
        context,
        adapter
    )

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Call messages offer only the delete action, while other messages offer copy and delete.
     */
    override fun getPopActions(): Array<String> =
        if (mChatMsgInfo.imCall != null) callPopActions else mPopActions

    override fun init() {
        val inflater = LayoutInflater.from(mContext)
        inflater.inflate(R.layout.list_im_chat_item_text_right, this)
        mMsgStatusIv = findViewById(R.id.iv_msg_status)
        mSendTimeTv = findViewById<View>(R.id.tv_sendtime) as TextView
        mChatcontentTvL = findViewById<View>(R.id.tv_msg_contentL) as LinearLayout
        mChatcontentTv = findViewById<View>(R.id.tv_msg_content) as TextView
        mChatcontentTv!!.setLinkTextColor(ContextCompat.getColor(mContext, R.color.blue))
        mUserIv = findViewById<View>(R.id.profile_image) as UserAvatarView?
        mChatcontentTv?.maxWidth = ScreenUtils.getScreenWidth() / 2
        initCommentView()
        setAvatarOnClickListener()
        setTextViewClickListener()
        mMsgStatusIv?.setOnClickListener(this)
    }

    override fun initCommentView() {
        mChatCommentView = findViewById(R.id.chat_comment_view);
        mChatCommentView?.setAdapter(mAdapter, object :ImMsgCommentView.OnImMsgListener{
            override fun onResult() {

            }
        }
        )
        mChatCommentView?.setType(ImMsgCommentView.Type.RIGHT);
    }

    /**
     * The parent fills its part first, then the position and message are stored, because
     * setMsgValue and onClick read them.
     */
    override fun setCardContent(chatMsgInfo: IMMessage, position: Int, viewGroup: ViewGroup) {
        super.setCardContent(chatMsgInfo, position, viewGroup)
        mPosition = position
        this.mChatMsgInfo = chatMsgInfo
        setMsgValue()
    }

    private fun setMsgValue() {
        if (mChatMsgInfo == null) {
            return
        }
        setSendTime()
        val imCall = mChatMsgInfo.imCall
        if (imCall != null) {
            mChatcontentTv?.setDrawableLeft(imCall.getCallIcon())
            mChatcontentTv?.setText(imCall.getText(context, mChatMsgInfo.isSelf))
            mChatcontentTvL?.setBackgroundResource(R.drawable.bg_chat_msg_bg_right)
        } else {
            // Clears any left icon from an earlier call message bound to this view, so plain text
            // shows no call icon.
            mChatcontentTv?.setDrawableLeft(0)
            // A positive bid or a non-null channel drops the bubble for a transparent background.
            if (mChatMsgInfo.bid > 0 || mChatMsgInfo.channel != null) {
                mChatcontentTvL?.setBackgroundResource(R.drawable.transparent)
            } else {
                mChatcontentTvL?.setBackgroundResource(R.drawable.bg_chat_msg_bg_right)
            }
            mChatcontentTv?.setText(mChatMsgInfo.text)
        }
        // The avatar always shows the adapter's account user, not the message sender, and it is
        // left as it was when that user is null.
        if (mAdapter.mAccount != null) {
            if (mAdapter.mAccount?.user != null) {
                var user = mAdapter.mAccount?.user;
                user?.let { mUserIv.bindUser(it) }
            }

        }

        // Show the progress bar only if the message is still sending after a second
        GlobalScope.launch(Dispatchers.Main) {
            // The status is read after the delay, so it reflects whatever message is bound at that
            // moment. The spinner is shown only for a message that has been Sending for about a
            // second.
            delay(1000)
            if (mChatMsgInfo.status === TIMMessageStatus.Sending) {
                findViewById<ProgressBar>(R.id.pbStatus).setVisibility(View.VISIBLE)
            } else {
                findViewById<ProgressBar>(R.id.pbStatus).setVisibility(View.GONE)
            }
        }
        setStatusIv()
        // Only a custom string equal to "match" shows the match card, and that path needs the
        // adapter's toUser to be non-null or it throws.
        if ((mChatMsgInfo?.msg?.customStr ?: null) == "match") {
            findViewById<MatchView>(R.id.chatMatchView).visibility = View.VISIBLE
            findViewById<MatchView>(R.id.chatMatchView).bindUser(
                mAdapter.toUser!!
            )
        } else {
            findViewById<MatchView>(R.id.chatMatchView).visibility = View.GONE
        }

    }

    private fun setStatusIv() {
        // Only SendFail shows the retry icon, and every other status hides it.
        if (mChatMsgInfo.status === TIMMessageStatus.SendFail) {
            mMsgStatusIv?.visibility = View.VISIBLE
        } else {
            mMsgStatusIv?.visibility = View.GONE
        }
    }

    override fun onClick(v: View) {
        // The parent's click handling runs first, and only a tap on the status icon also reports
        // the stored position as a failed send.
        super.onClick(v)
        if (v === mMsgStatusIv) {
            val mFailMsgClickListener: OnFailMsgClickListener? = mAdapter.mFailMsgClickListener;
            mFailMsgClickListener?.onSendFailMsg(mPosition)
        }
    }

    companion object {
        /**
         * Both action arrays are built once on first use and shared by every instance.
         */
        private val mPopActions by lazy { arrayOf("copy", "del") }
        private val callPopActions by lazy { arrayOf("del") }
    }
}
