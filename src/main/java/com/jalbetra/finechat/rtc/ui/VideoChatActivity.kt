/*
 * Runs a one-to-one audio or video call screen. It reads the peer user, call type and optional
 * auth JSON from the launch intent and checks permissions. It then either places a call through
 * ChatMQTT (no auth, so this side is the caller) or waits to answer with the supplied auth (the
 * callee). RTC engine events, ChatMQTT signalling callbacks and VideoChatView buttons all drive
 * one shared value, mParams.connectState, which the Handler-posted timeouts read to decide whether
 * to give up. When the screen leaves the foreground it shows a floating overlay and an ongoing
 * notification; onResume removes them, and onDestroy releases the engine, the signalling callback
 * and every pending runnable. Call outcomes become IM call messages, which are queued in
 * waitCallMsgs while IM is not connected.
 */
package com.jalbetra.finechat.rtc.ui

import android.app.Activity
import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.app.NotificationCompat
import androidx.lifecycle.ViewModelProviders
import com.alivc.rtc.AliRtcAuthInfo
import com.alivc.rtc.AliRtcEngine
import com.alivc.rtc.AliRtcEngineEventListener
import com.alivc.rtc.AliRtcEngineNotify
import com.blankj.utilcode.util.RomUtils
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.jeremyliao.liveeventbus.LiveEventBus
import com.ralrafen.ui.BaseActivity
import com.dorritra.framework.BaseApplication
import com.dorritra.framework.extension.getDimensionPixelSize
import com.dorritra.framework.extension.notificationManager
import com.dorritra.framework.player.nice.TxVideoPlayerController
import com.dorritra.framework.utils.AppUtils
import com.dorritra.framework.utils.DateUtils
import com.dorritra.framework.utils.JsonUtil
import com.dorritra.framework.utils.LogUtils
import com.dorritra.framework.utils.PermissionUtils
import com.dorritra.framework.utils.ScreenUtil
import com.dorritra.framework.utils.Utils
import com.dorritra.framework.view.CusToast
import com.jalbetra.finechat.App
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.audio.AudioService
import com.jalbetra.finechat.base.audio.AudioServiceHelper
import com.jalbetra.finechat.base.util.LogUploadHelper
import com.jalbetra.finechat.home.view.MusicFloatView
import com.jalbetra.finechat.message.TIMControl
import com.jalbetra.finechat.message.interfaces.SendMessageCallBack
import com.jalbetra.finechat.message.model.IMConversation
import com.jalbetra.finechat.message.model.IMMessage
import com.jalbetra.finechat.message.model.ImCall
import com.jalbetra.finechat.message.model.ImCallMsgType
import com.jalbetra.finechat.message.vm.ChatVM
import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.rtc.FloatWindowPermissionHelper
import com.jalbetra.finechat.rtc.VideoChatPermissionHelper
import com.jalbetra.finechat.rtc.model.VideoChatParams
import com.jalbetra.finechat.rtc.model.WaitCallMsg
import com.jalbetra.finechat.rtc.interfaces.CallEventCallBack
import com.jalbetra.finechat.rtc.mqtt.ChatMQTT
import com.jalbetra.finechat.rtc.widget.AudioFloatView
import com.jalbetra.finechat.rtc.widget.VideoChatView
import com.jalbetra.finechat.rtc.widget.VideoFloatView
import com.zchu.rxcache.stategy.CacheStrategy
import java.util.Date
import org.webrtc.alirtcInterface.ALI_RTC_INTERFACE
import org.webrtc.alirtcInterface.AliParticipantInfo
import org.webrtc.alirtcInterface.AliStatusInfo
import org.webrtc.alirtcInterface.AliSubscriberInfo

/**
 *  音视频通话(单聊)
 */

@Suppress("DEPRECATED_JAVA_ANNOTATION")
class VideoChatActivity : BaseActivity(), CallEventCallBack, View.OnClickListener, PermissionUtils.SimpleCallback {
    companion object {
        /**
         * Extra keys read in sendIntent: EXTRA_USER holds a User, EXTRA_AUTH a JSON string parsed
         * into AliRtcAuthInfo, and EXTRA_CALL_TYPE a string that the code compares against "audio"
         * and "video".
         */
        const val EXTRA_USER = "user"
        const val EXTRA_AUTH = "auth"
        const val EXTRA_CALL_TYPE = "callType"
        const val EXTRA_FRIEND_TOPIC = "friendTopic"

        /**
         * Delays in milliseconds. CREATE_ROOM_TIMEOUT (5 * 1000 = 5000) is how long the caller
         * waits for onToken. WAIT_CONNECT_POINT (40 * 1000 = 40000) is the delay for both the
         * no-answer and the auto-hangup runnables.
         */
        const val CREATE_ROOM_TIMEOUT: Long = 5 * 1000
        const val WAIT_CONNECT_POINT:  Long = 40 * 1000
        const val CONNECT_POINT:  Long = 40 * 1000

        /**
         * Set to true in onCreate and back to false in onDestroy; as a companion field it is
         * shared by every instance and readable from outside the activity.
         */
        var isCalling = false

        /**
         * Id under which onPause posts the ongoing-call notification; onResume, onCancel and
         * onDestroy cancel the same id.
         */
        val NOTIFICATION_ID: Int = VideoChatActivity::class.hashCode()

        // 银河SDK结果状态：监听心跳超时
        const val SOPHON_RESULT_SIGNAL_HEARTBEAT_TIMEOUT = 16908812
        //  信令服务器轮询失败
        const val SOPHON_SERVER_ERROR_POLLING = 33620229

        /**
         * IM 未连接时暂存的通话消息，连接后再发送
         */
        val waitCallMsgs = ArrayList<WaitCallMsg>()


        /**
         * Builds a fresh intent for this activity. It copies flags and extras from the given
         * intent, or stays empty when that intent is null, as it is when onClick reopens the call
         * from an overlay. If the app is in the foreground and the top item is an Activity, the
         * intent is started from it and the method returns. Otherwise it falls back to
         * App.instance()'s topActivity, and nothing starts if that is null.
         */
        fun start(intent: Intent?) {
            val videoCallIntent = Intent(App.instance(), VideoChatActivity::class.java)
            if (null != intent) {
                videoCallIntent.flags = intent.flags
                videoCallIntent.putExtras(intent)
            }

            if (AppUtils.isAppForeground()) {
                Utils.getTopActivityOrApp()?.let {
                    if (it is Activity) {
                        it.startActivity(videoCallIntent)
                        return
                    }
                }
            }
            App.instance()?.topActivity()?.startActivity(videoCallIntent)
        }

        /**
         * Drains the queue in insertion order. Each message is handed to its conversation's
         * sendMessage and removed at once, whatever the send result turns out to be; a message
         * whose conversation is null is simply dropped. Both callbacks post EVENT_SEND_MSG_EVENT,
         * so listeners are told after a success or a failure.
         */
        fun checkAndSendCallMsg() {
            val it = waitCallMsgs.iterator()
            while (it.hasNext()) {
                val msg = it.next()
                msg.imConversation?.sendMessage(msg.msg, object : SendMessageCallBack {
                    override fun onSuccess(yesOrNo: Boolean, code: Int?) {
                        LiveEventBus.get<Any>("EVENT_SEND_MSG_EVENT").post("EVENT_SEND_MSG_EVENT")
                    }
                    override fun onError(yesOrNo: Boolean, code: Int?) {
                        LogUtils.e("视频聊天 TIM 消息发送失败", code)
                        LiveEventBus.get<Any>("EVENT_SEND_MSG_EVENT").post("EVENT_SEND_MSG_EVENT")
                    }
                })
                // Removing through the iterator is what allows deletion while looping without a
                // ConcurrentModificationException.
                it.remove()
            }
        }
    }

    /**
     * Peer from EXTRA_USER; null if it is missing or not a User. With a null peer no conversation
     * is looked up and the caller branch of initRtcEngine does nothing.
     */
    val mToUser: User? by lazy {
        intent?.extras?.get(EXTRA_USER) as? User
    }
    /**
     * Empty until ChatMQTT.call returns a channel (caller) or onToken copies the conference id.
     * Every signalling callback ignores events whose channelId differs from this value.
     */
    var mChannelId = ""
    /**
     * Starts as VideoChatParams(0, false, "audio"), and sendIntent overwrites callType from the
     * intent. The same object is handed to VideoChatView. connectState values set in this class: 0
     * after dialling, 1 once the caller joins the channel, 4 while an incoming call is unanswered,
     * 2 after answering, 3 when a remote track becomes available, and 5 after a hangup.
     */
    internal val mParams: VideoChatParams by lazy {
        VideoChatParams(0, false, "audio")
    }
    /**
     * Overlay shown while an audio call is in the background. It is created once and reused, so
     * after the first addView it keeps its own layoutParams.
     */
    internal val floatAudioView: AudioFloatView by lazy {
        AudioFloatView(this)
    }
    /**
     * Overlay that renders the remote camera while a connected video call is in the background; it
     * is reused in the same way as floatAudioView.
     */
    private val floatVideoView: VideoFloatView by lazy {
        VideoFloatView(this)
    }
    internal var videoChatView: VideoChatView? = null
    /**
     * Created in onCreate before sendIntent runs. Every timeout and timer runnable is posted here
     * and removed again in onDestroy.
     */
    internal var handler: Handler? = null
    private val  callTYpe : String? by lazy {
        intent?.extras?.get(EXTRA_CALL_TYPE) as? String
    }
    /**
     * JSON auth from EXTRA_AUTH; when it is present, initRtcEngine takes the callee branch.
     */
    private val authStr : String? by lazy {
        intent?.extras?.get(EXTRA_AUTH) as? String
    }
    /**
     * Obtained once in initRtcEngine, then set back to null after leaveChannel and destroy in
     * onDestroy.
     */
    internal var mAliRtcEngine: AliRtcEngine? = null
    // 入会鉴权信息
    internal var mAuth: AliRtcAuthInfo? = null
    /**
     * TIM 会话
     */

    private var conversation: IMConversation? = null
    internal lateinit var chatVM: ChatVM
    /**
     * Zero until a remote track becomes available; while it is zero, createImCall reports a
     * duration of 0.
     */
    internal var startTime = 0L
    private var friendTopic: String? = null
    /**
     * mAliVideoCanvas binds the local camera and is reused by setLocalView. cameraCanvas is
     * replaced every time the remote stream is rebound, either to the full view or to the overlay.
     */
    private var mAliVideoCanvas: AliRtcEngine.AliVideoCanvas? = null
    private var cameraCanvas: AliRtcEngine.AliVideoCanvas? = null
    /**
     * Time of the last disconnect toast, used to limit that toast to one per 10 seconds; 0 means
     * no toast has been shown yet.
     */
    private var networkStateLastTipTime: Long = 0


    /**
     * Order matters here. videoChatView, chatVM and handler must all exist before sendIntent,
     * because sendIntent may call chatVM and start the engine, which posts view updates through
     * handler.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).fullScreen(true).hideBar(BarHide.FLAG_HIDE_BAR).init()

        isCalling = true
        // 设置视频播放器不可播放
        TxVideoPlayerController.setPlayable(false, getString(R.string.tip_calling))

        videoChatView = VideoChatView(this, mParams)
        // setShowWhenLocked exists from API 27; older versions use the window flag instead. Either
        // way the call screen can appear over the lock screen.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
        } else {
            window?.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
            window?.setFormat(PixelFormat.TRANSLUCENT)
        }
        setContentView(videoChatView)
        videoChatView?.videoChatViewCallback = chatViewCallback
        chatVM = ViewModelProviders.of(this).get(ChatVM::class.java)
        handler = Handler()

        sendIntent()
        // Background music is paused only when the music service is running.
        if (AudioServiceHelper.getMusicService() != null) {
            //歌曲暂停
             AudioService.startCommand(this, "CMD_PAUSE")
        }
    }

    /**
     * Reads the launch intent: friend topic, call type, the peer's conversation and user data, and
     * the auth JSON. If the permission check (passed a flag that is true for video calls) already
     * succeeds, it starts the engine and preview. Otherwise it requests permissions, and
     * onRequestPermissionsResult continues from there.
     */
    private fun sendIntent() {
        val intent = intent
        friendTopic = intent?.getStringExtra(EXTRA_FRIEND_TOPIC)
        callTYpe?.let { mParams.callType = it }
        mToUser?.let { user ->
            user.uid?.let {uid ->
                conversation = TIMControl.mConversationMgr.queryConversationWith(uid)
                chatVM.getUserReverse(uid, CacheStrategy.firstRemote())
            }
        }
        authStr?.let {
            mAuth = JsonUtil.with().fromJson(it, AliRtcAuthInfo::class.java)
        }

        if (VideoChatPermissionHelper.checkPermissionsResult("video" == mParams.callType)) {
            initRtcEngine()
            startPreview()
        } else {
            VideoChatPermissionHelper.requestPermission(
                    this,
                    "video" == mParams.callType
            )
        }

    }

    /**
     * Builds an ongoing notification that cannot auto-cancel; tapping it opens this activity with
     * ACTION_VIEW. Request code 0 with FLAG_UPDATE_CURRENT means repeated builds reuse one
     * PendingIntent instead of creating new ones.
     */
    private fun buildNotification(): Notification {
        val notificationIntent = Intent(this, VideoChatActivity::class.java)
        notificationIntent.action = Intent.ACTION_VIEW
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        return NotificationCompat.Builder(this, "音频")
                .setSmallIcon(R.mipmap.logo)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setContentText("正在音视频通话中")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setAutoCancel(false)
                .build()
    }

    /**
     * Gets the engine only once and attaches both listeners, then registers this activity for
     * ChatMQTT events before branching. Without auth, this side dials: ChatMQTT.call returns the
     * channel id, state becomes 0, and createRoomTimeout is armed for 5000 ms. With auth, this
     * side is the callee: state 4 is set and onToken is called directly. The success report runs
     * in both branches.
     */
    private fun initRtcEngine() {
        if (mAliRtcEngine == null) {
            mAliRtcEngine = AliRtcEngine.getInstance(BaseApplication.mApplication)
            // 设置事件回调监听
            mAliRtcEngine?.setRtcEngineEventListener(mEventListener)
            mAliRtcEngine?.setRtcEngineNotify(mEngineNotify)
        }

        ChatMQTT.setChatEventCallback(this)

        if (mAuth == null) {
            //未加入
            mToUser?.let { user ->
                val uid = user.uid!!
                // The peer uid is required here; the !! above throws if it is null.
                mChannelId = ChatMQTT.call(uid, mParams.callType)
                mParams.connectState = 0
                mParams.mainCall = true
                handler?.post {
                    videoChatView?.changeState()
                }

                // 5秒内拿不到channelid，拨号失败
                handler?.postDelayed(createRoomTimeout,
                        CREATE_ROOM_TIMEOUT
                )
            }
        } else {
            mParams.connectState = 4
            mParams.mainCall = false
            // mainCall must already be false here, because onToken joins the channel only for the
            // caller.
            onToken(mAuth!!)
        }
        reportLog("创建房间成功", 0,"call_create")
    }

    /**
     * Returns at once if the engine was never created. Video calls bind the local camera full
     * screen and start preview; audio calls put the engine in audio-only mode. It then arms
     * connectTimePointRunnable. The 40000 ms delay counts from when the posted block runs, not
     * from this call.
     */
    private fun startPreview() {
        if (mAliRtcEngine == null) {
            return
        }
        try {
            setInitLocalView()
            if (mParams.callType == "audio") {
                mAliRtcEngine?.setAudioOnlyMode(true)
            }
            if (mParams.callType == "video") {
                mAliRtcEngine?.startPreview()
            }
            mToUser?.let{
                videoChatView?.startPreview(it)
            }
            handler?.post {
                reportLog("等待对方加入", 0, "call_answer_wait")
                handler?.postDelayed(connectTimePointRunnable, WAIT_CONNECT_POINT)

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each second it shows the time elapsed since startTime in the call view and the audio
     * overlay; for example, 75500 ms elapsed gives callTimeS = 75. It reschedules itself until
     * onDestroy removes it.
     */
    internal val timerRunnable: Runnable = object : Runnable {
        override fun run() {
            val callTimeS = ((System.currentTimeMillis() - startTime) / 1000).toInt()
            val time = DateUtils.generateShortTime(callTimeS)
            videoChatView?.onTimer(time)
            floatAudioView.onTimer(time)
            handler?.postDelayed(this, 1000)
        }
    }

    /**
     * Fires 5000 ms after dialling. A state that is still 0 means onToken never arrived, so the
     * dial fails and the screen closes.
     */
    private val createRoomTimeout: Runnable = object : Runnable {
        override fun run() {
            if (mParams.connectState == 0) {
                createToast("拨号失败")
                finish()
                reportLog("创建房间超时", 1, "call_create")
            }
        }
    }

    /**
     * Acts only while the caller waits in state 1, and only shows a toast; the call itself
     * continues.
     */
    private val connectTimeoutRunnable: Runnable = object : Runnable {
        override fun run() {
            if (mParams.connectState == 1) {
                createToast("对方手机可能不在身边，建议稍后再次尝试")

            }
        }
    }
    /**
     * If the state is still 1 after 40000 ms, no one answered. The caller records OUTTIME and
     * cancels the channel, and the screen then finishes.
     */
    private val connectTimePointRunnable: Runnable = object : Runnable {
        override fun run() {
            if (mParams.connectState == 1) {
                createToast("对方无应答")
                if (mParams.mainCall) {
                    sendCallMsg(createImCall(ImCallMsgType.OUTTIME))
                    ChatMQTT.cancelCall(mChannelId)
                }
                finish()
            }
        }

    }
    /**
     * Posted by onToken for both roles, but it acts only in state 4. Answering moves the state to
     * 2, so it then does nothing; a callee who ignores the call is hung up automatically after
     * 40000 ms.
     */
    private val callTImeOutMediumRunnable: Runnable = object : Runnable {
        override fun run() {
            if (mParams.connectState == 4) {
                createToast("已自动挂断")
                finish()
            }
        }

    }

    /**
     * Switches only this side: callType becomes audio, the speakerphone is turned off, audio-only
     * mode is set and the view is updated. Telling the peer is done separately through
     * ChatMQTT.changeAudio by the view callbacks; onChangeAudio calls this when the peer switched
     * first.
     */
    internal fun changeToAudio() {
        mParams.callType = "audio"
        mAliRtcEngine?.enableSpeakerphone(false)
        mAliRtcEngine?.setAudioOnlyMode(true)
        videoChatView?.changeToAudio()
    }

    /**
     * 缩小
     */
    internal fun dismiss() {
        if (FloatWindowPermissionHelper.hasPermission(this)) {
            moveTaskToBack(true)
            overridePendingTransition(-1, R.anim.fade_out)
        } else {
            FloatWindowPermissionHelper.showPermissionDialog(this, "你的手机没有授权come获取浮窗权限，视频通话最小化不能正常使用")
        }
    }

    /**
     * The first call builds the params and the click listener; later calls reuse the layoutParams
     * the view kept from its previous add. addView throws if the view is still attached, and the
     * catch only logs that.
     */
    private fun showFloatAudioView() {
        var params: WindowManager.LayoutParams
        if (floatAudioView.layoutParams == null) {
            params = createFloatLayoutParams()
            floatAudioView.setOnClickListener(this)
        } else {
            params = floatAudioView.layoutParams as WindowManager.LayoutParams
        }

        try {
            windowManager.addView(floatAudioView, params)
        } catch (e: Exception) {
            LogUtils.e(e)
        }

    }

    /**
     * Same pattern as the audio overlay, sized to a third of the screen; a 1080x2340 screen gives
     * 360x780 px. The remote camera track is then rebound to the overlay, which is why onResume
     * must bind it back to the full view.
     */
    private fun showFloatVideoView() {
        var params: WindowManager.LayoutParams
        if (floatVideoView.layoutParams == null) {
            params = createFloatLayoutParams()
            params.width = ScreenUtil.getScreenWidth(this) / 3
            params.height = ScreenUtil.getScreenHeight(this) / 3
            floatVideoView.setOnClickListener(this)
        } else {
            params = floatVideoView.layoutParams as WindowManager.LayoutParams
        }
        try {
            windowManager.addView(floatVideoView, params)
        } catch (e: Exception) {
            LogUtils.e(e)
        }
        cameraCanvas = AliRtcEngine.AliVideoCanvas()
        cameraCanvas?.view = floatVideoView
        cameraCanvas?.renderMode = AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeAuto
        if (mAliRtcEngine != null) {
            mAliRtcEngine?.setRemoteViewConfig(cameraCanvas, mToUser?.uid!!, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera)
        }
    }

    /**
     * Places the overlay at the top left, pushed down by the title bar height. API 26 and later
     * require TYPE_APPLICATION_OVERLAY for app overlays, and FLAG_NOT_FOCUSABLE keeps key focus
     * with whatever window lies beneath.
     */
    private fun createFloatLayoutParams(): WindowManager.LayoutParams {
        val params = WindowManager.LayoutParams()
        params.gravity = Gravity.TOP or Gravity.LEFT
        params.x = 0
        params.y = window.decorView.top + getDimensionPixelSize(R.dimen.title_bar_height)
        params.width = WindowManager.LayoutParams.WRAP_CONTENT
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        params.format = PixelFormat.RGBA_8888
        if (Build.VERSION.SDK_INT >= 26) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE
        }
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        return params
    }

    /**
     * Duration is whole seconds since the remote track arrived, or 0 if it never did; startTime
     * 90500 ms ago gives 90. The media flag is 0 for audio and 1 for any other call type.
     */
    internal fun createImCall(callMsgType: Int): ImCall {
        val time = if (startTime == 0L) {
            0
        } else {
            ((System.currentTimeMillis() - startTime) / 1000).toInt()
        }

        return ImCall(mChannelId, if (mParams.callType != "audio") 1 else 0, time, callMsgType)
    }

    /**
     * Attaches offline push info for mToUser, so the peer must be non-null. The message is sent at
     * once if IM is connected; otherwise it is queued for checkAndSendCallMsg.
     */
    internal fun sendCallMsg(imCall: ImCall) {
        val msg = IMMessage.createCallMsg(imCall)
        conversation?.msgSetOfflinePushInfo(msg, mToUser!!)

        if (TIMControl.isConnect) {
            conversation?.sendMessage(msg, object : SendMessageCallBack {
                override fun onSuccess(yesOrNo: Boolean, code: Int?) {
                    LiveEventBus.get<Any>("EVENT_SEND_MSG_EVENT").post("EVENT_SEND_MSG_EVENT")

                }
                override fun onError(yesOrNo: Boolean, code: Int?) {
                    LogUtils.e("视频聊天 TIM 消息发送失败", code)
                    LiveEventBus.get<Any>("EVENT_SEND_MSG_EVENT").post("EVENT_SEND_MSG_EVENT")

                }
            })
        } else {
            waitCallMsgs.add(WaitCallMsg(conversation, msg))
        }
    }

    /**
     * Set after super.finish. The onPause that follows a finish then skips the overlay and the
     * notification.
     */
    private var isFinished = false
    override fun finish() {
        super.finish()
        isFinished = true
    }

    /**
     * While the call screen is visible the music overlay is hidden; onStop shows it again, and
     * both announce the change on EVENT_MUSIC_FLOAT_SHOW.
     */
    override fun onStart() {
        super.onStart()
        MusicFloatView.hide()
        LiveEventBus.get<Any>("EVENT_MUSIC_FLOAT_SHOW").post(false)
    }

    override fun onStop() {
        super.onStop()
        MusicFloatView.show()
        LiveEventBus.get<Any>("EVENT_MUSIC_FLOAT_SHOW").post(true)
    }

    /**
     * True between onPause and onResume. onChangeAudio reads it to know the screen is in the
     * background and an audio overlay is needed.
     */
    private var showDialog = false
    /**
     * Clears the notification and any overlay. For video, if the overlay had been attached while
     * connected (state 3), the remote stream is rebound to the full view, because
     * showFloatVideoView moved it to the overlay.
     */
    override fun onResume() {
        super.onResume()
        showDialog = false
        notificationManager().cancel(NOTIFICATION_ID)
        if (mParams.callType == "audio") {
            if (floatAudioView.parent != null) {
                windowManager.removeView(floatAudioView)
            }
            if (floatVideoView.parent != null) {
                windowManager.removeView(floatVideoView)
            }
        } else if (mParams.callType == "video") {
            if (floatVideoView.parent != null) {
                windowManager.removeView(floatVideoView)
                if (mParams.connectState == 3) {
                    // 需要重新添加远程视频
                    updateDisplay(mToUser?.uid!!, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera,
                            AliRtcEngine.AliRtcAudioTrack.AliRtcAudioTrackMic)
                }
            }
        }
    }

    /**
     * Unless the screen is finishing, it shows the audio overlay for audio calls, or the video
     * overlay only once the call is connected, and posts the ongoing notification.
     */
    override fun onPause() {
        super.onPause()
        showDialog = true
        if (isFinished) {
            return
        }
        runOnUiThread {
            if (mParams.callType == "audio" ) {
                showFloatAudioView()
            } else if (mParams.connectState == 3) {
                showFloatVideoView()
            }
        }
        notificationManager().notify(NOTIFICATION_ID,buildNotification())
    }

    /**
     * Turns the speakerphone back on before leaving the channel and destroying the engine. It then
     * unregisters the signalling callback and removes all five runnables; this also stops
     * timerRunnable from rescheduling itself.
     */
    override fun onDestroy() {
        super.onDestroy()
        isCalling = false
        // 设置视频播放器可播放
        TxVideoPlayerController.setPlayable(true, "")
        notificationManager().cancel(NOTIFICATION_ID)
        if (mParams.callType == "audio") {
            if (floatAudioView.parent != null) {
                windowManager.removeView(floatAudioView)
            }
        } else {
            if (floatVideoView.parent != null) {
                windowManager.removeView(floatVideoView)
            }
        }
        mAliRtcEngine?.let {
            it.enableSpeakerphone(true)
            it.leaveChannel()
            it.destroy()
            mAliRtcEngine = null
        }
        ChatMQTT.setChatEventCallback(null)
        handler?.let {
            it.removeCallbacks(timerRunnable)
            it.removeCallbacks(createRoomTimeout)
            it.removeCallbacks(connectTimeoutRunnable)
            it.removeCallbacks(connectTimePointRunnable)
            it.removeCallbacks(callTImeOutMediumRunnable)
        }
    }

    /**
     * A tap on either overlay brings the call screen back through start(null).
     */
    override fun onClick(v: View?) {
        if (v == floatAudioView || v == floatVideoView) {
            start(null)
        }
    }

    /**
     * Called by ChatMQTT for the caller, or directly by initRtcEngine for the callee. It cancels
     * the 5000 ms dial timeout and arms the 40000 ms auto-hangup. If the engine exists, the caller
     * joins now and moves to state 1, the callee stays in 4 until onAnswer, and mChannelId becomes
     * the conference id that later signalling is matched against.
     */
    override fun onToken(aliRtcAuthInfo: AliRtcAuthInfo) {
        mAuth = aliRtcAuthInfo
        // 5秒内拿不到channelid，拨号失败，取消超时定时器
        handler?.removeCallbacks(createRoomTimeout)
        // 40秒后仍未接听则自动挂断
        handler?.postDelayed(callTImeOutMediumRunnable,
                WAIT_CONNECT_POINT
        )
        mAliRtcEngine?.let { engine ->
            // 使用从服务器获取的信息加入频道
            if (mParams.mainCall) {
                mParams.connectState = 1
                engine.joinChannel(mAuth, "")
            } else {
                mParams.connectState = 4
            }
            mChannelId = aliRtcAuthInfo.mConferenceId
            videoChatView?.changeState()
        }
    }

    /**
     * The peer cancelled. Events for other channels are ignored. Overlays are removed here only
     * for audio calls; for video, onDestroy removes the video overlay.
     */
    override fun onCancel(channelId: String) {
        LogUtils.i("触发挂断回调")
        if (channelId != mChannelId) {
            return
        }
        showDialog = false
        notificationManager().cancel(NOTIFICATION_ID)
        if (mParams.callType == "audio" ) {
            if (floatAudioView.parent != null) {
                windowManager.removeView(floatAudioView)
            }
            if (floatVideoView.parent != null) {
                windowManager.removeView(floatVideoView)
            }
        }
        finish()
    }

    /**
     * The toast wording depends on the call type. Only the caller records a REFUSE message.
     */
    override fun onReject(channelId: String) {
        if (channelId != mChannelId) {
            return
        }
        createToast(("对方拒绝了你的" + if ("audio" == mParams.callType) "语音" else "视频") + "通话请求")
        if (mParams.mainCall) {
            sendCallMsg(createImCall(ImCallMsgType.REFUSE))
        }
        finish()
    }

    /**
     * State 5 is set before finishing so that onRemoteUserOffLineNotify shows no failure toast and
     * sends no second message. Only the caller records SUCCESS, with the duration so far.
     */
    override fun onHangup(channelId: String) {
        LogUtils.i( "对方已挂断，通话结束")
        if (channelId != mChannelId) {
            return
        }
        if (floatVideoView.parent != null) {
            windowManager.removeView(floatVideoView)
        }
        if (floatAudioView.parent != null) {
            windowManager.removeView(floatAudioView)
        }
        mParams.connectState = 5
        if (mParams.mainCall) {
            sendCallMsg(createImCall(ImCallMsgType.SUCCESS))
        }
        finish()
    }

    /**
     * The peer switched to audio. If the screen is in the background and not finishing, an audio
     * overlay replaces the video overlay.
     */
    override fun onChangeAudio(channelId: String) {
        LogUtils.i( "触发音频切换回调")
        if (channelId != mChannelId) {
            return
        }
        changeToAudio()
        if (mParams.callType == "audio") {
            if (showDialog && !isFinished && !AppUtils.isDestroy(this)) {
                showFloatAudioView()
            }
            if (floatVideoView.parent != null && !isFinished) {
                windowManager.removeView(floatVideoView)
            }
        }
    }

    /**
     * Only the caller records a BUSYLINE message; both sides finish.
     */
    override fun onBusy(channelId: String) {
        if (channelId != mChannelId) {
            return
        }
        createToast("对方忙")
        if (mParams.mainCall) {
            sendCallMsg(createImCall(ImCallMsgType.BUSYLINE))
        }
        finish()
    }

    override fun onExtra(friendTopic: String) {
        this.friendTopic = friendTopic
    }

    override fun onHeartBeat(friendUid: String) {}

    /**
     * Back minimises the call through dismiss instead of ending it.
     */
    override fun onBackPressed() {
        dismiss()
    }

    /**
     * Checks permissions again instead of reading grantResults. On refusal, a callee with auth
     * rejects the call by its conferenceId, and the screen finishes.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (VideoChatPermissionHelper.checkPermissionsResult("video" == mParams.callType)) {
            initRtcEngine()
            startPreview()
        } else {
            mAuth?.let {
                ChatMQTT.rejectCall(it.conferenceId)
            }
            finish()
        }
    }

    override fun onGranted() {

    }

    override fun onDenied() {

    }


     /**
      * Binds both the local and the remote surface. The binding order depends on isLocalBig, and
      * the two ROMs checked through RomUtils use the opposite order: with isLocalBig true, other
      * devices bind local then remote, while those two bind remote then local.
      */
     fun updateDisplay(uid: String, vt: AliRtcEngine.AliRtcVideoTrack, at: AliRtcEngine.AliRtcAudioTrack) {
        videoChatView?.let {
            if (RomUtils.isVivo() || RomUtils.isOppo()) {
                if (!it.isLocalBig) {
                    setLocalView()
                    setRemoteView(uid, vt)
                } else {
                    setRemoteView(uid, vt)
                    setLocalView()
                }
            } else {
                if (it.isLocalBig) {
                    setLocalView()
                    setRemoteView(uid, vt)
                } else {
                    setRemoteView(uid, vt)
                    setLocalView()
                }
            }

        }

    }

    /**
     * Uses a fresh canvas each time. removeAllViews clears every child of the surface's old
     * parent, not only this surface; the surface is then added back through addRemoteView and
     * handed to the engine for uid's track.
     */
    private fun setRemoteView(uid: String, vt: AliRtcEngine.AliRtcVideoTrack) {
        if (videoChatView == null) {
            return
        }
        cameraCanvas = AliRtcEngine.AliVideoCanvas()
        val remoteSurfaceView = videoChatView!!.remoteSurfaceView
        remoteSurfaceView.holder.setFormat(PixelFormat.TRANSLUCENT)
        if (remoteSurfaceView.parent != null) {
            (remoteSurfaceView.parent as ViewGroup).removeAllViews()
        }
        videoChatView?.addRemoteView(remoteSurfaceView)
        cameraCanvas?.view = remoteSurfaceView
        cameraCanvas?.renderMode = AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeAuto
        if (mAliRtcEngine != null) {
            mAliRtcEngine?.setRemoteViewConfig(cameraCanvas, uid, vt)
        }

    }

    /**
     * Audio calls return early so that no local surface is created. Unlike setInitLocalView, this
     * reuses the existing canvas and places the surface through addLocalView.
     */
    private fun setLocalView() {
        if (videoChatView == null) {
            return
        }
        // 确保语音通话的过程中不会创建surfaceview
        if (mParams.callType == "audio") {
            return
        }
        if (mAliVideoCanvas == null) {
            mAliVideoCanvas = AliRtcEngine.AliVideoCanvas()
        }
        val localSurfaceView = videoChatView!!.localSurfaceView
        localSurfaceView.holder.setFormat(PixelFormat.TRANSLUCENT)
        if (localSurfaceView.parent != null) {
            (localSurfaceView.parent as ViewGroup).removeAllViews()
        }
        videoChatView!!.addLocalView(localSurfaceView)
        mAliVideoCanvas!!.view = localSurfaceView
        mAliVideoCanvas!!.renderMode = AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeAuto
        if (mAliRtcEngine != null) {
            mAliRtcEngine?.setLocalViewConfig(mAliVideoCanvas, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera)
        }
    }

    /**
     * Before connecting, the local camera fills the screen through addLocalBigView. isLocalBig is
     * set to false here, and updateDisplay later reads it to choose the binding order.
     */
    private fun setInitLocalView() {
        if (videoChatView == null) {
            return
        }
        // 语音通话不创建本地画面
        if (mParams.callType == "audio") {
            return
        }
        videoChatView!!.isLocalBig = false
        mAliVideoCanvas = AliRtcEngine.AliVideoCanvas()
        val localSurfaceView = videoChatView!!.localSurfaceView
        localSurfaceView.holder.setFormat(PixelFormat.TRANSLUCENT)
        if (localSurfaceView.parent != null) {
            (localSurfaceView.parent as ViewGroup).removeAllViews()
        }
        videoChatView?.addLocalBigView(localSurfaceView)
        mAliVideoCanvas?.view = localSurfaceView
        mAliVideoCanvas?.renderMode = AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeAuto
        mAliRtcEngine?.setLocalViewConfig(mAliVideoCanvas, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera)
    }

    /**
     * Most engine events are only logged. Errors go to processOccurError, the join result is
     * reported through reportLog, and a downlink disconnect triggers a rate-limited toast.
     */
    private val mEventListener: AliRtcEngineEventListener = object : AliRtcEngineEventListener() {

        override fun onConnectionRecovery() {
            LogUtils.i( "连接恢复")
        }

        override fun onOccurWarning(i: Int) {
            LogUtils.i( "出现警告返回的参数: $i")
        }

        override fun onPerformanceLow() {
        }

        override fun onPermormanceRecovery() {
        }

        override fun onConnectionLost() {
            LogUtils.i( "连接丢失")
        }

        override fun onTryToReconnect() {
            LogUtils.i( "尝试重新连接")
        }

        override fun onUpdateRoleNotify(oldRole: ALI_RTC_INTERFACE.AliRTCSDK_Client_Role?, newRole: ALI_RTC_INTERFACE.AliRTCSDK_Client_Role?) {

        }

        override fun onOccurError(error: Int) {
            LogUtils.i( "出现错误回调参数: 错误码:$error")
            processOccurError(error)
        }

        override fun onSubscribeResult(s: String?, i: Int, aliRtcVideoTrack: AliRtcEngine.AliRtcVideoTrack?, aliRtcAudioTrack: AliRtcEngine.AliRtcAudioTrack?) {
            LogUtils.i("视频通话订阅成功: userId$s -- 结果码$i -- 视频的track:$aliRtcVideoTrack -- 音频的track$aliRtcAudioTrack")
        }

        override fun onPublishResult(i: Int, s: String?) {
        }

        override fun onUnpublishResult(i: Int) {
        }

        override fun onUnsubscribeResult(i: Int, s: String?) {
        }

        override fun onJoinChannelResult(i: Int) {
            LogUtils.i( "对方加入房间,返回的参数:$i")
            reportLog("加入房间返回的参数$i", 0,"call_enter")

        }

        override fun onLeaveChannelResult(i: Int) {

        }

        override fun onNetworkQualityChanged(userId: String?, downQuality: AliRtcEngine.AliRtcNetworkQuality?, upQuality: AliRtcEngine.AliRtcNetworkQuality?) {
            LogUtils.i( "网络状态发生改变回调参数: $downQuality")
            when(downQuality) {
                AliRtcEngine.AliRtcNetworkQuality.Network_Disconnected ->  {
                    // Example: a disconnect at t=0 shows a toast at 1000 ms. Another at t=4000 is
                    // skipped because 4000 < 10000, and one at t=12000 shows again.
                    if (networkStateLastTipTime != 0L && (System.currentTimeMillis() - networkStateLastTipTime) < 1000 * 10) {
                        return
                    }
                    networkStateLastTipTime = System.currentTimeMillis()
                    handler?.postDelayed({ CusToast.txt(R.string.call_network_disconnect) }, 1000)
                }
                AliRtcEngine.AliRtcNetworkQuality.Network_Bad -> {

                }
                else -> {

                }

            }
        }


    }

    /**
     * Engine notifications: a remote user going offline ends the call, and a remote track becoming
     * available marks the call as connected.
     */
    private val mEngineNotify: AliRtcEngineNotify = object : AliRtcEngineNotify {

        override fun onBye(code: Int) {
            LogUtils.i( "被服务器踢出或者频道关闭时回调返回的参数:$code")
        }

        override fun onRemoteUserUnPublish(engine: AliRtcEngine?, userId: String?) {
            LogUtils.i("远端用户停止发布通知: userid:$userId")
        }

        override fun onFirstFramereceived(callId: String?, streamLabel: String?, trackLabel: String?, time: Int) {
            LogUtils.i("首帧的接收回调: callId:$callId -- stream_label:$streamLabel -- track_label:$trackLabel -- 时间:$time")
        }

        override fun onFirstPacketReceived(callId: String?, streamLabel: String?, trackLabel: String?, time: Int) {
        }

        override fun onFirstPacketSent(callId: String?, streamLabel: String?, trackLabel: String?, time: Int) {
            LogUtils.i("首包的发送回调: callId:$callId -- stream_label:$streamLabel -- track_label:$trackLabel -- 时间:$time")
        }

        override fun onParticipantSubscribeNotify(p0: Array<out AliSubscriberInfo>?, p1: Int) {
            LogUtils.i("onParticipantSubscribeNotify")
        }

        override fun onSubscribeChangedNotify(p0: String?, p1: AliRtcEngine.AliRtcAudioTrack?, p2: AliRtcEngine.AliRtcVideoTrack?) {
            LogUtils.i("onSubscribeChangedNotify")
        }

        override fun onParticipantStatusNotify(p0: Array<out AliStatusInfo>?, p1: Int) {
        }

        override fun onAliRtcStats(p0: ALI_RTC_INTERFACE.AliRtcStats?) {
        }

        override fun onParticipantUnsubscribeNotify(p0: Array<out AliParticipantInfo>?, p1: Int) {
            LogUtils.i("onParticipantUnsubscribeNotify")
        }

        override fun onRemoteUserOnLineNotify(userId: String?) {
            LogUtils.i("远端用户上线通知返回的参数: userId:$userId")
            reportLog("远端用户上线通知返回的参数: userId:$userId", 0, "call_enter")
        }

        // Any remote user leaving while the state is not 5 is treated as a failed connection: a
        // toast is shown, the caller records SUCCESS with the duration so far, and the screen
        // finishes.
        override fun onRemoteUserOffLineNotify(userId: String?) {
            LogUtils.i("远端用户下线通知返回的参数: userId:$userId")
            // 已挂断时不再提示连接失败
            if (mParams.connectState != 5) {
                createToast(getString(R.string.call_connect_failed))
                if (mParams.mainCall) {
                    sendCallMsg(createImCall(ImCallMsgType.SUCCESS))
                }
                finish()
            }
        }

        // startTime and state 3 are set right away, so createImCall counts duration from here. The
        // UI work is posted to handler: update the view, start the one-second timer, bind the
        // surfaces, and turn on the speaker for video. uid and both tracks must be non-null.
        override fun onRemoteTrackAvailableNotify(s: String?, aliRtcAudioTrack: AliRtcEngine.AliRtcAudioTrack?, aliRtcVideoTrack: AliRtcEngine.AliRtcVideoTrack?) {
            startTime = System.currentTimeMillis()
            mParams.connectState = 3

            handler?.post {
                videoChatView?.changeState()
                handler?.post(timerRunnable)
                updateDisplay(s!!, aliRtcVideoTrack!!, aliRtcAudioTrack!!)
                if (mParams.callType == "video") {
                    mAliRtcEngine?.enableSpeakerphone(true)
                }

            }


        }

    }

    /**
     * Handles the call view's buttons; most of them pair a local change with a ChatMQTT signal to
     * the peer.
     */
    private val chatViewCallback : VideoChatView.VideoChatViewCallback = object : VideoChatView.VideoChatViewCallback {

            override fun onCallingChangeAudio() {
                changeToAudio()
                ChatMQTT.changeAudio(mChannelId)
            }

            // Acts only while an incoming call is still ringing (state 4): it answers by joining
            // with the stored auth, moves to state 2, then switches both sides to audio.
            override fun onCallInChangeAudio() {
                if (mParams.connectState != 4) {
                    return
                }
                mAliRtcEngine?.joinChannel(mAuth, "")
                mParams.connectState = 2
                changeToAudio()
                ChatMQTT.changeAudio(mChannelId)
            }

            // Acts only in state 4: it joins with the stored auth and moves to 2, so
            // callTImeOutMediumRunnable no longer acts. State 3 follows when a remote track
            // arrives.
            override fun onAnswer() {
                if (mParams.connectState != 4) {
                    return
                }
                mAliRtcEngine?.joinChannel(mAuth, "")
                mParams.connectState = 2
                handler?.post { videoChatView?.changeState() }
            }

            override fun onHandsFree(isHandsFree: Boolean) {
                mAliRtcEngine?.enableSpeakerphone(isHandsFree)
            }

            // The caller cancels while dialling. A CANCEL message is recorded without checking
            // mainCall.
            override fun onCancel() {
                ChatMQTT.cancelCall(mChannelId)
                sendCallMsg(createImCall(ImCallMsgType.CANCEL))
                finish()
            }

            // The engine must exist here; the !! throws otherwise.
            override fun onMute(isMute: Boolean) {
                mAliRtcEngine!!.muteLocalMic(isMute)
            }

            // State 5 is set before finishing, so a later remote-offline notification is ignored.
            // Only the caller records SUCCESS.
            override fun onHangup() {
                ChatMQTT.hangupCall(mChannelId)
                mParams.connectState = 5
                if (mParams.mainCall) {
                    sendCallMsg(createImCall(ImCallMsgType.SUCCESS))
                }
                finish()
            }

            // The callee declines; this path sends no IM message.
            override fun onReject() {
                ChatMQTT.rejectCall(mChannelId)
                finish()
            }

            override fun onSwitchCamera() {
                mAliRtcEngine?.switchCamera()
            }

            override fun onZoom() {
                dismiss()
            }

            // Rebinds both surfaces through updateDisplay, always using the peer's camera and mic
            // tracks.
            override fun onChangePreview() {
                // 切换本地与远程画面
                updateDisplay(mToUser?.uid!!, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera,
                        AliRtcEngine.AliRtcAudioTrack.AliRtcAudioTrackMic)

            }
    }

    /**
     * Only these two codes end the call; every other error code is just logged by onOccurError.
     */
    private fun processOccurError(error: Int) {
        when (error) {
            SOPHON_RESULT_SIGNAL_HEARTBEAT_TIMEOUT -> noSessionExit(error)
            SOPHON_SERVER_ERROR_POLLING -> noSessionExit(error)
        }
    }

    /**
     * Ends the call the same way as onRemoteUserOffLineNotify: a failure toast, SUCCESS with the
     * duration for the caller, then finish.
     */
    private fun noSessionExit(error: Int) {
        val des = getString(R.string.call_connect_failed)
        createToast(des)
        if (mParams.mainCall) {
            sendCallMsg(createImCall(ImCallMsgType.SUCCESS))
        }
        finish()
    }

    /**
     * The upload id is the tag, then the account uid, then the current milliseconds. For example,
     * tag call_create, uid 42 and time 123 give "call_create42123".
     */
    internal fun reportLog(error: String, code: Int, busil: String) {
        val data = Date()
        val time = data.time
        LogUploadHelper.instance.report(busil, busil + FCAccount.mInstance.uid + time, code, error)
    }

    /**
     * Posts to the UI thread, so timeouts and engine callbacks can call it from any thread.
     */
    internal fun createToast(message: String) {
        runOnUiThread {
            CusToast.view(this, R.layout.toast_style, R.id.toast_tv, message)
        }
    }

}
