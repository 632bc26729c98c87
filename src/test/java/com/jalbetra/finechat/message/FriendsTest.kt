/*
 * Checks the follow lists, the user blacklist, the two blog blacklists and FriendChangeReceiver
 * against the test backend. Relations are set up directly through the Retrofit services, with the
 * acting account switched by each signIn before a call. The screens are then opened the way the
 * app opens them, and read or tapped. privacyRow opens the privacy page and one of its rows, and
 * shows looks for a name in that screen's recyclerView. Final states are checked again through the
 * services, not only on screen.
 */
package com.jalbetra.finechat.message

import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.TabHost
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.jalbetra.finechat.App
import com.jalbetra.finechat.Backend
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.main.ui.MainActivity
import com.jalbetra.finechat.message.receiver.FriendChangeReceiver
import com.jalbetra.finechat.message.remote.BlacklistService
import com.jalbetra.finechat.message.remote.FriendListService
import com.jalbetra.finechat.message.ui.FocusOnEachOtherFragment
import com.jalbetra.finechat.message.ui.FocusOnFragment
import com.jalbetra.finechat.message.ui.ImFriendListFragment
import com.jalbetra.finechat.message.ui.PayAttentionToMyFragment
import com.jalbetra.finechat.message.vm.FriendListVM
import com.jalbetra.finechat.mine.ui.PrivateFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

/** Friend lists, the user blacklist and the blog blacklists (J20, J22–J24, J27). */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class FriendsTest {
    /**
     * A getter, so each use calls createService again instead of keeping one instance.
     */
    private val service get() = RetrofitService.createService(FriendListService::class.java)

    /** The privacy page (mine/ui/PrivateFragment), opened as the settings open it; taps its row [label]. */
    private fun privacyRow(app: App, label: String): CommonFragmentActivity {
        // Drains intents already queued on the application, so the next one read is the launch
        // below.
        while (shadowOf(app).nextStartedActivity != null) Unit      // only the screen started here
        CommonFragmentActivity.Launcher(app).setFragmentCls(PrivateFragment::class.java).newTask().launch()
        val privacy = Backend.launch(shadowOf(app).nextStartedActivity)
        // If the row label is missing, checkNotNull fails with the page's text as its message.
        Im.row(checkNotNull(Im.view(privacy.window.decorView, label)) { Backend.screen(privacy) }).performClick()
        // The row's click starts the list screen, which is taken as a CommonFragmentActivity.
        return Backend.follow(privacy) as CommonFragmentActivity
    }

    /**
     * A name counts as shown when some TextView under the recyclerView has exactly that text.
     */
    private fun shows(screen: CommonFragmentActivity, name: String) = Im.view(screen.findViewById(R.id.recyclerView), name) != null

    @Test
    fun friendListsFollowAndUnfollow() {
        val app = Backend.startApp()
        val me = Backend.signIn("13800014001", "小王")
        Backend.signIn("13800014002", "粉丝甲")
        // Each addFriend runs as whoever is signed in at that moment; here the fan follows the
        // user.
        service.addFriend(me.uid!!, null).blockingFirst()
        val both = Backend.signIn("13800014003", "好友乙")
        service.addFriend(me.uid!!, null).blockingFirst()
        val idol = Backend.signIn("13800014004", "偶像丙")
        Backend.signIn("13800014001", "小王")
        service.addFriend(both.uid!!, null).blockingFirst()
        // The user follows both and the idol, but only both follows back: 2 followed, 2 followers,
        // 1 mutual.
        service.addFriend(idol.uid!!, null).blockingFirst()

        val main = Backend.launch(Intent(app, MainActivity::class.java)) as MainActivity
        // Tab 3 holds the friend-book button, and the wait lets it appear before the tap.
        main.findViewById<TabHost>(R.id.mainTabHost).currentTab = 3
        Backend.waitFor { main.findViewById<View>(R.id.ibFriendBook) != null }
        Im.tap(main.findViewById(R.id.ibFriendBook))
        val lists = Backend.follow(main) as CommonFragmentActivity
        assertTrue(lists.supportFragmentManager.fragments.any { it is ImFriendListFragment })
        val pager = lists.findViewById<ViewPager>(R.id.homeViewPager)
        val pages = lists.supportFragmentManager.fragments.first { it is ImFriendListFragment }.childFragmentManager.fragments
        // Moves the pager to page i, then returns the view of the child fragment of that page's
        // class: 0 followed, 1 followers, 2 mutual.
        fun page(i: Int): View {
            pager.currentItem = i
            return pages.first { it.javaClass == listOf(FocusOnFragment::class.java, PayAttentionToMyFragment::class.java, FocusOnEachOtherFragment::class.java)[i] }.requireView()
        }
        val title = lists.findViewById<TextView>(R.id.tvTitle)
        // The title joins the page's label with its count, so two followed accounts give 我关注的 2.
        assertTrue(Backend.screen(lists), Backend.waitFor { title.text.toString() == "我关注的 2" })
        assertTrue(Im.view(page(0), "好友乙") != null && Im.view(page(0), "偶像丙") != null)
        // Calling page(1) inside the lambda reselects the page on every poll.
        assertTrue(Backend.waitFor { page(1); title.text.toString() == "关注我的 2" && Im.view(page(1), "粉丝甲") != null })
        assertTrue(Backend.waitFor { page(2); title.text.toString() == "互相关注 1" })
        // follow back a follower from his row
        val fan = Im.row(Im.view(page(1), "粉丝甲")!!)
        assertEquals("关注", fan.findViewById<TextView>(R.id.tv_user_follow).text.toString())
        fan.findViewById<View>(R.id.tv_user_follow).performClick()
        // Following back changes the row's button to the followed label.
        assertTrue(Backend.waitFor { fan.findViewById<TextView>(R.id.tv_user_follow).text == "已关注" })
        // unfollow one I follow: asks first
        val star = Im.row(Im.view(page(0), "偶像丙")!!)
        star.findViewById<View>(R.id.tv_user_follow).performClick()
        // Unfollowing asks first, and confirming the dialog carries it out.
        Im.confirm()
        assertTrue(Backend.waitFor { star.findViewById<TextView>(R.id.tv_user_follow).text == "关注" })
        // Checks the server as well: the idol is gone, and the followed list holds the mutual
        // friend and the followed-back fan.
        assertEquals(setOf("好友乙", "粉丝甲"),
            service.focusOnFriend(me.uid!!, null, 10, null).blockingFirst().body()!!.data!!.list.map { it.name }.toSet())
    }

    @Test
    fun blacklistRemovesByButtonOrLongPress() {
        val app = Backend.startApp()
        val a = Backend.signIn("13800014011", "黑甲")
        val b = Backend.signIn("13800014012", "黑乙")
        Backend.signIn("13800014013", "小王")
        val blacklist = RetrofitService.createService(BlacklistService::class.java)
        blacklist.blackOne(a.uid!!).blockingFirst()
        blacklist.blackOne(b.uid!!).blockingFirst()
        val screen = privacyRow(app, "黑名单列表")
        assertTrue(Backend.screen(screen), Backend.waitFor { shows(screen, "黑甲") && shows(screen, "黑乙") })
        // A long press asks first and needs the confirm, while the row's button below removes
        // without a dialog.
        Im.row(Im.view(screen.findViewById(R.id.recyclerView), "黑乙")!!).performLongClick()
        Im.confirm()
        assertTrue(Backend.waitFor { !shows(screen, "黑乙") && shows(screen, "黑甲") })
        Im.row(Im.view(screen.findViewById(R.id.recyclerView), "黑甲")!!).findViewById<View>(R.id.blacklist_user_btn).performClick()
        assertTrue(Backend.waitFor { !shows(screen, "黑甲") })
        // The server's blacklist ends empty.
        assertEquals(0, blacklist.getBlacklist().blockingFirst().body()!!.data!!.blacklist.size)
    }

    @Test
    fun blogBlacklistsListAndLift() {
        val app = Backend.startApp()
        val a = Backend.signIn("13800014021", "不看甲")
        val b = Backend.signIn("13800014022", "不给乙")
        Backend.signIn("13800014023", "小王")
        // as the user centre's menu sets them (J24)
        val vm = ViewModelProvider(app).get(FriendListVM::class.java)
        // Status 1 is expected to list the account under posts the user won't see, and status 2
        // under those not allowed to see the user's posts. Each wait checks that the view model
        // reports the status just set.
        vm.seaState(a.uid!!, 1)
        assertTrue(Backend.waitFor { vm.blogBlacklistResult.value?.data?.blogBlackStatus == 1 })
        vm.seaState(b.uid!!, 2)
        assertTrue(Backend.waitFor { vm.blogBlacklistResult.value?.data?.blogBlackStatus == 2 })
        val notSeeMe = privacyRow(app, "不让TA看我的帖子")
        assertTrue(Backend.screen(notSeeMe), Backend.waitFor { shows(notSeeMe, "不给乙") })
        // The lists are separate: the status-1 account is absent from this one.
        assertTrue(!shows(notSeeMe, "不看甲"))
        notSeeMe.finish()
        val notSeeHe = privacyRow(app, "不看TA的帖子")
        assertTrue(Backend.waitFor { shows(notSeeHe, "不看甲") })
        Im.row(Im.view(notSeeHe.findViewById(R.id.recyclerView), "不看甲")!!).findViewById<View>(R.id.blacklist_user_btn).performClick()
        assertTrue(Backend.waitFor { !shows(notSeeHe, "不看甲") })
        // The lifted entry is also gone from the notSeeHe list on the server.
        assertEquals(0, RetrofitService.createService(BlacklistService::class.java).getBlogBlacklist(null, "notSeeHe")
            .blockingFirst().body()!!.data!!.users.size)
    }

    @Test
    fun friendChangeReceiverPassesOnItsTwoActions() {
        val app = Backend.startApp()
        val got = mutableListOf<String?>()
        // The lambda records the action of each intent the receiver passes on.
        val receiver = FriendChangeReceiver { got += it.action }
        app.registerReceiver(receiver, IntentFilter().apply {
            // Registering other as well means the receiver itself must drop it, since the filter
            // lets it through.
            addAction(MsgConstant.ACTION_APPLY_FRIEND); addAction(MsgConstant.ACTION_CANCEL_FRIEND); addAction("other")
        })
        for (action in listOf(MsgConstant.ACTION_APPLY_FRIEND, "other", MsgConstant.ACTION_CANCEL_FRIEND)) app.sendBroadcast(Intent(action))
        // Idling delivers the queued broadcasts before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Only the two actions arrive, in the order they were sent.
        assertEquals(listOf(MsgConstant.ACTION_APPLY_FRIEND, MsgConstant.ACTION_CANCEL_FRIEND), got)
    }
}
