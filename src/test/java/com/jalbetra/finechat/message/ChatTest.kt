/*
 * Exercises the chat screen against the test IM server and backend. It covers paged history, live
 * incoming messages and revokes, sending text, images, voice and emoji, the bubble menu, the
 * flagged-word tip, revoking one's own messages, the typing hint and commenting on a post. The
 * peer's messages are injected with Im.send. The user's own sends go through the screen's views,
 * and each is checked on the C2C conversation's last message once its status reaches SendSucc.
 * conv, rows and sendText are helpers shared by the tests.
 */
package com.jalbetra.finechat.message

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import com.jalbetra.finechat.Backend
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.ui.StartFragmentActivity
import com.jalbetra.finechat.main.ui.MainActivity
import com.jalbetra.finechat.main.vm.MainService
import com.jalbetra.finechat.message.remote.ChatService
import com.jalbetra.finechat.message.ui.ChatDetailActivity
import com.ralrafen.Matisse
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMConversation
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMCustomElem
import com.tencent.imsdk.TIMImageElem
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMMessageStatus
import com.tencent.imsdk.TIMSoundElem
import com.tencent.imsdk.TIMTextElem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog
import server.BackendServer
import java.io.File
import java.util.Base64

/** The chat screen (J9–J13): history, live messages, sending, the bubble actions. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ChatTest {
    /**
     * The conversation is keyed by the peer's uid, so this reads the same conversation the screen
     * works on.
     */
    private fun conv(peer: String): TIMConversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, peer)
    /**
     * ListView folds header and footer views into the adapter count, so they are subtracted to
     * leave message rows only; for example, 20 messages with one header give an adapter count of
     * 21 and a result of 20.
     */
    private fun rows(chat: ChatDetailActivity) = chat.findViewById<ListView>(R.id.chatDetailLv).let { it.adapter.count - it.headerViewsCount - it.footerViewsCount }
    /**
     * Fills the input box and clicks send, the same path a user's typing takes.
     */
    private fun sendText(chat: ChatDetailActivity, s: String) {
        chat.findViewById<EditText>(R.id.et_msg_input).setText(s)
        chat.findViewById<View>(R.id.tvSend).performClick()
    }

    @Test
    fun opensWithHistoryAndTakesLiveMessages() {
        val app = Backend.startApp()
        val peer = Backend.signIn("13800010001", "小李")
        val me = Backend.signIn("13800010002", "小王")
        // 25 messages are more than the first page holds, so the rest only appear after loading
        // more.
        for (i in 1..25) Im.send(peer, me, Im.text("旧消息$i"))
        val chat = Im.chat(app, peer)
        assertTrue(Backend.screen(chat), Backend.waitFor { Backend.screen(chat).contains("旧消息25") })
        // The first page holds 20 of the 25, and the visible 旧消息25 shows they are the newest ones.
        assertEquals(20, rows(chat))
        // Opening the chat clears the conversation's unread count.
        assertEquals(0L, conv(peer.uid).unreadMessageNum)
        chat.onRefresh()                       // pull down: the older page goes on top
        // The older page adds the remaining 5, for 25 rows in all.
        assertTrue(Backend.waitFor { rows(chat) == 25 })
        Im.send(peer, me, Im.text("你在吗"))
        assertTrue(Backend.screen(chat), Backend.waitFor { Backend.screen(chat).contains("你在吗") })
        val revoked = Im.send(peer, me, Im.text("说错了"))
        assertTrue(Backend.waitFor { Backend.screen(chat).contains("说错了") })
        // The peer revokes from its own side. The callbacks stay empty because the outcome is
        // checked on the screen.
        revoked.conversation.revokeMessage(revoked, object : TIMCallBack {
            override fun onError(code: Int, desc: String?) {}
            override fun onSuccess() {}
        })
        // The notice replaces the revoked bubble rather than sitting beside it.
        assertTrue(Backend.screen(chat), Backend.waitFor { Backend.screen(chat).contains("对方撤回了一条消息") && !Backend.screen(chat).contains("说错了") })
    }

    @Test
    fun sendsTextImageAndVoice() {
        val app = Backend.startApp()
        val peer = Backend.signIn("13800010011", "小李")
        val me = Backend.signIn("13800010012", "小王")
        val chat = Im.chat(app, peer)
        sendText(chat, "在的")
        // Waiting for SendSucc shows the message reached the server, not only the list.
        assertTrue(Backend.waitFor { conv(peer.uid).lastMsg?.status() == TIMMessageStatus.SendSucc })
        val sent = conv(peer.uid).lastMsg!!
        assertEquals("在的", (sent.getElement(0) as TIMTextElem).text)
        // The sent message has offline push enabled, and its ext bytes include the sender's uid.
        assertTrue(sent.offlinePushSettings.isEnabled && String(sent.offlinePushSettings.ext).contains(me.uid))
        assertTrue(Backend.screen(chat).contains("在的"))
        // A successful send leaves the input box empty.
        assertEquals("", chat.findViewById<EditText>(R.id.et_msg_input).text.toString())

        // Writes a small image into the app's files directory so the picker result can point at a
        // real file.
        val png = File(app.filesDir, "pic.png").apply {
            writeBytes(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="))
        }
        chat.findViewById<View>(R.id.ivSelectImg).performClick()
        // Idles the main looper so the picker launch queued by the click has happened before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val picker = shadowOf(chat).nextStartedActivityForResult
        // Hands back the picker's result as if a file was chosen, with its path in Matisse's
        // selection extra.
        shadowOf(chat).receiveResult(picker.intent, android.app.Activity.RESULT_OK,
            Intent().putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, arrayListOf(png.path)))
        assertTrue(Backend.waitFor { conv(peer.uid).lastMsg?.getElement(0) is TIMImageElem && conv(peer.uid).lastMsg?.status() == TIMMessageStatus.SendSucc })
        // The image element's file has the same byte size as the source file.
        assertEquals(png.readBytes().size.toLong(), File((conv(peer.uid).lastMsg!!.getElement(0) as TIMImageElem).path).length())
        // Im.tap resets the fast-click guard so this tap is not dropped after the clicks before
        // it.
        Im.tap(chat.findViewById(R.id.rimg_chat_pic))            // opens the full-screen viewer
        val viewer = ShadowDialog.getLatestDialog()
        // The viewer is a dialog holding a ViewPager with one page, for the single image.
        assertTrue(viewer.isShowing && (viewer.window!!.decorView as ViewGroup).let { Im.find(it, ViewPager::class.java) }!!.adapter!!.count == 1)

        // the bar hands a finished recording to the screen (recording itself needs a microphone)
        val voice = File(app.filesDir, "voice.mp3").apply { writeBytes(ByteArray(64)) }
        // The voice is handed over with a duration of 3, which the sound element must keep
        // unchanged.
        chat.sendVoice(voice.path, 3)
        assertTrue(Backend.waitFor { conv(peer.uid).lastMsg?.getElement(0) is TIMSoundElem && conv(peer.uid).lastMsg?.status() == TIMMessageStatus.SendSucc })
        assertEquals(3L, (conv(peer.uid).lastMsg!!.getElement(0) as TIMSoundElem).duration)
        // Three rows: the text, the image and the voice.
        assertEquals(3, rows(chat))
    }

    @Test
    fun sendsAnEmojiFromThePanel() {
        val app = Backend.startApp()
        val peer = Backend.signIn("13800010071", "小李")
        Backend.signIn("13800010072", "小王")
        val chat = Im.chat(app, peer)
        Im.tap(chat.findViewById(R.id.ivFace))
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.ll_emojis).visibility)
        // The panel fills its grid asynchronously. The elvis binds before the comparison, so a
        // missing grid counts as 0, and more than one child means position 1 exists.
        assertTrue(Backend.waitFor { Im.find(chat.findViewById(R.id.v_emoj_view_pager), GridView::class.java)?.childCount ?: 0 > 1 })
        val grid = Im.find(chat.findViewById(R.id.v_emoj_view_pager), GridView::class.java)!!
        // The emoji at position 1 is read first, so the check does not depend on which emoji it
        // is.
        val emoji = grid.adapter.getItem(1) as String
        grid.performItemClick(grid.getChildAt(1), 1, 1)
        // Picking an emoji only puts it in the input; sending is a separate click.
        assertEquals(emoji, chat.findViewById<EditText>(R.id.et_msg_input).text.toString())
        chat.findViewById<View>(R.id.tvSend).performClick()
        assertTrue(Backend.waitFor { conv(peer.uid).lastMsg?.status() == TIMMessageStatus.SendSucc })
        assertEquals(emoji, (conv(peer.uid).lastMsg!!.getElement(0) as TIMTextElem).text)
    }

    @Test
    fun bubbleCopiesAndDeletes() {
        val app = Backend.startApp()
        val peer = Backend.signIn("13800010021", "小李")
        Backend.signIn("13800010022", "小王")
        val chat = Im.chat(app, peer)
        sendText(chat, "第一句")
        sendText(chat, "第二句")
        assertTrue(Backend.waitFor { rows(chat) == 2 && conv(peer.uid).lastMsg?.status() == TIMMessageStatus.SendSucc })
        // Long-presses the bubble showing exactly that text and clicks the labelled action in the
        // latest popup. The looper is then idled so the action's work runs before the checks.
        fun menu(bubble: String, action: String) {
            Im.view(chat.window.decorView, bubble)!!.performLongClick()
            val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
            Im.view(popup.contentView, action)!!.performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        menu("第一句", "复制")
        val clip = chat.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copy puts the bubble's text on the clipboard as the first item of the primary clip.
        assertEquals("第一句", clip.primaryClip!!.getItemAt(0).text.toString())
        menu("第二句", "删除")
        assertTrue(Backend.waitFor { rows(chat) == 1 })
        assertFalse(Backend.screen(chat).contains("第二句"))
        // Delete also removes the message from the conversation, so the first one becomes its last
        // message again.
        assertEquals("第一句", (conv(peer.uid).lastMsg!!.getElement(0) as TIMTextElem).text)
    }

    @Test
    fun flaggedWordsOpenTheTipAndAreMarkedWhenSent() {
        val app = Backend.startApp()
        val peer = Backend.signIn("13800010031", "小李")
        Backend.signIn("13800010032", "小王")
        // Opening the home screen first loads the server's flagged words; without it, no tip would
        // open.
        Backend.launch(Intent(app, MainActivity::class.java))     // the home screen takes the server's flagged words
        val chat = Im.chat(app, peer)
        sendText(chat, "给我转账")
        // Keeping the message back leaves it unsent: the server logs the flagged word, no row is
        // added and the text stays in the input.
        Im.dialog().findViewById<View>(R.id.dialogLeft).performClick()    // 撤回: kept back and reported
        assertTrue(Backend.waitFor { synchronized(BackendServer.LOG) { BackendServer.LOG.any { it.endsWith("revoked a message with 给我转账") } } })
        assertEquals(0, rows(chat))
        assertEquals("给我转账", chat.findViewById<EditText>(R.id.et_msg_input).text.toString())
        sendText(chat, "可以加微信吗")
        Im.dialog().findViewById<View>(R.id.dialogRight).performClick()   // 发送
        assertTrue(Backend.waitFor { conv(peer.uid).lastMsg?.status() == TIMMessageStatus.SendSucc })
        // Sending despite the tip stores the text with DIRTY_WORD_PREFIX in front, while the
        // bubble shows it without the prefix.
        assertEquals(MsgConstant.DIRTY_WORD_PREFIX + "可以加微信吗", (conv(peer.uid).lastMsg!!.getElement(0) as TIMTextElem).text)
        assertTrue(Backend.screen(chat), Backend.screen(chat).contains("可以加微信吗") && !Backend.screen(chat).contains(MsgConstant.DIRTY_WORD_PREFIX))
        assertEquals("", chat.findViewById<EditText>(R.id.et_msg_input).text.toString())
        // The dialog count is noted so a plain message can be shown to open no tip.
        val dialogs = ShadowDialog.getShownDialogs().size
        sendText(chat, "晚上见")
        assertTrue(Backend.waitFor { (conv(peer.uid).lastMsg!!.getElement(0) as? TIMTextElem)?.text == "晚上见" })
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
    }

    /** The peer's app records its client (MainData.userRecord, run when it opens), here Android 1.5.0. */
    private fun recordClient() = RetrofitService.createService(MainService::class.java).userRecord("phone", "brand", "come", "15").blockingFirst()
    /**
     * The add-friend bar settles only after the relation with the peer has loaded, so its becoming
     * visible signals that loading finished.
     */
    private fun reverseLoaded(chat: ChatDetailActivity) = Backend.waitFor { chat.findViewById<View>(R.id.chat_add_friend_layout).visibility == View.VISIBLE }

    @Test
    fun revokesOwnMessagesWherePeersClientCan() {
        val app = Backend.startApp()
        val old = Backend.signIn("13800010041", "老版本")
        // recordClient runs while the peer is signed in, so the client record belongs to the
        // peer's account.
        val peer = Backend.signIn("13800010042", "小李").also { recordClient() }
        Backend.signIn("13800010043", "小王")
        val chat = Im.chat(app, peer)
        assertTrue(reverseLoaded(chat))
        sendText(chat, "发错了")
        assertTrue(Backend.waitFor { conv(peer.uid).lastMsg?.status() == TIMMessageStatus.SendSucc })
        // Revokes the message at position 0, the chat's only message.
        chat.onRevokeMsg(0)                        // the bubble menu's 撤回
        assertTrue(Backend.screen(chat), Backend.waitFor { Backend.screen(chat).contains("你撤回了一条消息") && !Backend.screen(chat).contains("发错了") })
        assertEquals(TIMMessageStatus.HasRevoked, conv(peer.uid).lastMsg!!.status())
        chat.finish()
        // This account never ran recordClient, so a revoke toward it is refused.
        val oldChat = Im.chat(app, old)            // a client that never told its version
        assertTrue(reverseLoaded(oldChat))
        sendText(oldChat, "还在吗")
        assertTrue(Backend.waitFor { conv(old.uid).lastMsg?.status() == TIMMessageStatus.SendSucc })
        oldChat.onRevokeMsg(0)
        assertTrue(Backend.waitFor { Im.toasted("对方版本过低，无法撤回消息") })
        // The refused revoke leaves the message in the conversation as sent.
        assertEquals(TIMMessageStatus.SendSucc, conv(old.uid).lastMsg!!.status())
    }

    @Test
    fun showsWhileThePeerTypes() {
        val app = Backend.startApp()
        val peer = Backend.signIn("13800010051", "小李").also { recordClient() }
        val me = Backend.signIn("13800010052", "小王")
        val chat = Im.chat(app, peer)
        assertTrue(reverseLoaded(chat))
        // A custom element of type textInput is the typing signal; while the hint shows, the name
        // is hidden.
        Im.send(peer, me, TIMMessage().apply {
            addElement(TIMCustomElem().apply { data = """{"type":"textInput","extra":{"edit":1}}""".toByteArray() })
        })
        assertTrue(Backend.waitFor { chat.findViewById<View>(R.id.tvInputIng).visibility == View.VISIBLE })
        assertEquals(View.GONE, chat.findViewById<View>(R.id.tvName).visibility)
        Im.send(peer, me, Im.text("来了"))
        // A real message from the peer clears the hint and brings the name back.
        assertTrue(Backend.waitFor { chat.findViewById<View>(R.id.tvInputIng).visibility == View.GONE && Backend.screen(chat).contains("来了") })
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.tvName).visibility)
    }

    @Test
    fun commentsOnAPostFromTheChat() {
        val app = Backend.startApp()
        val peer = Backend.signIn("13800010061", "小李")
        // The post is published while the peer is signed in, and the commenting user signs in
        // after.
        val bid = Backend.publish("山顶的日出")
        Backend.signIn("13800010062", "小王")
        // Fetches the post's detail as the user, so it can travel in the intent.
        val blog = RetrofitService.createService(ChatService::class.java).getBlogDetail(bid).blockingFirst().body()!!.data!!
        // as a post's footer opens it (BlogFooterVH): the post quoted, the keyboard up
        val chat = Backend.launch(Intent(app, ChatDetailActivity::class.java).putExtra(ChatDetailActivity.EXTRA_AUTHOR, peer.user)
            .putExtra(ChatDetailActivity.EXTRA_BLOG, blog).putExtra(ChatDetailActivity.EXTRA_AUTO_KEYBOARD, true)) as ChatDetailActivity
        // The quote above the input shows the post's text.
        val quote = chat.findViewById<View>(R.id.chat_comment_view)
        assertTrue(quote.visibility == View.VISIBLE && Im.view(quote, "山顶的日出") != null)
        sendText(chat, "真好看")
        assertTrue(Backend.waitFor { conv(peer.uid).lastMsg?.status() == TIMMessageStatus.SendSucc })
        val sent = conv(peer.uid).lastMsg!!
        assertEquals("真好看", (sent.getElement(0) as TIMTextElem).text)
        // The comment goes out as two elements: the text, then a custom element whose data
        // contains the post's id.
        assertTrue(String((sent.getElement(1) as TIMCustomElem).data).contains(bid.toString()))
        // After the send, the quote above the input hides, and the post shows inside the list row
        // instead.
        assertEquals(View.GONE, quote.visibility)
        val list = chat.findViewById<View>(R.id.chatDetailLv)
        assertTrue(Backend.waitFor { Im.view(list, "山顶的日出") != null })
        // The tap goes to the chat_comment_view that encloses the post's text in the list row.
        Im.tap(Im.parent(Im.view(list, "山顶的日出")!!, R.id.chat_comment_view))
        // The tap must open the post in StartFragmentActivity, showing the post's text.
        val detail = Backend.follow(chat)
        assertEquals(StartFragmentActivity::class.java, detail.javaClass)
        assertTrue(Backend.screen(detail), Backend.waitFor { Backend.screen(detail).contains("山顶的日出") })
    }
}
