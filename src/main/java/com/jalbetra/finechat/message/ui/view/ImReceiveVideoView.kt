/*
 * Renders a received video message in the chat list. init runs the superclass setup, inflates the
 * left-side video layout, finds the cover, click and duration views, and creates a
 * TxVideoPlayerController marked as not playing. Each setCardContent sizes the video frame from
 * the snapshot dimensions, loads the cover and duration, and binds the sender avatar. It also sets
 * the click that opens VideoViewFragment with the message's cached video path. A null message
 * stops binding right after the superclass call.
 */
package com.jalbetra.finechat.message.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import com.dorritra.framework.player.nice.TxVideoPlayerController
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.message.adapter.ChatMsgListAdapter
import com.jalbetra.finechat.message.model.IMMessage
import com.jalbetra.finechat.message.ui.VideoViewFragment

class ImReceiveVideoView : AbsImVideoView {

    constructor(context: Context, adapter: ChatMsgListAdapter) : super(context, adapter)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    companion object {
        // Shared by all instances; deletion is the only action offered.
        val sPopActions = arrayOf("del")
    }

    override fun init() {
        super.init()
        LayoutInflater.from(mContext).inflate(R.layout.list_item_im_chat_video_left, this)
        mUserIv = findViewById(R.id.iv_user_icon)
        setAvatarOnClickListener()
        mController = TxVideoPlayerController(mContext)
        ivBackground = findViewById(R.id.ivBackground)
        ivClick = findViewById(R.id.ivClick)
        tvChatVideoDuration = findViewById(R.id.tvChatVideoDuration)
        mController?.setIsPlayer(false)
        initCommentView()
    }

    override fun getCommentType(): ImMsgCommentView.Type {
        return ImMsgCommentView.Type.LEFT
    }

    override fun setCardContent(chatMsgInfo: IMMessage?, position: Int, viewGroup: ViewGroup?) {
        super.setCardContent(chatMsgInfo, position, viewGroup)
        // A null message returns here after the superclass has handled it, leaving this view's
        // stored position and message unchanged.
        val chatMsgInfo = chatMsgInfo?:return
        mPosition = position
        mChatMsgInfo = chatMsgInfo

        //修改视频布局宽高
        val frameLayoutVideo:FrameLayout = findViewById(R.id.flVideoLayout)
        val layoutParameters:ViewGroup.LayoutParams? = frameLayoutVideo.layoutParams
        if (layoutParameters != null){
            // Sizing uses the snapshot dimensions rather than the video's, so the frame matches
            // the cover image; index 0 is width and index 1 is height.
            val imgWAndH = singleImgSize(chatMsgInfo.snapshotWidth.toFloat(), chatMsgInfo.snapshotHeight.toFloat())
            layoutParameters.height = imgWAndH[1]
            layoutParameters.width = imgWAndH[0]
        }

        // 加载视频封面
        loadSnapshot(chatMsgInfo)
        // 加载时长
        loadVideoDuration(chatMsgInfo)

        if (mAdapter.toUser != null) {
            mUserIv!!.bindUser(mAdapter.toUser!!)
        }
        //全屏播放
        ivClick?.setOnClickListener {
            // Nothing is launched unless checkPlayable returns true.
            if (checkPlayable()) {
                CommonFragmentActivity.Launcher(viewGroup!!.context!!)
                    .setIMMessage(mChatMsgInfo.videoCachePath)
                    .setFragmentCls(VideoViewFragment::class.java)
                    .launch()
            }
        }
    }

    override fun getPopActions(): Array<String> {
        return sPopActions
    }
}
