package com.jalbetra.finechat.message.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import com.jalbetra.finechat.R
import com.jalbetra.finechat.message.adapter.ChatMsgListAdapter
import com.jalbetra.finechat.message.model.IMMessage
import kotlinx.android.synthetic.main.list_item_common_msg_item_view.view.*

/**
 * 未知消息
 */
class CommonMsgItemView : AbsChatMsgView {
    constructor(context: Context?, adapter: ChatMsgListAdapter?) : super(context, adapter)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    // mUserIv must be assigned before setAvatarOnClickListener uses it.
    override fun init() {
        LayoutInflater.from(context).inflate(R.layout.list_item_common_msg_item_view, this)
        mUserIv = findViewById(R.id.rlAvatarLayout)
        setAvatarOnClickListener()
    }

    override fun setCardContent(chatMsgInfo: IMMessage, position: Int, viewGroup: ViewGroup) {
        super.setCardContent(chatMsgInfo, position, viewGroup)
        mChatMsgInfo = chatMsgInfo
        setSendTime()
        // Every message routed here shows the same fixed text, whatever its content.
        tv_msg_content.text = "当前版本不支持此消息"
        // The avatar is bound only when the adapter has toUser set.
        mAdapter.toUser?.run {
            mUserIv.bindUser(this)
        }
    }
}
