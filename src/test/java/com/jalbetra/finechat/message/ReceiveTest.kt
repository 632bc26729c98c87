package com.jalbetra.finechat.message

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.jalbetra.finechat.Backend
import com.jalbetra.finechat.R
import com.jalbetra.finechat.main.ui.MainActivity
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.message.remote.BlacklistService
import com.jalbetra.finechat.message.ui.ChatDetailActivity
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessageOfflinePushSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

/** Messages arriving from other users and from the server's "notify" and "push" senders (J2). */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ReceiveTest {
    @Test
    fun inTheBackgroundAMessageNotifiesAndTheNotificationOpensTheChat() {
        val app = Backend.startApp()
        val peer = Im.signIn("13800012001", "小李")
        val me = Im.signIn("13800012002", "小王")
        // the app ran, then went to the background (home)
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().pause().stop()
        // as the peer's app sends it (IMConversation.msgSetOfflinePushInfo for an older client)
        Im.send(peer, me, Im.text("晚上一起吃饭").apply {
            offlinePushSettings = TIMMessageOfflinePushSettings().apply {
                ext = "TIM:${peer.uid}".toByteArray(); descr = "收到 小李 的一条新消息"; isEnabled = true
            }
        })
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertTrue(Backend.waitFor { manager.allNotifications.isNotEmpty() })
        val note = manager.allNotifications.last()
        assertEquals("收到 小李 的一条新消息", shadowOf(note).contentText)
        val chat = Backend.launch(shadowOf(note.contentIntent).savedIntent)
        assertEquals(ChatDetailActivity::class.java, chat.javaClass)
        assertTrue(Backend.screen(chat), Backend.waitFor { Backend.screen(chat).contains("晚上一起吃饭") })
        assertEquals(0L, TIMManager.getInstance().getConversation(TIMConversationType.C2C, peer.uid).unreadMessageNum)
    }

    @Test
    fun aNoticeOfMutingStopsSendingUntilLifted() {
        val app = Backend.startApp()
        val peer = Im.signIn("13800012011", "小李")
        val me = Im.signIn("13800012012", "小王")
        val notify = TIMManager.getInstance().getConversation(TIMConversationType.C2C, "notify")
        TIMManager.getInstance().sendMessageFrom("notify", me.uid, Im.text("你已被禁言24小时"))
        val chat = Im.chat(app, peer)
        chat.findViewById<EditText>(R.id.et_msg_input).setText("还能说话吗")
        chat.findViewById<View>(R.id.tvSend).performClick()
        assertTrue(Backend.waitFor { Im.toasted("你已被禁言") })
        assertEquals(null, TIMManager.getInstance().getConversation(TIMConversationType.C2C, peer.uid).lastMsg)
        TIMManager.getInstance().sendMessageFrom("notify", me.uid, Im.text("系统已对你解除禁言"))
        Backend.waitFor(1000) { false }
        chat.findViewById<View>(R.id.tvSend).performClick()
        assertTrue(Backend.waitFor { TIMManager.getInstance().getConversation(TIMConversationType.C2C, peer.uid).lastMsg != null })
        assertTrue(notify.unreadMessageNum > 0)
    }

    @Test
    fun aPushThatThePeerBlockedMeShowsInTheOpenChat() {
        val app = Backend.startApp()
        val peer = Im.signIn("13800012022", "小李")
        val me = Im.signIn("13800012021", "小王")
        val chat = Im.chat(app, peer)
        assertTrue(Backend.waitFor { chat.findViewById<View>(R.id.chat_add_friend_layout).visibility == View.VISIBLE })
        Backend.signIn("13800012022", "小李")         // the peer, on its own phone, blocks me
        RetrofitService.createService(BlacklistService::class.java).blackOne(me.uid!!).blockingFirst()
        Backend.signIn("13800012021", "小王")
        assertEquals(View.GONE, chat.findViewById<View>(R.id.chatBlackFrame).visibility)
        TIMManager.getInstance().sendMessageFrom("push", me.uid,
            Im.text("""{"type":"blacklist","extra":{"whoBlackMe":"${peer.uid}","isBlack":true}}"""))
        assertTrue(Backend.waitFor { chat.findViewById<View>(R.id.chatBlackFrame).visibility == View.VISIBLE })
        assertEquals("加入黑名单", chat.findViewById<android.widget.TextView>(R.id.chat_blacklist_btn).text.toString())
    }
}
