/*
 * Drives one-to-one audio and video calls over MQTT. Outgoing requests are CallReq objects
 * serialised to JSON and published through MQTTControl. Incoming messages arrive in onMessage, are
 * unwrapped, and are routed by action in onChatData. Incoming calls and cancellations are handled
 * globally, while hangup, reject, audio change and busy are passed to whichever CallEventCallBack
 * the call screen has registered. Sets of channel ids remember earlier events, so repeats are
 * ignored and a late registrant can be replayed. init must run first: it attaches the listener and
 * sends local time, and the server's syncTimestamp reply fills resDate.
 */
package com.jalbetra.finechat.rtc.mqtt

import android.content.Intent
import android.os.Handler
import com.alivc.rtc.AliRtcAuthInfo
import com.google.gson.JsonObject
import com.dorritra.framework.BaseApplication
import com.dorritra.framework.utils.AppUtils
import com.dorritra.framework.utils.Constant
import com.dorritra.framework.utils.JsonUtil
import com.dorritra.framework.utils.LogUtils
import com.dorritra.framework.utils.ShareParamUtils
import com.dorritra.framework.utils.Utils
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.time.DateDiffer
import com.jalbetra.finechat.main.ui.MainActivity
import com.jalbetra.finechat.message.manager.SoundPoolManager
import com.jalbetra.finechat.rtc.interfaces.CallEventCallBack
import com.jalbetra.finechat.rtc.interfaces.MQTTMessageListener
import com.jalbetra.finechat.rtc.model.CallReq
import com.jalbetra.finechat.rtc.model.CallResp
import com.jalbetra.finechat.rtc.model.DiffDate
import com.jalbetra.finechat.rtc.model.ResDate
import com.jalbetra.finechat.rtc.ui.VideoChatActivity

/**
 * 视频聊基于MQTT实现事件驱动
 *
 * 由于是1v1模式，部分事件通知是全局监听（比如来电、取消），
 * 而另一些事件通知是需要音视频通话界面打开时才需要监听
 * （比如对方挂断电话、音视频切换、对方拒绝、对方忙线等）
 */
object ChatMQTT : MQTTMessageListener {

    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that first
     * initialises this object; the delayed launch and the ring timeout run there.
     */
    private val handler = Handler()

    /**
     * 后台收到来电后作为waiting状态，来电取消、响铃超时或回到前台时清除
     */
    private var waitingCallResp: CallResp? = null

    /**
     * 音视频改变
     */
    private val changeChannelIds by lazy { HashSet<String>() }

    /**
     * 对方取消
     */
    internal val cancelChannelIds by lazy { HashSet<String>() }

    /**
     * 理论上每个channelId只能有一次监听事件发生
     */
    private val completeChannelIds by lazy { HashSet<String>() }

    /**
     * 理论上每个channelId只能有一次监听事件发生
     */
    private val inCallChannelIds by lazy { HashSet<String>() }

    /**
     * 音视频事件回调
     */
    private var callEventCallBack: CallEventCallBack? = null

    /**
     * 时间差对象
     */
    private var resDate: ResDate? = null

    /**
     * mqtt超过这个时间不被接受
     */
    private const val MAX_DELAY_TIME = 60 * 1000

    fun init() {
        MQTTControl.getInstance().init()
        MQTTControl.getInstance().addMessageListener(this)
        // Publishes local time so the server can answer with a syncTimestamp delta for later
        // calls.
        dateDiff()
    }

    fun removeMessageListener() {
        MQTTControl.getInstance().removeMessageListener(this)
    }

    /**
     * 注册监听
     */
    fun setChatEventCallback(callBack: CallEventCallBack?) {
        this.callEventCallBack = callBack
        // 避免打开音视频聊界面前已经在接听中改变视频类型
        if (callEventCallBack != null) {
            // Replays every audio switch received before registration, so a screen opened after
            // the peer switched still learns of it. Ids are only ever added to this set, so each
            // later registration gets the same replay.
            changeChannelIds.forEach { channelId ->
                callEventCallBack?.onChangeAudio(channelId)
            }
        }
    }

    /**
     * 同步时间戳：将本地时间发送给服务器
     */
    fun dateDiff() {
        // Returns without publishing when no user is signed in; the uid also serves as the topic
        // field.
        val topic = FCAccount.mInstance.uid ?: return
        val diffDate = DiffDate("syncTimestamp", System.currentTimeMillis(), topic)
        MQTTControl.getInstance().publish(JsonUtil.with().toJson(diffDate))
    }

    /**
     * 拨打视频聊天
     */
    fun call(friendUid: String, callType: String): String {
        val currentUserId = FCAccount.mInstance.uid
        if (currentUserId == null) {
            // Unlike the other senders, which return silently, placing a call with no signed-in
            // uid throws.
            throw NullPointerException()
        }
        // Falls back to 0 until a syncTimestamp reply has arrived.
        val now = resDate?.timeDelta ?: 0L
        // The id joins uid, friendUid and DateDiffer.getCurTime() in whole seconds; for example,
        // "a", "b" and 5000 ms give "a_b_5".
        val channelId = getChannelId(currentUserId, friendUid, now)
        LogUtils.i("mqtt call ,channelId:$channelId")
        val req = CallReq(currentUserId, "call", channelId, callType)
        MQTTControl.getInstance().publish(JsonUtil.with().toJson(req))
        return channelId
    }

    /**
     * 拒绝视频聊天
     */
    fun rejectCall(channelId: String) {
        val currentUserId = FCAccount.mInstance.uid
        currentUserId ?: return
        val req = CallReq(currentUserId, "reject", channelId)
        MQTTControl.getInstance().publish(JsonUtil.with().toJson(req))
    }

    /**
     * 取消视频聊天
     */
    fun cancelCall(channelId: String) {
        // Blank ids are dropped before the uid check, so no cancel is published for them.
        if (channelId.isBlank()) {
            return
        }
        val currentUserId = FCAccount.mInstance.uid
        currentUserId ?: return
        val req = CallReq(currentUserId, "cancel", channelId)
        MQTTControl.getInstance().publish(JsonUtil.with().toJson(req))
    }

    /**
     * 挂断视频聊天
     */
    fun hangupCall(channelId: String) {
        val currentUserId = FCAccount.mInstance.uid
        currentUserId ?: return
        val req = CallReq(currentUserId, "hangup", channelId)
        MQTTControl.getInstance().publish(JsonUtil.with().toJson(req))
    }

    /**
     * 切换为语音通话
     */
    fun changeAudio(channelId: String) {
        val currentUserId = FCAccount.mInstance.uid
        currentUserId ?: return
        val req = CallReq(currentUserId, "change", channelId, "audio")
        MQTTControl.getInstance().publish(JsonUtil.with().toJson(req))
    }

    /**
     * 通知对方忙线
     */
    fun busyCall(channelId: String) {
        val currentUserId = FCAccount.mInstance.uid
        currentUserId ?: return
        val req = CallReq(currentUserId, "busy", channelId)
        MQTTControl.getInstance().publish(JsonUtil.with().toJson(req))
    }

    override fun onMessage(msg: String, topic: String) {
        LogUtils.i("On ChatMQTT Message", msg)
        val jsonObject = JsonUtil.with().fromJson(msg)
        // Only replies with code 0 and a data member reach onChatData; a null parse result or any
        // other code is dropped.
        if (jsonObject?.has("code") != true) {
            return
        }
        if (jsonObject.get("code").asInt != 0) {
            return
        }
        if (!jsonObject.has("data")) {
            return
        }
        val data = jsonObject["data"]
        // Gson's asJsonObject throws if data is not a JSON object.
        onChatData(data.asJsonObject)
    }

    /**
     * 音视频事件处理：
     * 1、全局事件处理
     * 2、音视频界面处理
     */
    fun onChatData(data: JsonObject) {
        if (!data.has("action")) {
            return
        }
        val resp = JsonUtil.with().fromJson(data, CallResp::class.java)
        when (resp.action) {
            "call.success" -> {
                // On the calling side, the RTC credentials and the peer's topic are delivered once
                // the server accepts the call.
                val auth = getAliAuthInfo(resp)
                callEventCallBack?.onToken(auth)
                callEventCallBack?.onExtra(resp.friendTopic)
            }
            "call.in" -> {
                // Each channel id is handled at most once, so a repeated call.in is ignored even
                // if the first was answered busy.
                if (inCallChannelIds.contains(resp.channelId)) {
                    return
                }
                inCallChannelIds.add(resp.channelId)
                // A registered callback means a call screen is open, and a waiting call means the
                // app is already ringing in the background; in either case the new caller is told
                // the line is busy.
                if (callEventCallBack != null || waitingCallResp != null) {
                    busyCall(resp.channelId)
                    return
                }
                //超过1分钟不再处理
                if (System.currentTimeMillis() - resp.timestamp * 1000L > MAX_DELAY_TIME) {
                    // The timestamp is in seconds. For example, 100 becomes 100000 ms; at a local
                    // time of 170000 ms the gap is 70000 ms, which exceeds MAX_DELAY_TIME, so the
                    // call is dropped.
                    return
                }
                //如果app在前台，延迟300毫秒启动视频聊，如果期间来电被取消了，则不再启动视频聊
                //如果app在后台，响铃并记录等待中的来电
                if (!AppUtils.isAppForeground()) {
                    // Only one waiting call is held, because a second one is answered busy above.
                    waitingCallResp = resp
                    callRing()
                } else {
                    handler.postDelayed({
                        // A call.cancel that arrives within the 300 ms window adds the id here and
                        // suppresses the launch.
                        if (cancelChannelIds.contains(resp.channelId)) {
                            return@postDelayed
                        }
                        val auth = getAliAuthInfo(resp)
                        LogUtils.i("launchVideoChatActivity")
                        launchVideoChatActivity(resp, auth)
                    }, 300)
                }
            }
            "call.cancel" -> {
                // Stops ringing only if the cancelled call is the one waiting in the background.
                if (resp.channelId == waitingCallResp?.channelId) {
                    waitingCallResp = null
                    SoundPoolManager.stopCallSound()
                }
                // Recorded even when no screen is open, so the delayed launch and onAppForeground
                // can see it later.
                cancelChannelIds.add(resp.channelId)
                callEventCallBack?.onCancel(resp.channelId)
            }
            "call.hangup" -> {
                // Hangup and reject share one set, so only the first ending event for a channel
                // reaches the callback.
                if (completeChannelIds.contains(resp.channelId)) {
                    return
                }
                completeChannelIds.add(resp.channelId)
                callEventCallBack?.onHangup(resp.channelId)
            }
            "call.reject" -> {
                if (completeChannelIds.contains(resp.channelId)) {
                    return
                }
                completeChannelIds.add(resp.channelId)
                callEventCallBack?.onReject(resp.channelId)
            }
            "call.change" -> {
                // Kept so that setChatEventCallback can replay it to a screen registered later.
                changeChannelIds.add(resp.channelId)
                callEventCallBack?.onChangeAudio(resp.channelId)
            }
            "call.busy" -> {
                callEventCallBack?.onBusy(resp.channelId)
            }
            "syncTimestamp" -> {
                resDate = JsonUtil.with().fromJson(data, ResDate::class.java)
                // Saved only when resDate holds a delta.
                resDate?.let {
                    ShareParamUtils.putLong(Constant.DIFF_TIME, it.timeDelta)
                }
            }
        }
    }

    /**
     * app在后台时收到来电响铃
     * 40s后停止响铃并清除等待中的来电
     */
    private fun callRing() {
        SoundPoolManager.playCallSound()
        // Cancels any earlier timeout, so each new ring gets a fresh 40 s window.
        handler.removeCallbacks(ringTimeout)
        handler.postDelayed(ringTimeout, 40 * 1000)
    }

    /**
     * Ends a background ring that was never answered, so onAppForeground then finds no waiting
     * call.
     */
    private val ringTimeout = Runnable {
        SoundPoolManager.stopCallSound()
        waitingCallResp = null
    }

    /**
     * 通知视频聊天界面开启音视频通话的操作
     */
    internal fun launchVideoChatActivity(callResp: CallResp, aliRtcAuthInfo: AliRtcAuthInfo) {
        // If MainActivity is alive, the call screen opens directly; otherwise MainActivity is
        // started with the same extras.
        val intent: Intent = if (Utils.isActivityInstanceExist(MainActivity::class.java)) {
            Intent(BaseApplication.mApplication, VideoChatActivity::class.java)
        } else {
            Intent(BaseApplication.mApplication, MainActivity::class.java)
        }
        // Required because the activity is started from the application context rather than from
        // an activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("notification_action_key", "ac_video_chat")
        intent.putExtra("user", callResp.friend)
        // The credentials travel as JSON text and must be parsed back by the receiving screen.
        intent.putExtra("auth", JsonUtil.with().toJson(aliRtcAuthInfo))
        intent.putExtra("callType", callResp.type)
        intent.putExtra("friendTopic", callResp.friendTopic)
        BaseApplication.mApplication.startActivity(intent)
    }

    /**
     * 音视频认证信息
     */
    internal fun getAliAuthInfo(callResp: CallResp) = AliRtcAuthInfo().apply {
        appid = callResp.auth.appid
        // The single gslb value is wrapped in a one-element array.
        setGslb(arrayOf(callResp.auth.gslb))
        nonce = callResp.auth.nonce
        timestamp = callResp.auth.timestamp
        token = callResp.auth.token
        userId = callResp.auth.userid
        // The channel id becomes the RTC conference id, which places both sides in the same room.
        conferenceId = callResp.channelId
    }

    /**
     * 音视频通话id
     */
    private fun getChannelId(uid: String, friendUid: String, diffDate: Long): String =
        "${uid}_${friendUid}_${DateDiffer.getCurTime() / 1000}"

    /**
     * 进入应用后需要关闭收到来电的等待态并进入对应的音视频界面
     */
    fun onAppForeground() {
        // Ringing stops on every return to the foreground, even when no call is waiting.
        SoundPoolManager.stopCallSound()
        waitingCallResp?.let {
            // Cleared before the checks, so the waiting call is consumed once whether it is
            // launched or dropped.
            waitingCallResp = null
            //超过1分钟不再处理
            if (System.currentTimeMillis() - it.timestamp * 1000L > MAX_DELAY_TIME) {
                return
            }
            // Guards against a cancel that arrived while the app was in the background.
            if (cancelChannelIds.contains(it.channelId)) {
                return
            }
            val auth = getAliAuthInfo(it)
            LogUtils.i("launchVideoChatActivity")
            launchVideoChatActivity(it, auth)
        }
    }

}
