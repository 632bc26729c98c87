/*
 * Exercises the Me section's list and settings screens against the test backend. Each test signs
 * in and prepares data, either through the Retrofit services as some user or as local files. It
 * then opens the screen, drives its views, and checks both what the screen shows and what the
 * server, the account or local storage holds afterwards. Several tests sign in a second user after
 * creating data as the first, so the data belongs to one account and is viewed from another. The
 * Ui.start hook runs before every test.
 */
package com.jalbetra.finechat.mine

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.dorritra.framework.utils.FileUtils
import com.jalbetra.finechat.Backend
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.blog.remote.BlogService
import com.jalbetra.finechat.find.remote.ChannelInterface
import com.jalbetra.finechat.message.manager.IMConversationManager
import com.jalbetra.finechat.message.remote.FriendListService
import com.jalbetra.finechat.mine.ui.CustomTagActivity
import com.jalbetra.finechat.mine.ui.FavoriteBlogsFragment
import com.jalbetra.finechat.mine.ui.ILoveBlogsFragment
import com.jalbetra.finechat.mine.ui.MeChannelFragment
import com.jalbetra.finechat.mine.ui.PhoneChangeFragment
import com.jalbetra.finechat.mine.ui.PrivateFragment
import com.jalbetra.finechat.user.Ui
import com.jalbetra.finechat.user.ui.ClearCacheFragment
import com.jalbetra.finechat.user.ui.MsgNotificationFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import server.BackendServer
import java.io.File
import com.dorritra.framework.R as FR

/** J13 clear cache, J14 notification switches, J22 custom tag, J24/J25 phone binding, J26 liked/favourites, J27 my channels, J28 privacy. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class MineListsTest {
    /**
     * A getter, so each use fetches the current test's application instead of one cached across
     * tests.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun start() { Ui.start() }

    @Test
    fun clearCacheEmptiesTheVideoCacheAfterConfirming() {
        Backend.signIn("13800030401")
        // A 4 KB file in the video cache dir, with the dir created first, gives the clear
        // something to delete.
        val video = File(FileUtils.getVideoCacheDir(app), "v.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096)) }
        val screen = Ui.open(ClearCacheFragment::class.java, "清除缓存")
        Ui.tap(screen, "视频缓存")
        // The confirm button's id comes from the framework library's resources (FR), not the app's
        // R.
        Ui.dialog().findViewById<TextView>(FR.id.dialogRight).performClick()
        assertFalse(video.exists())
    }

    @Test
    fun notificationSwitchesAreKeptAndApplied() {
        Backend.signIn("13800030402")
        var screen = Ui.open(MsgNotificationFragment::class.java, "消息通知")
        screen.findViewById<View>(R.id.msgNotificationVoice).performClick()     // sound is on until switched off
        screen.findViewById<View>(R.id.msgNotificationShock).performClick()
        // The switches act on IMConversationManager's static flags straight away.
        assertFalse(IMConversationManager.soundEnable)
        assertTrue(IMConversationManager.vibratorEnable)
        // Reopening the screen proves the choices were persisted, not just held by the old
        // fragment.
        screen = Ui.open(MsgNotificationFragment::class.java, "消息通知")
        assertFalse(screen.findViewById<android.widget.CompoundButton>(R.id.msgNotificationVoice).isChecked)
        assertTrue(screen.findViewById<android.widget.CompoundButton>(R.id.msgNotificationShock).isChecked)
    }

    @Test
    fun customTagIsSavedWithItsColour() {
        val me = Backend.signIn("13800030403")
        val tag = Backend.launch(Intent(app, CustomTagActivity::class.java))
        // Waits until Next is enabled before typing, treating that as the screen having finished
        // loading.
        assertTrue(Backend.waitFor { tag.findViewById<TextView>(R.id.tvNext).isEnabled })
        tag.findViewById<EditText>(R.id.dtInputTag).setText("摄影达人")
        // The preview mirrors the input as it is typed.
        assertEquals("摄影达人", tag.findViewById<TextView>(R.id.tvPreviewTag).text.toString())
        tag.findViewById<RadioButton>(R.id.rbThree).performClick()
        tag.findViewById<TextView>(R.id.tvNext).performClick()
        assertTrue(Backend.waitFor { tag.isFinishing })
        val saved = Ui.profile(me.uid).tag!!
        // The third colour choice is stored as this hex value, together with the text.
        assertEquals("摄影达人" to "5CC98A", saved.tag to saved.bg)
        val again = Backend.launch(Intent(app, CustomTagActivity::class.java))
        // A fresh launch loads the saved tag back, with the third colour checked and the text
        // filled in.
        assertTrue(Backend.waitFor { again.findViewById<RadioButton>(R.id.rbThree).isChecked })
        assertEquals("摄影达人", again.findViewById<EditText>(R.id.dtInputTag).text.toString())
    }

    @Test
    fun phoneIsBoundWithACodeAndAnAreaPicked() {
        Backend.signIn("13800030404")
        val bind = Ui.open(PhoneChangeFragment::class.java, "绑定手机号")
        Ui.tap(bind, "+86")
        val areas = Ui.started()
        // E on the index brings up Egypt, the first country in E
        val letters = areas.findViewById<View>(R.id.shareAddContactSidebar)
        // The sidebar is treated as 26 equal letter slots. A y of height × 4.5 / 26 lands in the
        // middle of the fifth slot, E: A is centred at 0.5, B at 1.5, and so on up to E at 4.5.
        letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, letters.height * 4.5f / 26, 0))
        assertTrue(Backend.screen(areas), Backend.waitFor { Ui.find(areas.window.decorView, "埃及 +20") != null })
        Ui.tap(areas, "中国香港 +852")
        assertEquals("+852", bind.findViewById<TextView>(R.id.tvAreaCodeToChoose).text.toString())
        bind.findViewById<EditText>(R.id.etPhoneContent).setText("13800030499")
        bind.findViewById<TextView>(R.id.tvGetVerificationCode).performClick()
        // The server's log is read under its own lock, since the server thread may append to it
        // concurrently.
        assertTrue(Backend.waitFor { synchronized(BackendServer.LOG) { BackendServer.LOG.any { it.startsWith("SMS to 13800030499") } } })
        // Picks a code that cannot be the real one: 111111 if the sent code is 000000, otherwise
        // 000000. That way the wrong-code path is always taken first.
        bind.findViewById<EditText>(R.id.etVerificationCode).setText(if (Backend.smsCode("13800030499") == "000000") "111111" else "000000")
        bind.findViewById<TextView>(R.id.tvChangeConfirm).performClick()
        assertTrue(Backend.waitFor { Ui.toast() == "验证码错误" })
        bind.findViewById<EditText>(R.id.etVerificationCode).setText(Backend.smsCode("13800030499"))
        bind.findViewById<TextView>(R.id.tvChangeConfirm).performClick()
        assertTrue(Backend.waitFor { bind.isFinishing })
        // The new phone must show both in the local account and in the server-side profile.
        assertEquals("13800030499", FCAccount.mInstance.curAccount!!.user!!.phone)
        assertEquals("13800030499", Ui.profile(FCAccount.mInstance.uid!!).phone)
    }

    @Test
    fun likedAndFavouriteListsShowThoseBlogs() {
        Backend.signIn("13800030405")
        val liked = Backend.publish("赞过的这条")
        val kept = Backend.publish("收藏的这条")
        // The posts belong to the first user; the second one likes one post and favourites the
        // other.
        Backend.signIn("13800030406")
        val blogs = RetrofitService.createService(BlogService::class.java)
        blogs.blogAction("like", liked.toString()).blockingFirst()
        blogs.favoriteBlog(kept).blockingFirst()
        val likes = Ui.open(ILoveBlogsFragment::class.java, "我赞过的")
        assertTrue(Backend.screen(likes), Ui.shows(likes, "赞过的这条"))
        // The favourited post must not appear in the liked list.
        assertTrue(Ui.find(likes.window.decorView, "收藏的这条") == null)
        val favourites = Ui.open(FavoriteBlogsFragment::class.java, "我的收藏")
        assertTrue(Backend.screen(favourites), Ui.shows(favourites, "收藏的这条"))
    }

    @Test
    fun myChannelsListsTheOnesICreatedAndDeletes() {
        val me = Backend.signIn("13800030407")
        val channels = RetrofitService.createService(ChannelInterface::class.java)
        channels.createChannel(me.uid, "TU私人频道", "", 1, 0).blockingFirst()
        // The two channels differ in the last argument, and the list below must mark one private
        // and one public.
        channels.createChannel(me.uid, "TU公共频道", "", 1, 1).blockingFirst()
        val mine = Ui.open(MeChannelFragment::class.java, "我的频道")
        Ui.tap(mine, "我创建的频道")
        val own = Ui.started()
        assertTrue(Backend.screen(own), Ui.shows(own, "(私人)") && Ui.shows(own, "(公共)"))
        var row = Ui.find(own.window.decorView, "TU私人频道")!!
        // Climbs parents from the name's text to the row layout, so it clicks that row's own
        // delete button and not another's.
        while (row.id != R.id.llTextChannel) row = row.parent as View
        row.findViewById<View>(R.id.btnDelete).performClick()
        assertTrue(Backend.waitFor { Ui.find(own.window.decorView, "TU私人频道") == null })
        // Only the deleted channel goes; the other one stays.
        assertTrue(Ui.find(own.window.decorView, "TU公共频道") != null)
    }

    @Test
    fun privacyListsWhomIBlockedAndWhosePostsIHide() {
        val peer = Backend.signIn("13800030408")
        Backend.signIn("13800030409")
        val friends = RetrofitService.createService(FriendListService::class.java)
        friends.blackOne(peer.uid).blockingFirst()
        // Blocks the peer and sets the hide-posts status to 1 for them, so each privacy list
        // should hold that one user.
        friends.seaStatus(peer.uid, 1).blockingFirst()
        CommonFragmentActivity.Launcher(Ui.host()).setTitle("隐私").setFragmentCls(PrivateFragment::class.java).launch()
        val privacy = Ui.started()
        // The blacklist row's label comes from resources, while the other row is matched
        // literally. Both lists must show the name the backend gave the peer, built from its phone
        // number.
        for (row in listOf(app.getString(R.string.black_list), "不看TA的帖子")) {
            Ui.tap(privacy, row)
            val list = Ui.started()
            // The row label is prefixed to the screen dump, so a failure says which list was
            // wrong.
            assertTrue(row + Backend.screen(list), Ui.shows(list, "用户13800030408"))
        }
    }
}
