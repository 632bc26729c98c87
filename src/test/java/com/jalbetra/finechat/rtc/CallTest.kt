/*
 * Tests one-to-one calls from both sides. The app's user goes online through ChatMQTT and meets
 * the call screen, VideoChatActivity, while the other side is played by Peer: a plain Paho MQTT
 * client logged in with that peer account's LMQ token, which publishes CallReq JSON to the server
 * topic and collects what arrives on its p2p topic. Each test signs in its peers first and its own
 * user last, then calls online() before any call so the app's subscription is in place. Call
 * records are read back as the last IM custom message in the C2C conversation with the peer, and
 * every peer connection is closed in tearDown.
 */
package com.jalbetra.finechat.rtc

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.alivc.rtc.AliRtcAuthInfo
import com.alivc.rtc.AliRtcEngine
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.jalbetra.finechat.App
import com.jalbetra.finechat.Backend
import com.jalbetra.finechat.R
import com.jalbetra.finechat.find.find
import com.jalbetra.finechat.mine.model.Account
import com.jalbetra.finechat.rtc.model.CallReq
import com.jalbetra.finechat.rtc.mqtt.ChatMQTT
import com.jalbetra.finechat.rtc.ui.VideoChatActivity
import com.jalbetra.finechat.rtc.widget.AudioFloatView
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMCustomElem
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMTextElem
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import server.BackendServer
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** Calls (area-find-rtc §1.B, §4R): MQTT signalling through MQTTControl/ChatMQTT and the call screen. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class CallTest {
    /** The other side of a call, played by the test with its own MQTT connection, as its app's MQTTControl makes. */
    internal class Peer(val account: Account) {
        /**
         * The account must carry an LMQ token; without one, constructing the peer throws here.
         */
        private val lmq = account.lmqToken!!
        /**
         * Copy-on-write because the MQTT callback thread appends while the test thread reads and
         * clears the list.
         */
        val got = CopyOnWriteArrayList<JsonObject>()
        /**
         * The client id comes from the token, and in-memory persistence leaves no files behind
         * between tests.
         */
        private val client = MqttClient("tcp://${lmq.host}:1883", lmq.client, MemoryPersistence()).apply {
            connect()
            // Subscribes with QoS 1 and keeps only each message's "data" object; the token is sent
            // to the $SYS/uploadToken topic only after the subscription is made.
            subscribe("${lmq.topic}/p2p/${lmq.client}", 1) { _, m -> got += JsonParser.parseString(String(m.payload)).asJsonObject["data"].asJsonObject }
            publish("\$SYS/uploadToken", """{"token":"${lmq.token}","type":"RW"}""".toByteArray(), 1, false)
        }

        /**
         * type is only filled for a "call" (audio or video); other actions send an empty string.
         */
        fun send(action: String, channelId: String, type: String = "") =
            client.publish(lmq.serverTopic, Gson().toJson(CallReq(account.uid, action, channelId, type)).toByteArray(), 1, false)

        /**
         * Waits for the first message with that action and returns it, or returns null once the
         * wait times out.
         */
        fun received(action: String): JsonObject? =
            if (Backend.waitFor { got.any { it["action"].asString == action } }) got.first { it["action"].asString == action } else null

        /** Joins the call's RTC channel, as its call screen does with the token from call.success / answer. */
        fun join(channelId: String) = AliRtcEngine.getInstance(App.instance()!!)
            .joinChannel(AliRtcAuthInfo().apply { conferenceId = channelId; userId = account.uid }, "")

        fun close() = client.disconnect()
    }

    /**
     * The peers made by the current test, disconnected in tearDown.
     */
    private val peers = mutableListOf<Peer>()

    private fun peer(phone: String, name: String) = Peer(Backend.signIn(phone, name)).also { peers += it }

    /** The signed-in user's app goes online for calls, as App.initTIM does for a stored login. */
    private fun online(me: Account) {
        ChatMQTT.setChatEventCallback(null)   // an earlier test's call screen whose teardown (Backend.startApp) failed
        ChatMQTT.init()
        // Waits until the server log shows the subscription for this user's group client id; LOG
        // is locked because server threads write to it.
        assertTrue(Backend.waitFor { synchronized(BackendServer.LOG) { BackendServer.LOG.any { it.contains("MQTT GID_finechat@@@${me.uid} subscribed") } } })
    }

    private fun state(call: Activity) = call.findViewById<TextView>(R.id.call_state).text.toString()

    /** The last call record (IM custom message) the signed-in user sent [to]. */
    private fun record(to: Peer) = (TIMManager.getInstance().getConversation(TIMConversationType.C2C, to.account.uid)
        .lastMsg?.getElement(0) as? TIMCustomElem)?.let { String(it.data) }

    @After
    fun tearDown() = peers.forEach { it.close() }

    @Test
    fun aCallBetweenTwoUsersIsAnsweredAndHungUp() {
        // Backend.startApp gives the application object whose launch intent opens the home screen.
        val app = Backend.startApp()
        val caller = peer("13800040301", "阿明")
        val me = Backend.signIn("13800040302")
        online(me)
        val home = Backend.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // The channel id is callerUid_calleeUid_unixSeconds, the same shape used by the other
        // tests.
        val channel = "${caller.account.uid}_${me.uid}_${System.currentTimeMillis() / 1000}"
        caller.send("call", channel, "audio")
        // The server acknowledges the invite to the caller with call.success before the app's
        // screen opens.
        assertTrue(caller.received("call.success") != null)
        // The caller is already in the RTC channel, so answering leads straight to the connected
        // state.
        caller.join(channel)
        // the incoming call screen, ringing
        val call = Backend.follow(home)
        assertTrue(Backend.screen(call), call is VideoChatActivity)
        // While ringing, the state line shows the invite text and the caller's name is shown.
        assertTrue(Backend.screen(call), Backend.waitFor { state(call) == "邀请你语音通话" && call.find("阿明") != null })
        call.findViewById<View>(R.id.call_in_answer).performClick()
        // both in the channel: the call is connected and its clock runs
        assertTrue(Backend.screen(call), Backend.waitFor { call.findViewById<View>(R.id.call_audio_calling).visibility == View.VISIBLE })
        // "00:0" means the call clock is running and still under ten seconds.
        assertTrue(Backend.waitFor { call.findViewById<TextView>(R.id.call_time).text.contains("00:0") })
        call.findViewById<View>(R.id.call_audio_calling_cancel).performClick()
        assertTrue(call.isFinishing)
        // Hanging up sends the callee's call.hangup to the caller with the same channel id.
        assertEquals(channel, caller.received("call.hangup")!!["channelId"].asString)
        assertTrue(caller.got.none { it["action"].asString == "call.busy" })   // the invite came over MQTT and IM, and was taken once
    }

    @Test
    fun theCallerHearsTheCalleeRejectAndItsCallRecordIsSent() {
        val app = Backend.startApp()
        val callee = peer("13800040311", "小美")
        val me = Backend.signIn("13800040312")
        online(me)
        // Dialling out: the call screen is started with the callee's user and a call type.
        val call = Backend.launch(Intent(app, VideoChatActivity::class.java).putExtra("user", callee.account.user).putExtra("callType", "video"))
        // The invite reaches the callee as call.in, carrying the call type and the caller as
        // "friend".
        val callIn = callee.received("call.in")!!
        assertEquals("video", callIn["type"].asString)
        assertEquals(me.uid, callIn["friend"].asJsonObject["uid"].asString)
        assertTrue(Backend.screen(call), Backend.waitFor { state(call) == "等待对方接听…" })
        // The reject refers to the channel id from the invite.
        callee.send("reject", callIn["channelId"].asString)
        assertTrue(Backend.screen(call), Backend.waitFor { call.isFinishing })
        // The toast uses a custom view, so its text is read from toast_tv.
        assertEquals("对方拒绝了你的视频通话请求", ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.toast_tv).text)
        // the refused-call record (1003) goes to the callee through IM
        assertTrue(Backend.waitFor { record(callee)?.contains("\"type\":1003") == true })
    }

    @Test
    fun anUnansweredCallEndsAfterFortySeconds() {
        val app = Backend.startApp()
        val callee = peer("13800040331", "阿杰")
        val me = Backend.signIn("13800040332")
        online(me)
        val call = Backend.launch(Intent(app, VideoChatActivity::class.java).putExtra("user", callee.account.user).putExtra("callType", "audio"))
        val channel = callee.received("call.in")!!["channelId"].asString
        assertTrue(Backend.screen(call), Backend.waitFor { state(call) == "等待对方接听…" })
        // Advances the main looper 40 s of fake time; the unanswered call times out, cancels
        // itself and shows a toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40))
        assertTrue(call.isFinishing)
        assertEquals("对方无应答", ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.toast_tv).text)
        // The timeout sends call.cancel for the same channel, and its record is type 1004.
        assertEquals(channel, callee.received("call.cancel")!!["channelId"].asString)
        assertTrue(Backend.waitFor { record(callee)?.contains("\"type\":1004") == true })
    }

    @Test
    fun theCallerSeesItsCancelThePeersBusyAndThePeersHangup() {
        val app = Backend.startApp()
        val callee = peer("13800040341", "阿云")
        val me = Backend.signIn("13800040342")
        online(me)
        fun dial(): Pair<Activity, String> {
            // Clears what earlier dials left, so received() only finds this dial's messages.
            callee.got.clear()
            val call = Backend.launch(Intent(app, VideoChatActivity::class.java).putExtra("user", callee.account.user).putExtra("callType", "audio"))
            val channel = callee.received("call.in")!!["channelId"].asString
            assertTrue(Backend.screen(call), Backend.waitFor { state(call) == "等待对方接听…" })
            return call to channel
        }
        // cancelled while dialing (1002)
        dial().let { (call, channel) ->
            call.findViewById<View>(R.id.call_audio_dialing_cancel).performClick()
            // Cancelling while dialling finishes the screen at once and sends call.cancel with a
            // 1002 record.
            assertTrue(call.isFinishing)
            assertEquals(channel, callee.received("call.cancel")!!["channelId"].asString)
            assertTrue(Backend.waitFor { record(callee)?.contains("\"type\":1002") == true })
        }
        // the callee is busy (1005)
        dial().let { (call, channel) ->
            callee.send("busy", channel)
            // A busy reply ends the call with a toast and a 1005 record.
            assertTrue(Backend.screen(call), Backend.waitFor { call.isFinishing })
            assertEquals("对方忙", ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.toast_tv).text)
            assertTrue(Backend.waitFor { record(callee)?.contains("\"type\":1005") == true })
        }
        // answered, then hung up by the callee (1001)
        dial().let { (call, channel) ->
            callee.join(channel)
            // The callee joins the RTC channel before hanging up, so this path yields the answered
            // record, 1001.
            assertTrue(Backend.screen(call), Backend.waitFor { call.findViewById<View>(R.id.call_audio_calling).visibility == View.VISIBLE })
            callee.send("hangup", channel)
            assertTrue(Backend.screen(call), Backend.waitFor { call.isFinishing })
            assertTrue(Backend.waitFor { record(callee)?.contains("\"type\":1001") == true })
        }
    }

    @Test
    fun theFloatWindowAndTheNotificationBringTheCallScreenBack() {
        val app = Backend.startApp()
        val callee = peer("13800040351", "阿兰")
        val me = Backend.signIn("13800040352")
        online(me)
        // Overlay permission is granted so the float view can be added as a window.
        ShadowSettings.setCanDrawOverlays(true)
        val call = Backend.launch(Intent(app, VideoChatActivity::class.java).putExtra("user", callee.account.user).putExtra("callType", "audio"))
        val channel = callee.received("call.in")!!["channelId"].asString
        callee.join(channel)
        assertTrue(Backend.screen(call), Backend.waitFor { call.findViewById<View>(R.id.call_audio_calling).visibility == View.VISIBLE })
        // The shadow window manager lists the views the call screen adds as windows.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(call.windowManager)
        fun minimise() {
            call.onBackPressed()                       // back only minimises: the task goes behind
            assertTrue(shadowOf(call).isTaskMovedToBack)
            // Backend.toBack puts the call screen in the background state a real task move would
            // leave it in.
            Backend.toBack(call)
        }
        minimise()
        // Minimising adds exactly one float view.
        val float = windows.views.filterIsInstance<AudioFloatView>().single()
        float.performClick()
        // Clicking it starts nothing new: the same call screen instance comes back to the front.
        assertTrue(Backend.follow(call) === call)    // the same call screen, in front again
        minimise()
        // Minimising also posts a notification under NOTIFICATION_ID, whose content intent brings
        // back the same screen.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(VideoChatActivity.NOTIFICATION_ID)
        assertTrue(Backend.launch(shadowOf(notification.contentIntent).savedIntent) === call)
        callee.send("hangup", channel)             // still the call's screen: the peer's hang-up ends it
        assertTrue(Backend.screen(call), Backend.waitFor { call.isFinishing })
    }

    @Test
    fun incomingCallRules() {
        val app = Backend.startApp()
        val friend = peer("13800040321", "老周")
        val third = peer("13800040322", "小吴")
        val me = Backend.signIn("13800040323")
        online(me)
        val home = Backend.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // Seconds, as used in channel ids and invite timestamps.
        val now = System.currentTimeMillis() / 1000
        // an invite read more than a minute after it rang is dropped (the stand-in stamps its own as they go: this one is sent here)
        TIMManager.getInstance().sendMessageFrom("push", me.uid, TIMMessage().apply {
            addElement(TIMTextElem().apply {
                // Both the channel suffix and the timestamp are 120 s old, which is past the
                // one-minute cut-off.
                text = Gson().toJson(mapOf("type" to "rtc.newCall", "extra" to mapOf("action" to "call.in", "type" to "audio",
                    "channelId" to "${friend.account.uid}_${me.uid}_${now - 120}", "timestamp" to now - 120, "friend" to friend.account.user)))
            })
        })
        // Waits up to 1000 ms; no call screen opens for the stale invite.
        assertNull(Backend.screen(home), (Backend.follow(home, 1000) as? VideoChatActivity))
        // a call its caller cancels before its screen opens (300 ms) is dropped
        friend.send("call", "${friend.account.uid}_${me.uid}_${now - 1}", "audio")
        friend.send("cancel", "${friend.account.uid}_${me.uid}_${now - 1}")
        Thread.sleep(500)   // the invite (over MQTT and IM) and the cancel reach the app before its clock runs
        assertNull(Backend.screen(home), (Backend.follow(home, 1000) as? VideoChatActivity))
        // a fresh one opens the call screen
        friend.send("call", "${friend.account.uid}_${me.uid}_$now", "audio")
        // An invite with the current time opens the call screen from home.
        val call = Backend.follow(home)
        assertTrue(Backend.screen(call), call is VideoChatActivity && Backend.waitFor { state(call) == "邀请你语音通话" })
        // busy: another caller gets a busy reply at once
        val other = "${third.account.uid}_${me.uid}_$now"
        // A second caller arrives while the first call is ringing.
        third.send("call", other, "audio")
        // The busy reply refers to the second caller's own channel, not the ringing one.
        assertEquals(other, third.received("call.busy")!!["channelId"].asString)
        // Rejecting the ringing call closes its screen.
        call.findViewById<View>(R.id.call_in_reject).performClick()
        assertTrue(call.isFinishing)
    }
}
