/*
 * Drives the chat screen's header and bars against the test backend. Each test starts the app and
 * signs in a peer and then the acting account, which is the one signed in last. It opens the chat
 * with the peer through Im.chat, then works the more-menu or the bars' buttons. Replies arrive
 * asynchronously, so views, toasts and the server log are polled with Backend.waitFor rather than
 * read once. The helpers shown and more read a view's visibility, and open the more-menu to pick
 * one entry by its label.
 */
package com.jalbetra.finechat.message

import android.view.View
import android.widget.TextView
import com.jalbetra.finechat.Backend
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.message.remote.FriendListService
import com.jalbetra.finechat.message.ui.ChatDetailActivity
import com.jalbetra.finechat.rtc.ui.VideoChatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import server.BackendServer

/** The chat's header and bars (J14–J16): remark, follow, report, blacklist, calls. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ChatActionsTest {
    /**
     * Only View.VISIBLE counts as shown; INVISIBLE and GONE both count as hidden.
     */
    private fun shown(chat: ChatDetailActivity, id: Int) = chat.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * The more icon is clicked first so the list dialog exists. Im.pick then looks for an adapter
     * item equal to action and throws if no entry matches.
     */
    private fun more(chat: ChatDetailActivity, action: String) {
        chat.findViewById<View>(R.id.ivChatMore).performClick()
        Im.pick(action)
    }

    @Test
    fun remarkFollowAndReport() {
        val app = Backend.startApp()
        val peer = Backend.signIn("13800011001", "小李")
        Backend.signIn("13800011002", "小王")
        val chat = Im.chat(app, peer)
        // The add-friend bar shows while the peer is not a contact, so waiting for it also waits
        // for the relation to load before the menu is used.
        assertTrue(Backend.waitFor { shown(chat, R.id.chat_add_friend_layout) })
        more(chat, "修改备注")
        assertTrue(Backend.waitFor { Im.dialog().isShowing })
        // Types the new remark into the dialog's edit box and confirms; the title is expected to
        // switch to it.
        Im.confirm("老李")
        assertTrue(Backend.waitFor { chat.findViewById<TextView>(R.id.tvName).text == "老李" })
        // Following from the bar hides it, and only then is the unfollow entry offered in the
        // menu.
        chat.findViewById<View>(R.id.chat_add_friend).performClick()
        assertTrue(Backend.waitFor { !shown(chat, R.id.chat_add_friend_layout) })
        more(chat, "取消关注")                          // offered to contacts only
        Im.confirm()
        assertTrue(Backend.waitFor { shown(chat, R.id.chat_add_friend_layout) })
        more(chat, "匿名举报")
        assertTrue(Backend.waitFor { Im.dialog().isShowing })
        Im.confirm("骚扰")
        assertTrue(Backend.waitFor { Im.toasted("举报成功") })
        // The log is read under its own lock because the backend writes to it outside the test
        // thread. The entry must tie the report to the peer's uid and the chosen reason.
        assertTrue(synchronized(BackendServer.LOG) { BackendServer.LOG.any { it.contains("reported user ${peer.uid}: 骚扰") } })
        chat.finish()
        // the remark stays with the contact on the server
        val again = Im.chat(app, peer)
        // A fresh activity still shows the remark, so it comes back from the server and not from
        // the finished screen.
        assertTrue(Backend.waitFor { again.findViewById<TextView>(R.id.tvName).text == "老李" })
    }

    @Test
    fun blacklistOverlayBlocksAndUnblocks() {
        val app = Backend.startApp()
        val peer = Backend.signIn("13800011011", "小李")
        Backend.signIn("13800011012", "小王")
        val chat = Im.chat(app, peer)
        assertTrue(Backend.waitFor { shown(chat, R.id.chat_add_friend_layout) })
        more(chat, "加入黑名单")
        Im.confirm()
        // Blacklisting covers the chat with an overlay whose button offers the way back out.
        assertTrue(Backend.waitFor { shown(chat, R.id.chatBlackFrame) })
        val button = chat.findViewById<TextView>(R.id.chat_blacklist_btn)
        assertEquals("移出黑名单", button.text.toString())
        button.performClick()
        assertTrue(Backend.waitFor { !shown(chat, R.id.chatBlackFrame) })
    }

    @Test
    fun callsNeedRepliesUnlessMutual() {
        val app = Backend.startApp()
        val me = Backend.signIn("13800011021", "小王")
        val peer = Backend.signIn("13800011022", "小李")
        // Signing in as the caller again after creating the peer makes the caller the acting
        // account.
        Backend.signIn("13800011021", "小王")
        val chat = Im.chat(app, peer)
        assertTrue(Backend.waitFor { shown(chat, R.id.chat_add_friend_layout) })
        chat.findViewById<View>(R.id.ivChatVideo).performClick()
        assertTrue(Backend.waitFor { Im.toasted("对方回复你3条消息之后才能进行音视频通话") })
        // The toast alone is not enough; no activity may have been started either.
        assertEquals(null, shadowOf(chat).nextStartedActivity)
        chat.finish()
        // following each other lifts the threshold
        Backend.signIn("13800011022", "小李")
        // Each side follows the other, with the acting account switched before each addFriend, so
        // the relation is mutual.
        RetrofitService.createService(FriendListService::class.java).addFriend(me.uid!!, null).blockingFirst()
        Backend.signIn("13800011021", "小王")
        RetrofitService.createService(FriendListService::class.java).addFriend(peer.uid!!, null).blockingFirst()
        val mutual = Im.chat(app, peer)
        assertTrue(Backend.waitFor { !shown(mutual, R.id.chat_add_friend_layout) })
        mutual.findViewById<View>(R.id.ivChatVideo).performClick()
        // Peeking while waiting leaves the intent queued for the next line to take.
        assertTrue(Backend.waitFor { shadowOf(mutual).peekNextStartedActivity() != null })
        val call = shadowOf(mutual).nextStartedActivity
        assertEquals(VideoChatActivity::class.java.name, call.component!!.className)
        assertEquals("video", call.getStringExtra("callType"))
    }
}
