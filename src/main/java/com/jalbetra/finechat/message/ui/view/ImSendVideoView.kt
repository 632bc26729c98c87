/*
 * Renders a sent video message as a right-side chat row on top of AbsImVideoView. init inflates
 * the layout and looks up the child views. setCardContent then rebinds the row for each message:
 * it sizes the video frame from the snapshot dimensions, binds the account avatar, loads the
 * snapshot and duration, and wires taps to open VideoViewFragment or to report a failed send. Send
 * status shows as a failure icon at once and as a progress bar one second later.
 */
package com.jalbetra.finechat.message.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.dorritra.framework.player.nice.TxVideoPlayerController
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.base.widget.user.UserAvatarView
import com.jalbetra.finechat.message.adapter.ChatMsgListAdapter
import com.jalbetra.finechat.message.model.IMMessage
import com.jalbetra.finechat.message.ui.VideoViewFragment
import com.tencent.imsdk.TIMMessageStatus

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ImSendVideoView : AbsImVideoView {

    constructor(context: Context, adapter: ChatMsgListAdapter) : super(context, adapter)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun init() {
        super.init()
        LayoutInflater.from(mContext).inflate(R.layout.list_item_im_chat_video_right, this)
        mUserIv = findViewById<View>(R.id.avatarIv) as UserAvatarView
        mController = TxVideoPlayerController(mContext)
        ivBackground = findViewById<View>(R.id.ivBackground) as ImageView
        ivClick = findViewById<View>(R.id.ivClick) as ImageView
        tvChatVideoDuration = findViewById<View>(R.id.tvChatVideoDuration) as TextView
        mController?.setIsPlayer(false)
        initCommentView()
    }

    /**
     * Matches the right-aligned layout inflated in init.
     */
    override fun getCommentType(): ImMsgCommentView.Type {
        return ImMsgCommentView.Type.RIGHT
    }

    override fun setCardContent(chatMsgInfo: IMMessage?, position: Int, viewGroup: ViewGroup?) {
        super.setCardContent(chatMsgInfo, position, viewGroup)
        if (chatMsgInfo == null) return
        this.mPosition = position
        mChatMsgInfo = chatMsgInfo
        val flSendLayout = findViewById<View>(R.id.flVideoLayout) as FrameLayout
        val layoutParams = flSendLayout.layoutParams
        if (layoutParams != null) {
            // The returned array is read as width at index 0 and height at index 1.
            val singleImgSize = singleImgSize(chatMsgInfo.snapshotWidth.toFloat(), chatMsgInfo.snapshotHeight.toFloat())
            layoutParams.height = singleImgSize[1]
            layoutParams.width = singleImgSize[0]
        }

        if (mAdapter.mAccount != null && mAdapter.mAccount!!.user != null) {
            mUserIv.bindUser(mAdapter.mAccount!!.user!!)
        }
        loadSnapshot(chatMsgInfo)
        loadVideoDuration(chatMsgInfo)
        // Prefers the original local video path when it is non-empty and falls back to the cache
        // path. The path is captured at bind time, so the click listener uses this binding's
        // value.
        val path = if (mChatMsgInfo.videoOriginPath.isNotEmpty()) mChatMsgInfo.videoOriginPath else mChatMsgInfo.videoCachePath
        ivClick?.setOnClickListener {
            // When checkPlayable returns false, the tap does nothing.
            if (!checkPlayable()) { return@setOnClickListener }
            CommonFragmentActivity.Launcher(viewGroup?.context!!)
                    .setIMMessage(path)
                    .setFragmentCls(VideoViewFragment::class.java)
                    .launch()
        }
        // mPosition is read at click time, so the listener reports the row's latest bound position
        // rather than the one at setup.
        this.findViewById<ImageView>(R.id.iv_msg_status).setOnClickListener { v: View? -> mAdapter.mFailMsgClickListener?.onSendFailMsg(mPosition) }
        // Runs one second later on the main thread and reads the status at that moment.
        GlobalScope.launch(Dispatchers.Main) {
            delay(1000)
            // Skips the update if the row was rebound to a different message during the delay, so
            // a recycled view keeps its new message's state.
            if (mChatMsgInfo !== chatMsgInfo) return@launch
            if (chatMsgInfo.status == TIMMessageStatus.Sending) {
                findViewById<ProgressBar>(R.id.pbChatSending).visibility = View.VISIBLE
            } else {
                findViewById<ProgressBar>(R.id.pbChatSending).visibility = View.GONE
            }
        }
        // The failure icon is set at once and shows only for SendFail.
        if (chatMsgInfo.status == TIMMessageStatus.SendFail) {
            this.findViewById<ImageView>(R.id.iv_msg_status).visibility = View.VISIBLE
        } else {
            this.findViewById<ImageView>(R.id.iv_msg_status).visibility = View.GONE
        }

        // The match banner shows only when the message's custom string equals "match". It needs a
        // non-null adapter toUser, otherwise the !! throws.
        if (mChatMsgInfo.msg?.customStr == "match") {
            this.findViewById<MatchView>(R.id.chatMatchView).visibility = View.VISIBLE
            this.findViewById<MatchView>(R.id.chatMatchView).bindUser(mAdapter.toUser!!)
        } else {
            this.findViewById<MatchView>(R.id.chatMatchView).visibility = View.GONE
        }
    }

    override fun getPopActions(): Array<String> {
        return sPopActions
    }

    companion object {
        /**
         * A single delete action shared by all instances.
         */
        val sPopActions = arrayOf("del")
    }
}
