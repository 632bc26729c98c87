/*
 * Shows a full-screen call screen for one audio or video chat and reports the user's taps to a
 * listener. The constructor inflates the layout and then attaches this view as click listener to
 * every button, so the layout must exist before any lookup. startPreview fills in the peer's name
 * and avatar. changeState shows exactly one of the dialing, waiting, incoming, connecting or
 * in-call panels, chosen from videoChatParams.connectState and callType. Local and remote video
 * surfaces go into a big or a small container according to isLocalBig, which exchangeWindow flips
 * when the two are swapped.
 */
package com.jalbetra.finechat.rtc.widget

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.dorritra.framework.image.ImageLoadUtil
import com.dorritra.framework.utils.LogUtils
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.widget.SelectorTextView
import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.rtc.model.VideoChatParams

import org.webrtc.sdk.SophonSurfaceView

class VideoChatView(context: Context, val videoChatParams: VideoChatParams) : FrameLayout(context), View.OnClickListener{

    /**
     * Every tap is forwarded through a safe call, so with no callback set nothing is reported. The
     * mute and hands-free toggles and the window swap still change the screen.
     */
    var videoChatViewCallback : VideoChatViewCallback? = null
    /**
     * Built on first read by the lazy delegate, using this view's context, and the same instance
     * is returned on every later read.
     */
    val localSurfaceView: SophonSurfaceView by lazy {
        SophonSurfaceView(context)
    }

    val remoteSurfaceView : SophonSurfaceView by lazy {
        SophonSurfaceView(context)
    }

    /**
     * True means the local video belongs in the big container and the remote video in the small
     * one. addLocalView and addRemoteView read this flag and exchangeWindow inverts it, so it must
     * match what the containers actually hold.
     */
    @Volatile
    var isLocalBig = true
    /**
     * Kept so that changeToAudio can redraw the blurred background later. It stays empty until
     * startPreview runs.
     */
    var imgUrl: String = ""

    init {
        // Must come before initListeners, whose findViewById lookups need the inflated children to
        // exist.
        inflate(context, R.layout.activity_video_chat, this)
        initListeners()

    }

    fun startPreview(toUser: User) {
        imgUrl = toUser.img.toString()
        // Only the exact text "audio" counts as an audio call. Any other callType leaves the video
        // containers as they are here.
        if (videoChatParams.callType == "audio"){
            //语音通话时隐藏视频小窗口
            val backGround: ImageView = findViewById(R.id.chat_background)
            backGround.visibility = View.VISIBLE
            ImageLoadUtil.loadBlurImage(imgUrl, findViewById(R.id.chat_background))

            val bigContainer: FrameLayout = findViewById(R.id.big_view_container)
            // Both containers are hidden, so any surface added later in an audio call stays
            // invisible.
            bigContainer.visibility = View.GONE

            val smallContainer : FrameLayout = findViewById(R.id.small_view_container)
            smallContainer.visibility = View.GONE
            LogUtils.i("开始预览时隐藏视频小窗口")
        }
        val chatName : TextView = findViewById(R.id.chat_name)
        chatName.text = toUser.remarkOrName

        ImageLoadUtil.loadImageRound(toUser.bigAvatar, findViewById(R.id.chat_avatar), 10);
    }

    /**
     * Shows the text exactly as given; the caller is responsible for formatting the elapsed time.
     */
    fun onTimer(time: String){
        val callTime : TextView = findViewById(R.id.call_time)
        callTime.text = time
    }

    /**
     * With isLocalBig true the local surface fills the big container; with false it goes into the
     * small one. Clearing the container first leaves it with a single child at index 0, which
     * exchangeWindow relies on. The -1, -1 values are MATCH_PARENT for width and height.
     */
    fun addLocalView(sophonSurfaceView: SophonSurfaceView){
        //添加本地视图,默认放大窗口本地视频
        val parent: FrameLayout = if (isLocalBig) {
            findViewById(R.id.big_view_container)
        } else {
            findViewById(R.id.small_view_container)
        }
        // These comparisons only choose which log line to write and do not affect where the view
        // is placed.
        if (parent == findViewById<FrameLayout>(R.id.big_view_container)){
            LogUtils.i("添加本地视图时：大窗口")
        }else if (parent == findViewById<FrameLayout>(R.id.small_view_container)){
            LogUtils.i("添加本地视图时：小窗口")
        }
        parent.removeAllViews()
        parent.addView(sophonSurfaceView,-1,-1)
    }


    /**
     * Always uses the big container and neither reads nor changes isLocalBig. If the flag is
     * false, a later addRemoteView will also target the big container and replace this view.
     */
    fun addLocalBigView(sophonSurfaceView: SophonSurfaceView){
        LogUtils.i("添加本地视图时：大窗口")
        findViewById<FrameLayout>(R.id.big_view_container).removeAllViews()
        findViewById<FrameLayout>(R.id.big_view_container).addView(sophonSurfaceView, -1,-1)
    }
    fun exchangeWindow(){
        // If either container does not yet hold a SophonSurfaceView as its first child, nothing
        // is swapped and the flag is left as it is.
        val bigView = findViewById<FrameLayout>(R.id.big_view_container).getChildAt(0) as? SophonSurfaceView ?: return
        val smallView = findViewById<FrameLayout>(R.id.small_view_container).getChildAt(0) as? SophonSurfaceView ?: return

        // Flipped before the views are moved, so later addLocalView and addRemoteView calls target
        // the new layout. For example, true becomes false, and the next addLocalView then fills
        // the small container.
        isLocalBig = !isLocalBig
        findViewById<FrameLayout>(R.id.big_view_container).removeAllViews()
        findViewById<FrameLayout>(R.id.small_view_container).removeAllViews()
        // The surface moving into the small window gets the on-top and media-overlay flags, and
        // the one moving into the big window loses them. This layers the small window's video
        // above the large one.
        bigView.setZOrderOnTop(true)
        bigView.setZOrderMediaOverlay(true)
        smallView.setZOrderOnTop(false)
        smallView.setZOrderMediaOverlay(false)
        // addView without sizes reuses each child's existing layout params, so the MATCH_PARENT
        // values set when the surface was first added still apply.
        findViewById<FrameLayout>(R.id.big_view_container).addView(smallView)
        findViewById<FrameLayout>(R.id.small_view_container).addView(bigView)
        LogUtils.i("视频小窗口发生切换操作")

    }

    /**
     * Mirror of addLocalView: with isLocalBig true the remote surface goes into the small
     * container, with false into the big one. The container is cleared first so it holds a single
     * child.
     */
    fun addRemoteView(sophonSurfaceView: SophonSurfaceView) {
        val parent: FrameLayout = if (!isLocalBig) {
            findViewById(R.id.big_view_container)
        } else {
            findViewById(R.id.small_view_container)
        }
        if (parent == findViewById<FrameLayout>(R.id.big_view_container)){
            LogUtils.i("添加远程视图时：大窗口")
        }else if (parent == findViewById<FrameLayout>(R.id.small_view_container)){
            LogUtils.i("添加远程视图时：小窗口")
        }
        parent.removeAllViews()
        parent.addView(sophonSurfaceView,-1,-1)
    }


    /**
     * Reloads the blur from the imgUrl saved by startPreview, empties and hides both video
     * containers, then redraws the control panels. removeAllViewsInLayout removes the surfaces
     * without itself requesting a new layout pass.
     */
    fun changeToAudio(){
        val backGround: ImageView = findViewById(R.id.chat_background)
        backGround.visibility = View.VISIBLE
        ImageLoadUtil.loadBlurImage(imgUrl, findViewById(R.id.chat_background))
        findViewById<FrameLayout>(R.id.small_view_container).removeAllViewsInLayout()
        findViewById<FrameLayout>(R.id.big_view_container).removeAllViewsInLayout()
        findViewById<FrameLayout>(R.id.small_view_container).visibility = View.GONE
        findViewById<FrameLayout>(R.id.big_view_container).visibility = View.GONE
        changeState()
    }

    /**
     * States are 0 dialing, 1 waiting for the callee, 4 incoming call, 2 connecting, and any other
     * value in call. All five panels are hidden first so only one is left visible. call_zoom and
     * call_video_dialing_change are not reset by hideAll, so they keep their last value in
     * branches that do not set them.
     */
    fun changeState(){
        hideAll()
        if (videoChatParams.connectState == 0) {
            findViewById<TextView>(R.id.call_state).setText(R.string.call_dialing)
            if (videoChatParams.callType == "audio") {
                findViewById<LinearLayout>(R.id.call_audio_dialing).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.call_zoom).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.call_video_dialing).visibility = View.VISIBLE
                findViewById<TextView>(R.id.call_video_dialing_change).visibility = View.GONE
                findViewById<ImageView>(R.id.call_zoom).visibility = View.GONE

            }
        } else if (videoChatParams.connectState == 1) {
            findViewById<TextView>(R.id.call_state).setText(R.string.call_wait_receive)
            if (videoChatParams.callType == "audio") {
                findViewById<LinearLayout>(R.id.call_audio_dialing).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.call_video_dialing).visibility = View.VISIBLE
                findViewById<TextView>(R.id.call_video_dialing_change).visibility = View.VISIBLE
            }
        } else if (videoChatParams.connectState == 4) {
            findViewById<ConstraintLayout>(R.id.call_in).visibility = View.VISIBLE
            if (videoChatParams.callType == "audio") {
                findViewById<TextView>(R.id.call_state).setText(R.string.call_in_audio)
                findViewById<TextView>(R.id.call_in_change_audio).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.call_state).setText(R.string.call_in_video)
                findViewById<TextView>(R.id.call_in_change_audio).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.call_zoom).visibility = View.GONE
            }
        } else if (videoChatParams.connectState == 2) {
            findViewById<TextView>(R.id.call_state).setText(R.string.call_connecting)
            // The caller keeps its dialing panel while connecting. The callee sees the incoming
            // panel with the answer button shown as selected and made unclickable, so it cannot be
            // tapped again.
            if (videoChatParams.mainCall) {
                if (videoChatParams.callType == "audio") {
                    findViewById<LinearLayout>(R.id.call_audio_dialing).visibility = View.VISIBLE
                } else {
                    findViewById<LinearLayout>(R.id.call_video_dialing).visibility = View.VISIBLE
                }
            } else {
                findViewById<ConstraintLayout>(R.id.call_in).visibility = View.VISIBLE
                findViewById<SelectorTextView>(R.id.call_in_answer).isSelected = true
                findViewById<SelectorTextView>(R.id.call_in_answer).isClickable = false
            }
        } else {
            // Clears the state label and shows the in-call panel, then re-anchors call_time so its
            // bottom sits above that panel's cancel or switch-camera button.
            findViewById<TextView>(R.id.call_state).text = ""
            if (videoChatParams.callType == "audio") {
                findViewById<ImageView>(R.id.call_zoom).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.call_audio_calling).visibility = View.VISIBLE
                (findViewById<TextView>(R.id.call_time)
                    .layoutParams as ConstraintLayout.LayoutParams).bottomToTop =
                    R.id.call_audio_calling_cancel
            } else {
                // Only the small container is made visible here; the big container's visibility is
                // left as it was.
                findViewById<FrameLayout>(R.id.small_view_container)?.visibility =
                    View.VISIBLE
                findViewById<ImageView>(R.id.call_zoom).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.call_video_calling).visibility = View.VISIBLE
                (findViewById<TextView>(R.id.call_time)
                    .layoutParams as ConstraintLayout.LayoutParams).bottomToTop =
                    R.id.call_video_calling_switch_camera
            }
        }
    }

    /**
     * Every button reports to onClick. The small container is registered too, so tapping the small
     * window swaps the two videos.
     */
    private fun initListeners(){
        //等待接听状态布局的点击监听
        findViewById<TextView>(R.id.call_audio_dialing_cancel).setOnClickListener(this)
        //语音通话状态布局的监听
        findViewById<TextView>(R.id.call_audio_calling_cancel).setOnClickListener(this)
        findViewById<SelectorTextView>(R.id.call_audio_calling_mute).setOnClickListener(this)
        findViewById<SelectorTextView>(R.id.call_audio_calling_hands_free).setOnClickListener(this)
        //邀请接收方状态布局的监听
        findViewById<SelectorTextView>(R.id.call_in_answer).setOnClickListener(this)
        findViewById<TextView>(R.id.call_in_reject).setOnClickListener(this)
        findViewById<TextView>(R.id.call_in_change_audio).setOnClickListener(this)
        //等待对方接听，视频通话状态布局的点击监听
        findViewById<TextView>(R.id.call_video_dialing_cancel).setOnClickListener(this)
        findViewById<TextView>(R.id.call_video_dialing_change).setOnClickListener(this)
        //视频通话状态布局的监听
        findViewById<TextView>(R.id.call_video_calling_cancel).setOnClickListener(this)
        findViewById<TextView>(R.id.call_video_calling_change).setOnClickListener(this)
        findViewById<TextView>(R.id.call_video_calling_switch_camera).setOnClickListener(this)
        findViewById<ImageView>(R.id.call_zoom).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.small_view_container).setOnClickListener(this)
    }

    /**
     * Hides only the five state panels; the state label, timer and zoom button are left untouched.
     */
    private fun hideAll(){
        findViewById<LinearLayout>(R.id.call_audio_dialing).visibility = View.GONE
        findViewById<LinearLayout>(R.id.call_audio_calling).visibility = View.GONE
        findViewById<LinearLayout>(R.id.call_video_dialing).visibility = View.GONE
        findViewById<LinearLayout>(R.id.call_video_calling).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.call_in).visibility = View.GONE
    }

    /**
     * Identifies the tapped view by comparing references with findViewById results. The first
     * match wins, and unmatched views are ignored.
     */
    override fun onClick(v: View?) {
        if (v == findViewById<TextView>(R.id.call_audio_dialing_cancel) ||
            v == findViewById<TextView>(R.id.call_video_dialing_cancel)){
            videoChatViewCallback?.onCancel()
        }else if (v == findViewById<TextView>(R.id.call_audio_calling_cancel)||
            v ==findViewById<TextView>(R.id.call_video_calling_cancel)){
            videoChatViewCallback?.onHangup()
        }else if (v == findViewById<SelectorTextView>(R.id.call_audio_calling_mute)){
            // Flips the selection first and then reports the new value. For example, an unselected
            // button becomes selected and onMute(true) is called.
            findViewById<SelectorTextView>(R.id.call_audio_calling_mute).isSelected = !findViewById<SelectorTextView>(R.id.call_audio_calling_mute).isSelected
            videoChatViewCallback?.onMute(findViewById<SelectorTextView>(R.id.call_audio_calling_mute).isSelected)
        }else if (v == findViewById<SelectorTextView>(R.id.call_audio_calling_hands_free)){
            // Same toggle-then-report order as mute, reported through onHandsFree.
            findViewById<SelectorTextView>(R.id.call_audio_calling_hands_free).isSelected = !findViewById<SelectorTextView>(R.id.call_audio_calling_hands_free).isSelected
            videoChatViewCallback?.onHandsFree(findViewById<SelectorTextView>(R.id.call_audio_calling_hands_free).isSelected)
        }else if (v == findViewById<SelectorTextView>(R.id.call_in_answer)){
            videoChatViewCallback?.onAnswer()
        }else if (v == findViewById<TextView>(R.id.call_in_change_audio)){
            videoChatViewCallback?.onCallInChangeAudio()
        }else if (v == findViewById<TextView>(R.id.call_in_reject)){
            videoChatViewCallback?.onReject()
        }else if (v == findViewById<TextView>(R.id.call_video_dialing_change)||
            v == findViewById<TextView>(R.id.call_video_calling_change)){
            // The change button on the dialing panel and the one on the in-call panel both report
            // onCallingChangeAudio. The incoming panel's change button reports onCallInChangeAudio
            // instead.
            videoChatViewCallback?.onCallingChangeAudio()
        }else if (v == findViewById<TextView>(R.id.call_video_calling_switch_camera)){
            videoChatViewCallback?.onSwitchCamera()
        }else if (v == findViewById<ImageView>(R.id.call_zoom)){
            videoChatViewCallback?.onZoom()
        }else if (v == findViewById<FrameLayout>(R.id.small_view_container)){
            // Handled here without notifying the callback.
            exchangeWindow()
        }
    }


    /**
     * Implemented by the owner of this view to act on the user's taps. The mute and hands-free
     * methods receive the button's new selected state.
     */
    interface VideoChatViewCallback{
        fun onAnswer()
        fun onCallInChangeAudio()
        fun onCallingChangeAudio()
        fun onCancel()
        fun onHangup()
        fun onReject()
        fun onMute(isMute : Boolean)
        fun onHandsFree(isHandsFree : Boolean)
        fun onSwitchCamera()
        fun onZoom()
        //修改预览界面
        fun onChangePreview()
    }
}
