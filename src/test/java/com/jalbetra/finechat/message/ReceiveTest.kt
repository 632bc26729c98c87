/*
 * Checks how the app reacts to traffic arriving from outside. This covers a message while the app
 * is in the background, in the foreground, or with the chat open; mute and unmute notices; a block
 * by the peer; a forced offline; and the vibrate switch. Each test starts the app and signs in a
 * peer, then me. It delivers the event through a send as the peer, TIMManager.sendMessageFrom, a
 * server call made as the peer, or the SDK's user status listener. It then polls with
 * Backend.waitFor until the notification manager, the open screen or the SDK conversation shows
 * the effect.
 */
package com.jalbetra.finechat.message

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Vibrator
import android.view.View
import android.widget.EditText
import com.jalbetra.finechat.Backend
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.login.ui.LoginActivity
import com.jalbetra.finechat.main.ui.MainActivity
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.message.manager.IMConversationManager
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/** Messages arriving from other users and from the server's "notify" and "push" senders (J2). */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ReceiveTest {
    @Test
    fun inTheBackgroundAMessageNotifiesAndTheNotificationOpensTheChat() {
        val app = Backend.startApp()
        val peer = Backend.signIn("13800012001", "小李")
        val me = Backend.signIn("13800012002", "小王")
        // the app ran, then went to the background (home)
        val home = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().pause().stop()
        // as the peer's app sends it (IMConversation.msgSetOfflinePushInfo for an older client)
        Im.send(peer, me, Im.text("晚上一起吃饭").apply {
            offlinePushSettings = TIMMessageOfflinePushSettings().apply {
                // ext carries the sender's uid after a prefix, and descr becomes the notification
                // text that the next assertion checks.
                ext = "TIM:${peer.uid}".toByteArray(); descr = "收到 小李 的一条新消息"; isEnabled = true
            }
        })
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertTrue(Backend.waitFor { manager.allNotifications.isNotEmpty() })
        // The last notification is taken as the newest one.
        val note = manager.allNotifications.last()
        assertEquals("收到 小李 的一条新消息", shadowOf(note).contentText)
        // Launching the intent saved in the notification's PendingIntent plays the part of the
        // user tapping the notification.
        val chat = Backend.launch(shadowOf(note.contentIntent).savedIntent)
        assertEquals(ChatDetailActivity::class.java, chat.javaClass)
        assertTrue(Backend.screen(chat), Backend.waitFor { Backend.screen(chat).contains("晚上一起吃饭") })
        // Reading the message in the opened chat clears the SDK's unread count for this peer.
        assertEquals(0L, TIMManager.getInstance().getConversation(TIMConversationType.C2C, peer.uid).unreadMessageNum)
        // Tears down the backgrounded activity that this test built itself.
        home.destroy()
    }

    @Test
    fun aNoticeOfMutingStopsSendingUntilLifted() {
        val app = Backend.startApp()
        val peer = Backend.signIn("13800012011", "小李")
        val me = Backend.signIn("13800012012", "小王")
        // Keeps a handle on the "notify" conversation so the end of the test can check that its
        // notices were counted unread.
        val notify = TIMManager.getInstance().getConversation(TIMConversationType.C2C, "notify")
        // A notice from the "notify" sender containing the mute text puts me under the mute.
        TIMManager.getInstance().sendMessageFrom("notify", me.uid, Im.text("你已被禁言24小时"))
        val chat = Im.chat(app, peer)
        chat.findViewById<EditText>(R.id.et_msg_input).setText("还能说话吗")
        chat.findViewById<View>(R.id.tvSend).performClick()
        assertTrue(Backend.waitFor { Im.toasted("你已被禁言") })
        // While muted, the message never reaches the conversation, so its lastMsg stays null.
        assertEquals(null, TIMManager.getInstance().getConversation(TIMConversationType.C2C, peer.uid).lastMsg)
        TIMManager.getInstance().sendMessageFrom("notify", me.uid, Im.text("系统已对你解除禁言"))
        // A predicate that never holds makes this call only a one-second wait, giving the unmute
        // notice time to be handled before sending again.
        Backend.waitFor(1000) { false }
        chat.findViewById<View>(R.id.tvSend).performClick()
        assertTrue(Backend.waitFor { TIMManager.getInstance().getConversation(TIMConversationType.C2C, peer.uid).lastMsg != null })
        // The notices stay unread in the notify conversation, since no screen opened it.
        assertTrue(notify.unreadMessageNum > 0)
    }

    @Test
    fun aPushThatThePeerBlockedMeShowsInTheOpenChat() {
        val app = Backend.startApp()
        val peer = Backend.signIn("13800012022", "小李")
        val me = Backend.signIn("13800012021", "小王")
        val chat = Im.chat(app, peer)
        // The add-friend bar becoming visible is taken as the sign that the chat finished loading
        // before the block happens.
        assertTrue(Backend.waitFor { chat.findViewById<View>(R.id.chat_add_friend_layout).visibility == View.VISIBLE })
        FCAccount.mInstance.saveAccount(peer)         // the peer, on its own phone, blocks me
        RetrofitService.createService(BlacklistService::class.java).blackOne(me.uid!!).blockingFirst()
        FCAccount.mInstance.saveAccount(me)
        // Right after the block the frame is still hidden. It appears only once the server's push
        // reaches the open chat.
        assertEquals(View.GONE, chat.findViewById<View>(R.id.chatBlackFrame).visibility)
        assertTrue(Backend.waitFor { chat.findViewById<View>(R.id.chatBlackFrame).visibility == View.VISIBLE })
        // The blocked frame's button offers to blacklist the peer in return.
        assertEquals("加入黑名单", chat.findViewById<android.widget.TextView>(R.id.chat_blacklist_btn).text.toString())
    }

    @Test
    fun inTheAppAMessageShowsATipThatOpensTheChat() {
        val app = Backend.startApp()
        val peer = Backend.signIn("13800012031", "小李")
        val me = Backend.signIn("13800012032", "小王")
        val main = Backend.launch(Intent(app, MainActivity::class.java)) as MainActivity   // on the home tab
        Im.send(peer, me, Im.text("在忙吗"))
        // The tip is added straight to the window manager, outside the activity's layout. So it is
        // found among the shadow window manager's views as the one holding a badge.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(main.windowManager)
        fun tip() = windows.views.firstOrNull { it.findViewById<View>(R.id.tvBadge) != null }
        assertTrue(Backend.waitFor { tip() != null })
        // The badge counts the one unread message.
        assertEquals("1", tip()!!.findViewById<android.widget.TextView>(R.id.tvBadge).text.toString())
        Im.tap(tip()!!)
        val chat = Backend.follow(main)
        assertEquals(ChatDetailActivity::class.java, chat.javaClass)
        assertTrue(Backend.waitFor { Backend.screen(chat).contains("在忙吗") })
    }

    @Test
    fun loggingInOnAnotherDeviceLogsThisOneOut() {
        val app = Backend.startApp()
        Backend.signIn("13800012041", "小王")
        val main = Backend.launch(Intent(app, MainActivity::class.java))
        // the IM server tells this device that the account logged in elsewhere
        TIMManager.getInstance().userConfig.userStatusListener.onForceOffline()
        // Logout is polled for, since it completes after the listener call returns. Only then are
        // the toast and the started login screen checked.
        assertTrue(Backend.waitFor { !FCAccount.mInstance.isLogin })
        assertTrue(Im.toasted("您的账号已在其他设备登录"))
        assertEquals(LoginActivity::class.java, Backend.follow(main).javaClass)
    }

    @Test
    fun vibratesWhenSetButNotFromThePeerBeingChattedWith() {
        val app = Backend.startApp()
        val peer = Backend.signIn("13800012051", "小李")
        val me = Backend.signIn("13800012052", "小王")
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        // Sends with offline push settings like the background test, using the message text as the
        // description.
        fun fromPeer(s: String) = Im.send(peer, me, Im.text(s).apply {
            offlinePushSettings = TIMMessageOfflinePushSettings().apply { ext = "TIM:${peer.uid}".toByteArray(); descr = s; isEnabled = true }
        })
        IMConversationManager.vibratorEnable = true           // as the notification settings switch it on
        try {
            fromPeer("第一条")
            // One ring lasts 100 ms as recorded by the shadow vibrator.
            assertTrue(Backend.waitFor { vibrator.milliseconds == 100L })
            val chat = Im.chat(app, peer)
            // Cancelling clears the shadow's vibrating state, so the later check sees only what
            // happens after this point.
            app.getSystemService(Vibrator::class.java).cancel()
            Backend.waitFor(1100) { false }                    // past the one-ring-a-second limit
            fromPeer("第二条")
            assertTrue(Backend.waitFor { Backend.screen(chat).contains("第二条") })
            // A message from the peer whose chat is open must not vibrate.
            assertTrue(!vibrator.isVibrating)
        } finally {
            // Restores the static switch even on failure, so later tests don't inherit vibration.
            IMConversationManager.vibratorEnable = false
        }
    }
}
