/*
 * Drives the main screen's message tab against the test backend and the IM SDK. Each test signs
 * users in, opens the tab through messageTab, and makes another user send, follow or post. It then
 * polls until the conversation list, the notice header or the friends' strip reflects that, and
 * checks server or SDK state as well. The helpers build on one another: fragments lets messageTab
 * find the resumed MessageFragment, rows and row read the conversation list, and popup drives a
 * row's long-press menu. The tests rely on the last signIn being the current user, so the order of
 * signIn calls decides who "me" is.
 */
package com.jalbetra.finechat.message

import android.content.Intent
import android.view.View
import android.widget.TabHost
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.jalbetra.finechat.App
import com.jalbetra.finechat.Backend
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.main.ui.MainActivity
import com.jalbetra.finechat.message.model.IMConversation
import com.jalbetra.finechat.message.remote.FriendListService
import com.jalbetra.finechat.message.ui.ChatDetailActivity
import com.jalbetra.finechat.message.ui.MessageFragment
import com.jalbetra.finechat.message.ui.NotifyListFragment
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMManager
import com.youzan.titan.QuickAdapter
import com.youzan.titan.TitanRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

/** The message tab of the main screen (J4–J8, J18): conversations, stick, delete, notices, friends' new posts. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class MessageTabTest {
    /**
     * Walks the tree depth-first: each fragment is followed by everything nested under its child
     * manager, so a MessageFragment hosted inside another fragment is still found. A manager with
     * no fragments yields an empty list.
     */
    private fun fragments(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    private fun messageTab(app: App): MainActivity {
        val main = Backend.launch(Intent(app, MainActivity::class.java)) as MainActivity
        main.findViewById<TabHost>(R.id.mainTabHost).currentTab = 3       // the "消息" tab, as its tab view's click does
        // Blocks until some MessageFragment anywhere in the tree is resumed, so the list views
        // exist before tests look them up. If waitFor gives up, the assertion fails the test.
        assertTrue(Backend.waitFor { fragments(main.supportFragmentManager).any { it is MessageFragment && it.isResumed } })
        return main
    }

    /**
     * The cast is unchecked because the adapter's element type is erased at runtime. Names come
     * back in adapter order, which is the order shown. A conversation without a user gives null,
     * so a comparison against a list of names would fail.
     */
    @Suppress("UNCHECKED_CAST")
    private fun rows(main: MainActivity) =
        (main.findViewById<TitanRecyclerView>(R.id.trvMessageList).adapter as QuickAdapter<IMConversation>).data.map { it.user?.name }

    /**
     * Returns the friendItemLayout view that encloses the named conversation's text. Callers read
     * the unread badge and stick marker under it, or click it. The !! fails the test at once when
     * that name is not in the list.
     */
    private fun row(main: MainActivity, name: String) = Im.parent(Im.view(main.findViewById(R.id.trvMessageList), name)!!, R.id.friendItemLayout)

    /**
     * Stick and delete live in a menu opened by long-pressing a row. The menu is taken as the
     * application's latest popup window, so the long click must show a new one, or an earlier
     * popup would be clicked instead.
     */
    private fun popup(main: MainActivity, name: String, id: Int) {
        row(main, name).performLongClick()
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(id).performClick()
    }

    @Test
    fun aMessageMakesAConversationThatOpensTheChat() {
        val app = Backend.startApp()
        val peer = Backend.signIn("13800013001", "小李")
        val me = Backend.signIn("13800013002", "小王")
        val main = messageTab(app)
        // The peer sends to me while the tab is open. The screen dump is the assertion message, so
        // a failure shows what was actually rendered.
        Im.send(peer, me, Im.text("周末去爬山吗"))
        assertTrue(Backend.screen(main), Backend.waitFor { rows(main) == listOf("小李") && Backend.screen(main).contains("周末去爬山吗") })
        // One unread message shows as a badge of "1".
        assertEquals("1", row(main, "小李").findViewById<TextView>(R.id.tv_msg_unread_num).text.toString())
        Im.tap(row(main, "小李"))
        val chat = Backend.follow(main)
        assertEquals(ChatDetailActivity::class.java, chat.javaClass)
        assertTrue(Backend.waitFor { Backend.screen(chat).contains("周末去爬山吗") })
        // Opening the chat marks the SDK's C2C conversation with the peer as read, so its unread
        // count drops to 0.
        assertEquals(0L, TIMManager.getInstance().getConversation(TIMConversationType.C2C, peer.uid).unreadMessageNum)
    }

    @Test
    fun conversationsAreStuckUnstuckAndDeleted() {
        val app = Backend.startApp()
        val a = Backend.signIn("13800013011", "小李")
        val b = Backend.signIn("13800013012", "小张")
        val me = Backend.signIn("13800013013", "小王")
        val main = messageTab(app)
        Im.send(a, me, Im.text("李的消息"))
        assertTrue(Backend.waitFor { rows(main) == listOf("小李") })
        Im.send(b, me, Im.text("张的消息"))
        // The newer conversation sorts first: the second sender's row sits above the first.
        assertTrue(Backend.screen(main), Backend.waitFor { rows(main) == listOf("小张", "小李") })
        popup(main, "小李", R.id.top)
        // Sticking puts the older conversation on top, ahead of the newer one.
        assertTrue(Backend.screen(main), Backend.waitFor { rows(main) == listOf("小李", "小张") })
        assertEquals(View.VISIBLE, row(main, "小李").findViewById<View>(R.id.tv_msg_Top).visibility)
        val service = RetrofitService.createService(FriendListService::class.java)
        // The stick is stored on the server too: my stick list holds exactly the first peer's uid.
        assertEquals(listOf(a.uid), service.stickList(me.uid!!).blockingFirst().body()!!.data)
        popup(main, "小李", R.id.top)                      // 取消置顶: back among the others, by time
        // Only the row count and the hidden stick marker are checked here, not the order after
        // unsticking.
        assertTrue(Backend.waitFor { rows(main).size == 2 && row(main, "小李").findViewById<View>(R.id.tv_msg_Top).visibility == View.GONE })
        assertEquals(listOf<String>(), service.stickList(me.uid!!).blockingFirst().body()!!.data)
        popup(main, "小张", R.id.del)
        // Deleting asks for confirmation, and the dialog's right-hand button confirms it.
        Im.dialog().findViewById<View>(R.id.dialogRight).performClick()
        assertTrue(Backend.waitFor { rows(main) == listOf("小李") })
        // Deleting also removes the SDK conversation, leaving only the first peer's.
        assertEquals(listOf(a.uid), TIMManager.getInstance().conversationList.map { it.peer })
    }

    @Test
    fun noticesShowInTheHeaderAndTheirList() {
        val app = Backend.startApp()
        val me = Backend.signIn("13800013021", "小王")
        Backend.signIn("13800013022", "小李")
        // While signed in as the second user, this follows my uid. The server turns that into a
        // notice for me. Signing in as me again then makes the tab mine.
        RetrofitService.createService(FriendListService::class.java).addFriend(me.uid!!, null).blockingFirst()
        Backend.signIn("13800013021", "小王")
        val main = messageTab(app)
        assertTrue(Backend.screen(main), Backend.waitFor { Backend.screen(main).contains("小李 关注了你") })
        Im.tap(main.findViewById(R.id.ishNotify))
        // Tapping the header opens a CommonFragmentActivity hosting the notice list.
        val list = Backend.follow(main) as CommonFragmentActivity
        assertTrue(list.supportFragmentManager.fragments.any { it is NotifyListFragment })
        assertTrue(Backend.screen(list), Backend.waitFor { Backend.screen(list).contains("关注了你") })
        // Clicking the follow notice opens a chat with the user who followed.
        Im.row(Im.view(list.findViewById(R.id.notifyRecycleView), "小李：关注了你")!!).performClick()
        val chat = Backend.follow(list)
        assertEquals(ChatDetailActivity::class.java, chat.javaClass)
        assertTrue(Backend.waitFor { Backend.screen(chat).contains("小李") })
    }

    @Test
    fun friendsNewPostsShowInTheStripUntilSeen() {
        val app = Backend.startApp()
        val peer = Backend.signIn("13800013031", "小李")
        val me = Backend.signIn("13800013032", "小王")
        val service = RetrofitService.createService(FriendListService::class.java)
        // Makes the peer my friend, so their posts can reach my strip.
        service.addFriend(peer.uid!!, null).blockingFirst()
        val main = messageTab(app)
        val strip = main.findViewById<TitanRecyclerView>(R.id.messageNotifyRecycleView)
        Backend.waitFor(1000) { false }          // the strip's first answer came: no one
        FCAccount.mInstance.saveAccount(peer)   // 小李 posts on their phone while the tab is open
        Backend.publish("今天的晚霞")
        // Switching back to me before polling means the strip refreshes as me.
        FCAccount.mInstance.saveAccount(me)
        assertTrue(Backend.screen(main), Backend.waitFor { Im.view(strip, "小李") != null })
        // Tapping the friend's avatar opens a popup with their unread post.
        Im.parent(Im.view(strip, "小李")!!, R.id.friendNotifyL).findViewById<View>(R.id.friendNotifyImg).let(Im::tap)
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(Backend.waitFor { Im.view(popup.contentView, "今天的晚霞") != null })
        popup.contentView.findViewById<View>(R.id.friendsUnreadNext).performClick()   // no one else: closes
        // Closing the last friend's popup also drops that friend from the strip.
        assertTrue(Backend.waitFor { !popup.isShowing && Im.view(strip, "小李") == null })
        assertEquals(0, service.getNotify(me.uid!!).blockingFirst().body()!!.data!!.friends.size)   // seen on the server too
    }
}
