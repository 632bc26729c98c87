/*
 * Base for chat message views whose body is a text view. That text view anchors the message popup,
 * and its clicks are routed to onClick. When the clicked message carries a call record, onClick
 * checks for a mute before startCall asks for permissions and opens the call screen for the
 * adapter's toUser. setCardContent shows or hides the optional comment view for each bound
 * message.
 */
package com.jalbetra.finechat.message.ui.view

import android.Manifest
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.dorritra.framework.utils.PermissionUtils
import com.dorritra.framework.utils.Utils
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.message.TIMControl
import com.jalbetra.finechat.message.adapter.ChatMsgListAdapter
import com.jalbetra.finechat.message.model.IMMessage
import com.jalbetra.finechat.message.model.ImCall
import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.rtc.ui.VideoChatActivity

abstract class AbsImTextView : AbsChatMsgView {

    /**
     * The lazy delegate reads TIMControl.mConversationMgr on first use, not when the view is
     * constructed.
     */
    protected val imConversationManager by lazy { TIMControl.mConversationMgr }//全局会话管理器

    /**
     * 评论聊天相关的View
     */
    protected var mChatCommentView: ImMsgCommentView? = null

    /**
     * 聊天的文字内容显示
     */
    protected var mChatcontentTv: TextView? = null

    /**
     * 文本内容L
     */
    protected var mChatcontentTvL: LinearLayout? = null

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    constructor(context: Context?, adapter: ChatMsgListAdapter?) : super(context, adapter)

    override fun getPopAnchorView(): View {
        // Subclasses must assign mChatcontentTv before the popup is requested, or this !! throws.
        return mChatcontentTv!!
    }

    override fun onClick(v: View) {
        super.onClick(v)
        // Only clicks on the text view are handled here; super.onClick has already run for every
        // view.
        if (mChatcontentTv === v) {
            if (mChatMsgInfo != null) {
                if (mChatMsgInfo.imCall != null) {
                    // Any non-null noSpeaking value ends the click, whatever that value is; even
                    // false blocks the call.
                    FCAccount.mInstance.curAccount?.noSpeaking?.let { return }
                    // 被禁言
                    val lastMsgInfo = imConversationManager.notiConversationList.lastOrNull()?.lastMessage()
                    // let runs even when text is null, and the safe call inside then yields null,
                    // so no block happens.
                    lastMsgInfo?.text.let {
                        if (it?.contains("你已被禁言", true) == true) return
                    }
                    startCall(mChatMsgInfo.imCall, mAdapter.toUser)
                }
            }
        }
    }

    /**
     * 设置文本内容对象点击事件
     */
    protected fun setTextViewClickListener() {
        // Subclasses call this after setting mChatcontentTv, so that clicks reach onClick through
        // this view.
        mChatcontentTv!!.setOnClickListener(this)
    }

    protected open fun initCommentView() {}

    override fun setCardContent(
        chatMsgInfo: IMMessage,
        position: Int,
        viewGroup: ViewGroup,
    ) {
        super.setCardContent(chatMsgInfo, position, viewGroup)
        if (mChatCommentView != null) {
            // The comment view is hidden only when both conditions hold; for example, bid 0 with a
            // non-null channel still binds and shows it.
            if (chatMsgInfo.bid <= 0 && chatMsgInfo.channel == null) {
                // 无评论
                mChatCommentView!!.visibility = GONE
            } else {
                mChatCommentView!!.bindData(chatMsgInfo)
                mChatCommentView!!.visibility = VISIBLE
            }
        }
    }

    protected fun startCall(imCall: ImCall?, user: User?) {
        // callType 1 selects video and every other value selects audio; a null imCall throws here.
        val isVideo = imCall!!.callType == 1

        val permission =
                if (isVideo)
                    // A video call needs the camera and microphone groups, while an audio call
                    // needs only the microphone group.
                    PermissionUtils.permission(
                        Manifest.permission_group.CAMERA,
                        Manifest.permission_group.MICROPHONE
                    )
                else
                    PermissionUtils.permission(Manifest.permission_group.MICROPHONE)
        // Only onGranted is overridden, so denial handling is left to AutoTipCallback.
        val callback = object : PermissionUtils.AutoTipCallback(mContext) {

            override fun onGranted(permissionsGranted: List<String>) {
                val intent = Intent(mContext, VideoChatActivity::class.java)
                intent.putExtra("user", user as Parcelable?)
                // The call screen receives the peer under "user" and the mode as the string
                // "video" or "audio".
                intent.putExtra("callType", if (isVideo) "video" else "audio")
                VideoChatActivity.start(intent)
            }
        }
        // The request runs against the current top activity, or the app if there is none, rather
        // than against this view's context.
        permission.callback(callback).request(Utils.getTopActivityOrApp())
    }

}
