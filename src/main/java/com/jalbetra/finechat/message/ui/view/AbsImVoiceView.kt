/*
 * Base for chat rows that play a voice message: it prepares the shared AudioSamplePlayer with the
 * application instance in init, shows the comment strip for messages with a bid or channel, and
 * anchors popups on mLLVoiceItem. Subclasses call initCommentView after inflation and supply
 * getCommentType.
 */
package com.jalbetra.finechat.message.ui.view

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.CallSuper
import com.dorritra.framework.utils.ScreenUtil
import com.jalbetra.finechat.App
import com.jalbetra.finechat.R
import com.jalbetra.finechat.message.adapter.ChatMsgListAdapter
import com.jalbetra.finechat.message.model.IMMessage
import com.jalbetra.finechat.publish.audio.AudioSamplePlayer

abstract class AbsImVoiceView : AbsChatMsgView {

    protected var mLLVoiceItem: LinearLayout? = null
    protected var mVoiceTimeTv: TextView? = null
    protected var mChatCommentView: ImMsgCommentView? = null

    /**
     * Layouts without chat_comment_view leave the field null, and setCardContent then leaves the
     * comment strip alone.
     */
    protected open fun initCommentView() {
        mChatCommentView = findViewById(R.id.chat_comment_view)
        if (mChatCommentView != null) {
            mChatCommentView!!.setAdapter(mAdapter, object : ImMsgCommentView.OnImMsgListener {
                override fun onResult() {

                }
            })
            mChatCommentView!!.setType(getCommentType())
        }
    }

    abstract fun getCommentType(): ImMsgCommentView.Type

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {}
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}
    constructor(context: Context?, adapter: ChatMsgListAdapter?) : super(context, adapter) {}
    @CallSuper
    override fun init() {
        AudioSamplePlayer.getInstance().init(App.instance())
    }


    override fun setCardContent(chatMsgInfo: IMMessage?, position: Int, viewGroup: ViewGroup) {
        super.setCardContent(chatMsgInfo, position, viewGroup)
        if (chatMsgInfo == null) return
        if (mChatCommentView != null) {
            // Same visibility rule as the video and image views, but bindData gets false as a
            // second argument.
            if (chatMsgInfo.bid > 0 || chatMsgInfo.channel != null) {

                mChatCommentView!!.bindData(chatMsgInfo, false)
                mChatCommentView!!.visibility = View.VISIBLE
            } else {
                mChatCommentView!!.visibility = View.GONE
            }

        }

    }


    override fun getPopAnchorView(): View {
        // Throws if mLLVoiceItem was never assigned.
        return mLLVoiceItem!!
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
    }

    /**
     * 24dp converted to pixels once, when the view is constructed.
     */
    protected var voiceWidthStepPx = ScreenUtil.dip2px(context, 24f)

}
