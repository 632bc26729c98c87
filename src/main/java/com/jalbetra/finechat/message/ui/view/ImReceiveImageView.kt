/*
 * Renders a received image message in the chat list: init inflates the left-side picture layout
 * and wires the avatar and picture clicks. Each setCardContent call stores the message and
 * position, then sizes and loads the picture through setMsgValue. The picture's layout width and
 * height come from singleImgSize, using the message's stored image dimensions, before the image
 * request is issued. Tapping the picture calls showOrgPic, and the pop actions list holds only
 * deletion.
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
import com.dorritra.framework.image.ImageLoadUtil
import com.jalbetra.finechat.R
import com.jalbetra.finechat.message.adapter.ChatMsgListAdapter
import com.jalbetra.finechat.message.model.IMMessage

class ImReceiveImageView : AbsImageMsgView {

    constructor(context: Context?, adapter: ChatMsgListAdapter?) : super(context, adapter)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    companion object {
        // One array shared by every instance of this view, holding the single action "del".
        private val sPopActions = arrayOf("del")
    }

    override fun getPopActions(): Array<String> {
        return sPopActions
    }

    override fun init() {
        // Inflating into this view must come before the findViewById calls below, which look up
        // children of the inflated layout.
        LayoutInflater.from(mContext).inflate(R.layout.live_im_chat_item_pic_left, this)
        mSendTimeTv = findViewById(R.id.tv_sendtime)
        mUserIv = findViewById(R.id.iv_user_icon)
        mRoundImgPic = findViewById(R.id.rimg_chat_pic)
        initCommentView()
        setAvatarOnClickListener()
        mRoundImgPic?.setOnClickListener(this)
    }

    override fun initCommentView() {
        super.initCommentView()
        mChatCommentView = findViewById(R.id.chat_comment_view)
        mChatCommentView?.let {
            // The listener's onResult is empty, so comment results trigger no extra work in this
            // view.
            it.setAdapter(mAdapter, object : ImMsgCommentView.OnImMsgListener {
                override fun onResult() {
                }
            })
            it.setType(ImMsgCommentView.Type.LEFT)
        }
    }


    override fun setCardContent(chatMsgInfo: IMMessage, position: Int, viewGroup: ViewGroup) {
        super.setCardContent(chatMsgInfo, position, viewGroup)
        mPosition = position
        // Stored before setMsgValue runs because displayPicMsg reads the URL from mChatMsgInfo
        // rather than from its parameter.
        mChatMsgInfo = chatMsgInfo

        setMsgValue(chatMsgInfo)
    }

    private fun setMsgValue(chatMsgInfo: IMMessage) {
        // 发送时间
        setSendTime()
        displayPicMsg(chatMsgInfo)
        // The avatar is bound only when the adapter has a toUser; otherwise this method leaves the
        // icon untouched.
        if (mAdapter.toUser != null) {
            mUserIv!!.bindUser(mAdapter.toUser!!)
        }
    }

    // 图片消息布局及内容填充
    private fun displayPicMsg(chatMsgInfo: IMMessage) {
        val imgUrl = mChatMsgInfo.imgUrl

        if (!TextUtils.isEmpty(imgUrl)) {
            mRoundImgPic?.let {
                val layoutParameters = it.layoutParams
                if (layoutParameters != null) {
                    // The result is read with width at index 0 and height at index 1, matching the
                    // assignments below.
                    val imgWAndH = singleImgSize(chatMsgInfo.imgWidth.toFloat(), chatMsgInfo.imgHeight.toFloat())
                    layoutParameters.height = imgWAndH[1]
                    layoutParameters.width = imgWAndH[0]
                }
            }
            ImageLoadUtil.loadImageImCircle(
                imgUrl, mRoundImgPic, 20,
                chatMsgInfo.imgWidth, chatMsgInfo.imgHeight
            )
        } else {
            // Clearing the bitmap when there is no URL keeps a reused view from showing the
            // previous message's picture.
            mRoundImgPic?.setImageBitmap(null)
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)

        // Only a tap on the picture opens the original; every click first goes through the
        // superclass handler above.
        if (v == mRoundImgPic && mChatMsgInfo != null) {
            showOrgPic()
        }
    }
}
