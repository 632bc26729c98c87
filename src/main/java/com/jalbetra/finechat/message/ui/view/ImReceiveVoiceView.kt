/*
 * Renders a received voice message as a left-aligned chat card and plays its audio when tapped.
 * init inflates the layout and wires clicks, and setCardContent must then supply the message,
 * which setMsgValue binds to the send time, the failure icon, a duration-scaled bubble and the
 * avatar. A tap on the duration area registers a wake on the shared AudioSamplePlayer singleton.
 * It then plays the local file, or first downloads it through SoundDownloadManager. Each path that
 * does not play releases the wake, and the player's onStop callback releases it after playback.
 */
package com.jalbetra.finechat.message.ui.view

import android.annotation.SuppressLint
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
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.core.graphics.drawable.DrawableCompat
import com.dorritra.framework.extension.getColor
import com.dorritra.framework.utils.FileUtils
import com.dorritra.framework.utils.ScreenUtil
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.widget.user.UserAvatarView
import com.jalbetra.finechat.message.adapter.ChatMsgListAdapter
import com.jalbetra.finechat.message.manager.SoundDownloadManager
import com.jalbetra.finechat.message.model.IMMessage
import com.jalbetra.finechat.publish.audio.AudioSamplePlayer
import com.tencent.imsdk.TIMMessageStatus
import java.io.IOException

/**
 * Description: 私信-接受语音消息卡片view
 */
class ImReceiveVoiceView : AbsImVoiceView, View.OnClickListener {

    companion object {
        /**
         * Received voice cards offer only the single "del" long-press action, which getPopActions
         * hands back unchanged.
         */
        val sPopActions: Array<String> = arrayOf("del")
    }

    override fun getCommentType(): ImMsgCommentView.Type {
        return ImMsgCommentView.Type.LEFT
    }

    override fun getPopActions(): Array<String> {
        return sPopActions
    }

    /** 消息发送状态图标  */
    private var mMsgStatusIv: ImageView? = null

    /** 语音播放状态图标  */
    private var mVoiceStatusIv: ImageView? = null


    /**
     * init calls Context.getColor, which exists only from API 23, so every constructor carries the
     * same requirement.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    constructor(context: Context, adapter: ChatMsgListAdapter) : super(context, adapter)
    @RequiresApi(Build.VERSION_CODES.M)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    @RequiresApi(Build.VERSION_CODES.M)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    @RequiresApi(Build.VERSION_CODES.M)
    override fun init() {
        super.init()
        // The layout is inflated with this view as parent, so the findViewById calls below search
        // this card's own children.
        LayoutInflater.from(mContext).inflate(R.layout.list_item_im_chat_voice_left, this)

        mMsgStatusIv = findViewById(R.id.iv_msg_status)

        mSendTimeTv = findViewById(R.id.tv_sendtime)
        mVoiceTimeTv = findViewById<TextView>(R.id.tv_voice_time)
        mVoiceStatusIv = findViewById(R.id.iv_voice_send)
        mLLVoiceItem = findViewById<LinearLayout>(R.id.ll_voice_item)
       // The voice icon's drawable is expected to be an AnimationDrawable, since the cast fails
       // for any other type, and a missing drawable skips the black tint.
       var draw =  mVoiceStatusIv?.drawable
        if (null!=draw){
            DrawableCompat.setTint(draw as AnimationDrawable, context.getColor(R.color.black))
        }

        initCommentView()

        mUserIv = findViewById(R.id.iv_user_head)

        // 设置点击事件
        findViewById<LinearLayout>(R.id.ll_voice_time).setOnClickListener(this)
       // Clicks on the card outside the duration area fall through to super.onClick.
       setOnClickListener(this)
        setAvatarOnClickListener()
    }


    override fun setCardContent(chatMsgInfo: IMMessage?, position: Int, viewGroup: ViewGroup) {
        super.setCardContent(chatMsgInfo, position, viewGroup)

        // A null message returns after the superclass has run, keeping the previous position and
        // message.
        if (chatMsgInfo == null) {
            return
        }

        mPosition = position
        mChatMsgInfo = chatMsgInfo
        setMsgValue()
    }


    override fun onClick(v: View) {
        // Identity comparison against the duration container decides whether this tap means play.
        if (v === findViewById<LinearLayout>(R.id.ll_voice_time)) {
            if (!checkPlayable()) {
                return;
            }
            // The wake is registered before either path so that later unRegisterWake calls always
            // have something to release.
            AudioSamplePlayer.getInstance().registerWake();
            // A non-blank, existing soundPath plays directly, and otherwise the clip is fetched
            // and played from soundCachePath.
            if (mChatMsgInfo.soundPath.isNotBlank() && FileUtils.isFileExists(mChatMsgInfo.soundPath)) {
                play(mChatMsgInfo.soundPath)
            } else {
                try {
                    SoundDownloadManager.INSTANCE.getSound(mChatMsgInfo, object : SoundDownloadManager.CommonFinishBlock {
                        override fun CommonFinishBlock(type: String) {
                            // Only the exact string "YES" counts as success, and any other result
                            // releases the wake without playing.
                            if ("YES" == type) {
                                play(mChatMsgInfo.soundCachePath);
                            } else {
                                AudioSamplePlayer.getInstance().unRegisterWake(true);
                            }
                        }
                    })
                } catch (e: IOException) {
                    // A failed download request is logged and the wake released, so nothing plays.
                    e.printStackTrace();
                    AudioSamplePlayer.getInstance().unRegisterWake(true);
                }
            }
        } else {
            super.onClick(v);
        }
    }

    /**
     * The singleton holds one listener, so each play replaces it, and only the most recently
     * tapped card recolours its text.
     */
    private fun play(path: String) {
        AudioSamplePlayer.getInstance().play(path, path);
        AudioSamplePlayer.getInstance().setEventListener(object : AudioSamplePlayer.EventListener {
            override fun onStop() {
                findViewById<TextView>(R.id.tv_voice_time).setTextColor(this@ImReceiveVoiceView.getColor(R.color.black))
                // Clearing the listener on stop keeps later player events from touching this card.
                AudioSamplePlayer.getInstance().setEventListener(null);
                AudioSamplePlayer.getInstance().unRegisterWake(true);
            }

            override fun onStart() {
                findViewById<TextView>(R.id.tv_voice_time).setTextColor(this@ImReceiveVoiceView.getColor(R.color.colorAccent))
            }
        })
    }

    @SuppressLint("SetTextI18n")
    private fun setMsgValue() {
        if (mChatMsgInfo == null) {
            return
        }

        setSendTime()
        setStatusIv()

        var soundSeconds = mChatMsgInfo.soundSeconds

        val sqrt = Math.sqrt(soundSeconds.toDouble())

        // Width grows with the square root of the duration so long clips do not stretch the bubble
        // linearly. For 9 seconds, sqrt is 3, giving (3 - 1) * voiceWidthStepPx + 60 px. For 0 seconds, sqrt
        // is 0, so the width stays at 60 px.
        var width = ((if (sqrt >= 1) sqrt - 1.0 else sqrt) * voiceWidthStepPx).toInt() + 60
        // Floor of 60 raw pixels, which is not converted from dp like the cap below.
        if (width < 60) {
            width = 60
        }
        var layoutParams = mVoiceTimeTv!!.layoutParams
        // Caps the width at 120 dp converted to pixels, so at density 3 a computed 400 px becomes
        // 360.
        layoutParams.width = if (width > ScreenUtil.dip2px(context, 120f)) ScreenUtil.dip2px(context, 120f) else width
        layoutParams.height = ScreenUtil.dip2px(context, 26f);

        mVoiceTimeTv!!.layoutParams = layoutParams
        // Shows the duration in seconds followed by a double quote, for example 9".
        mVoiceTimeTv!!.text = soundSeconds.toString() + "\"";
        mVoiceTimeTv!!.gravity = Gravity.END or Gravity.CENTER_VERTICAL

        // When the adapter has no toUser the avatar is not rebound and keeps whatever it showed
        // before.
        if (mAdapter.toUser!=null){
            mUserIv.bindUser(mAdapter.toUser!!)
        }
    }

    private fun setStatusIv() {
        // Only SendFail makes the icon visible, every other status hides it, and a missing icon
        // view is ignored.
        if (mMsgStatusIv != null && mChatMsgInfo.status == TIMMessageStatus.SendFail) {
            mMsgStatusIv!!.visibility = View.VISIBLE
        } else if (mMsgStatusIv != null) {
            mMsgStatusIv!!.visibility = View.GONE
        }
    }
}
