/*
 * Draws a sent voice message as a right-aligned chat row and plays its audio when the voice bar is
 * tapped. init inflates the layout and wires the click targets, then setCardContent stores the
 * message and position in the shared fields mChatMsgInfo and mPosition. The click handlers, the
 * failure-icon listener and the one-second progress check all read those fields later, so a row
 * must be bound before its clicks mean anything. Playback uses the local sound file when it
 * exists, otherwise it asks SoundDownloadManager for it. The AudioSamplePlayer singleton's wake
 * registration is taken before playing and released when playback stops or the download fails.
 */
package com.jalbetra.finechat.message.ui.view

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.core.graphics.drawable.DrawableCompat

import com.dorritra.framework.extension.getColor
import com.dorritra.framework.utils.FileUtils
import com.dorritra.framework.utils.ScreenUtil
import com.jalbetra.finechat.R
import com.jalbetra.finechat.message.adapter.ChatMsgListAdapter
import com.jalbetra.finechat.message.manager.SoundDownloadManager
import com.jalbetra.finechat.message.model.IMMessage
import com.jalbetra.finechat.publish.audio.AudioSamplePlayer
import com.tencent.imsdk.TIMMessageStatus

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ImSendVoiceView : AbsImVoiceView, View.OnClickListener {
    companion object {
        /**
         * The only pop-up action is "del", and this one array is shared by every instance through
         * getPopActions.
         */
        val sPopActions = arrayOf("del")
    }

    private var mMsgStatusIv: ImageView? = null // 消息状态
    /**
     * Voice icon whose drawable init casts to AnimationDrawable before tinting it, so the layout
     * must give this view an AnimationDrawable.
     */
    private var mVoiceStatusIv: ImageView? = null

    /**
     * Marked for API 23 (M) and up, like init, which calls Context.getColor(Int), a method that
     * only exists from that level.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    constructor(context: Context, adapter: ChatMsgListAdapter) : super(context, adapter)

    @RequiresApi(Build.VERSION_CODES.M)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    @RequiresApi(Build.VERSION_CODES.M)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun getPopActions(): Array<String> {
        return sPopActions
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun init() {
        super.init()
        // Inflating into this view must come before every findViewById below, or they would all
        // return null.
        LayoutInflater.from(mContext).inflate(R.layout.list_item_im_chat_voice_right, this)
        mMsgStatusIv = findViewById(R.id.iv_send_status_voice)
        mSendTimeTv = findViewById(R.id.tv_sendtime)
        mVoiceTimeTv = findViewById(R.id.tv_voice_time)
        mVoiceStatusIv = findViewById(R.id.iv_voice_send)
        mVoiceStatusIv?.drawable?.let { DrawableCompat.setTint(it as AnimationDrawable, context.getColor(R.color.black)) }
        mLLVoiceItem = findViewById(R.id.ll_voice_item)
        mUserIv = findViewById(R.id.iv_avatar_voice_send)
        // Taps on the voice bar reach onClick's first branch; the whole row is also registered
        // below, and its other clicks fall through to super.onClick.
        findViewById<LinearLayout>(R.id.ll_voice_time).setOnClickListener(this)

        initCommentView()

        // The position is read when the icon is tapped, so it is always the row most recently
        // bound to this view.
        mMsgStatusIv?.setOnClickListener {
            mAdapter.mFailMsgClickListener?.onSendFailMsg(mPosition)
        }

        setOnClickListener(this)

        setAvatarOnClickListener()
    }

    override fun initCommentView() {
        super.initCommentView()
        // 评论
        mChatCommentView = findViewById(R.id.chat_comment_view)
        // The comment view gets an empty result callback, and its RIGHT type matches what
        // getCommentType reports.
        mChatCommentView?.setAdapter(mAdapter, object :ImMsgCommentView.OnImMsgListener {
            override fun onResult() {
            }

        })
        mChatCommentView?.setType(ImMsgCommentView.Type.RIGHT)
    }

    override fun getCommentType(): ImMsgCommentView.Type {
        return ImMsgCommentView.Type.RIGHT
    }

    override fun setCardContent(chatMsgInfo: IMMessage?, position: Int, viewGroup: ViewGroup) {
        super.setCardContent(chatMsgInfo, position, viewGroup)
        // A null message returns after the parent's binding, leaving the previous message and
        // position in place.
        chatMsgInfo ?: return
        mPosition = position
        mChatMsgInfo = chatMsgInfo
        setMsgValue()

        // After one second on the main thread the spinner shows only if the stored message is
        // still Sending; the message is read at that moment, so a view rebound in the meantime
        // checks its new message.
        GlobalScope.launch(Dispatchers.Main) {
            delay(1000)
            if (mChatMsgInfo.status == TIMMessageStatus.Sending) {
                findViewById<ProgressBar>(R.id.pbStatus).visibility = View.VISIBLE
            } else {
                findViewById<ProgressBar>(R.id.pbStatus).visibility = View.GONE
            }
        }

        // The match card is shown only when the custom string equals "match", and the adapter's
        // toUser must be non-null then.
        if (mChatMsgInfo.msg?.customStr == "match") {
            findViewById<MatchView>(R.id.chatMatchView).visibility = View.VISIBLE
            findViewById<MatchView>(R.id.chatMatchView).bindUser(mAdapter.toUser!!)
        } else {
            findViewById<MatchView>(R.id.chatMatchView).visibility = View.GONE
        }
    }

    /**
     * 点击语音条播放语音
     */
    override fun onClick(v: View) {
        when (v) {

            // Kotlin's when compares v by equality against the bar looked up at click time.
            findViewById<LinearLayout>(R.id.ll_voice_time) -> {
                // An unplayable message returns before the wake registration, so there is nothing
                // to release.
                if (!checkPlayable())
                    return
                AudioSamplePlayer.getInstance().registerWake()
                // A non-blank local path that exists on disk plays at once; otherwise the callback
                // plays soundCachePath on "YES" and releases the wake on any other answer.
                if (mChatMsgInfo.soundPath.isNotBlank() && FileUtils.isFileExists(mChatMsgInfo.soundPath)) {
                    play(mChatMsgInfo.soundPath)
                } else {
                    try {
                        SoundDownloadManager.INSTANCE.getSound(mChatMsgInfo, object : SoundDownloadManager.CommonFinishBlock {
                            override fun CommonFinishBlock(type: String) {
                                if (type == "YES") {
                                    play(mChatMsgInfo.soundCachePath)
                                } else {
                                    AudioSamplePlayer.getInstance().unRegisterWake(true)
                                }
                            }
                        })
                    } catch (e: IOException) {
                        // A synchronous IOException from getSound also releases the wake, so no
                        // registration is left held.
                        AudioSamplePlayer.getInstance().unRegisterWake(true)
                        e.printStackTrace()
                    }
                }
            }

            else -> super.onClick(v)
        }

    }

    /**
     * The listener sits on the shared singleton, so it belongs to whichever row played last;
     * onStart turns the duration text accent-coloured, and onStop turns it black, clears the
     * listener and releases the wake.
     */
    private fun play(path: String) {
        AudioSamplePlayer.getInstance().play(path, path)
        AudioSamplePlayer.getInstance().setEventListener(object : AudioSamplePlayer.EventListener {
            override fun onStop() {
                findViewById<TextView>(R.id.tv_voice_time).setTextColor(getColor(R.color.black))
                AudioSamplePlayer.getInstance().setEventListener(null)
                AudioSamplePlayer.getInstance().unRegisterWake(true)
            }

            override fun onStart() {
                findViewById<TextView>(R.id.tv_voice_time).setTextColor(getColor(R.color.colorAccent))
            }
        })

    }

    /**
     * 设置内容
     */
    private fun setMsgValue() {
        mChatMsgInfo ?: return
        // 设置消息时间
        setSendTime()
        setStatusIv()
        val time = mChatMsgInfo.soundSeconds
        // Example: 9 seconds gives sqrt 3, minus 1 is 2, so the width is 2 * getVoiceWidthStepPx() + 50 px.
        // Clips of 0 or 1 second come out at 50 px.
        var x = Math.sqrt(time.toDouble())// 开平方，可调节音频长度的伸缩性
        if (x >= 1) {
            x -= 1.0
        }

        // The floor of 50 px below guards against a negative step size, since x is never negative
        // here.
        var length = (x * voiceWidthStepPx).toInt() + 50
        length = if (length < 50) {
            50
        } else length
        mVoiceTimeTv!!.let {
            val vlp = it.layoutParams
            // Width is capped at 120 dp; at three pixels per dp that is 360 px, so a computed 400
            // px bar is drawn at 360 px.
            vlp.width = if (length > ScreenUtil.dip2px(context, 120f)) ScreenUtil.dip2px(context, 120f) else length
            vlp.height = ScreenUtil.dip2px(context, 26f)
            it.layoutParams = vlp
            // Duration is written as whole seconds followed by a double quote, for example 9".
            it.text = "$time\""
            it.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        }

        // The sender avatar is bound only when both the adapter's account and its user are
        // present.
        if (mAdapter.mAccount != null && mAdapter.mAccount!!.user != null) {
            mUserIv.bindUser(mAdapter.mAccount!!.user!!)
        }
    }

    private fun setStatusIv() {
        // Only SendFail shows the tappable retry icon; Sending and every other status hide it.
        if (mMsgStatusIv != null && mChatMsgInfo.status == TIMMessageStatus.SendFail) {
            mMsgStatusIv!!.visibility = View.VISIBLE
        } else {
            mMsgStatusIv?.visibility = View.GONE
        }
    }

}
