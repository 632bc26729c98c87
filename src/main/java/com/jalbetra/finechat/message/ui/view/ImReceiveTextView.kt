/*
 * Renders a received text message in the chat list, covering both plain text and call records.
 * init inflates the left-side text layout, finds its views and wires the avatar and text clicks.
 * Each setCardContent stores the message and position, then fills the views through setMsgValue. A
 * call record shows the call icon and call text on the white bubble. Ordinary text shows the
 * message body, with a transparent bubble when bid is positive or channel is set, and a warning
 * tip when the text contains a listed keyword.
 */
package com.jalbetra.finechat.message.ui.view

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.dorritra.framework.extension.setDrawableLeft
import com.jalbetra.finechat.R
import com.jalbetra.finechat.message.adapter.ChatMsgListAdapter
import com.jalbetra.finechat.message.model.IMMessage

class ImReceiveTextView : AbsImTextView {

    var chatTipText: TextView? = null

    constructor(context: Context?, adapter: ChatMsgListAdapter?) : super(
        context,
        adapter
    )

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    companion object {
        // Keys are matched as case-insensitive substrings of the message text, so letter case in
        // this set does not matter.
        private val SENSITIVE_KEYS = setOf(
            "微信", "V信", "WX", "vx", "Weixin", "Wechat",
            "QQ", "Alipay", "支付", "淘宝", "taobao",
            "微店", "电话", "帐", "隐私", "密码", "验证", "same", "diff"
        )

        // Returns true at the first key found anywhere in word, ignoring case; for example "add my
        // wx" contains "WX" and gives true, while an empty word gives false because every key is
        // non-empty.
        fun isSensiTive(word: String): Boolean {
            SENSITIVE_KEYS.forEach {
                if (word.contains(it, ignoreCase = true)) {
                    return true
                }
            }
            return false
        }

        // Built lazily on first use and then shared by all instances; plain text messages can be
        // copied or deleted.
        private val mPopActions: Array<String> by lazy {
            arrayOf(
                "copy",
                "del"
            )
        }

        // Used for call records, which offer deletion only.
        private val callPopActions: Array<String> by lazy {
            arrayOf(
                "del"
            )
        }
    }

    override fun getPopActions(): Array<String> {
        // Reads mChatMsgInfo, so the choice follows the message most recently bound through
        // setCardContent.
        return if (mChatMsgInfo.imCall != null) {
            callPopActions
        } else {
            mPopActions
        }
    }


    override fun initCommentView() {
        mChatCommentView = findViewById(R.id.chat_comment_view)
        mChatCommentView!!.setAdapter(mAdapter, object : ImMsgCommentView.OnImMsgListener {
            override fun onResult() {
            }
        })
        mChatCommentView!!.setType(ImMsgCommentView.Type.LEFT)
    }

    public override fun init() {
        LayoutInflater.from(mContext).inflate(R.layout.list_im_chat_item_text_left, this)
        mSendTimeTv = findViewById(R.id.tv_sendtime)
        mChatcontentTvL = findViewById(R.id.tv_msg_contentL)
        mChatcontentTv = findViewById(R.id.tv_msg_content)
        mUserIv = findViewById(R.id.iv_user_icon)
        chatTipText = findViewById(R.id.chat_tip)
        mChatcontentTv!!.setLinkTextColor(ContextCompat.getColor(mContext,
            R.color.blue
        ))
        initCommentView()
        setAvatarOnClickListener()
        setTextViewClickListener()
    }


    override fun setCardContent(chatMsgInfo: IMMessage, position: Int, viewGroup: ViewGroup) {
        super.setCardContent(chatMsgInfo, position, viewGroup)
        mPosition = position
        mChatMsgInfo = chatMsgInfo

        setMsgValue()
    }

    private fun setMsgValue() {
        if (mChatMsgInfo == null)
            return

        // The tip is hidden on every bind because views are reused; only the plain text branch
        // below can show it again.
        with(chatTipText) {
            this?.visibility = View.GONE
        }

        // 发送时间
        setSendTime()
        val imCall = mChatMsgInfo.imCall
        if (imCall != null) {
            mChatcontentTv?.setDrawableLeft(imCall.getCallIcon())
            // The call text depends on isSelf, so it can differ depending on which side sent the
            // call record.
            mChatcontentTv?.text = imCall.getText(context, mChatMsgInfo.isSelf)


            mChatcontentTvL?.setBackgroundResource(R.drawable.chat_bg_corner_white)
        } else {
            // Passing 0 clears any call icon a previous call record left on this reused view.
            mChatcontentTv?.setDrawableLeft(0)
            mChatcontentTv?.text = mChatMsgInfo.text
            // Messages with a positive bid or any channel lose the white bubble; all others,
            // including a bid of 0 or below, keep it.
            if (mChatMsgInfo.bid > 0 || mChatMsgInfo.channel != null) {
                mChatcontentTvL?.setBackgroundResource(R.drawable.transparent)
            } else {
                mChatcontentTvL?.setBackgroundResource(R.drawable.chat_bg_corner_white)
            }

            if (isSensiTive(mChatMsgInfo.text)) {
                chatTipText?.visibility = View.VISIBLE
            }
        }
        if (mAdapter.toUser != null) {
            mUserIv!!.bindUser(mAdapter.toUser!!)
        }
    }
}
