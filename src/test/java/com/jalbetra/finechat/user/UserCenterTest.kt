/*
 * Covers another user's page with its menu and tabs, the album viewer and the blog detail screen.
 * Most tests sign the peer in first and create data under that account straight through the
 * services (post, checkGoods). They then sign in a second number and open the peer's page with
 * openPage, so everything is seen by another user. Checks read the screen through Ui and the
 * server through the services or BackendServer.LOG. findViewsWithId at the end gathers every
 * visible view with one id, which findViewById cannot do when list rows repeat an id.
 */
package com.jalbetra.finechat.user

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.jalbetra.finechat.Backend
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.blog.remote.BlogService
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.message.remote.BlacklistService
import com.jalbetra.finechat.mine.model.Account
import com.jalbetra.finechat.mine.remote.MineService
import com.jalbetra.finechat.publish.remote.PublishService
import com.jalbetra.finechat.user.ui.BlogDetailFragment
import com.jalbetra.finechat.user.ui.PersonalPhotoAlbum
import com.jalbetra.finechat.user.ui.UserCenterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog
import server.BackendServer
import com.dorritra.framework.R as FR

/** J1 another user's page (J2 posts, J3 album, J4 goods tabs), J5 the album post viewer, J6 a blog's detail. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class UserCenterTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun start() { Ui.start() }

    /**
     * Posts as whoever is signed in at the call, so a peer's posts must be made before the viewer
     * signs in. Returns the new blog's id.
     */
    private fun post(desc: String, imgs: String? = null, goodsIds: String? = null): Long =
        RetrofitService.createService(PublishService::class.java).publishBlog(System.currentTimeMillis(), 1, imgs, null,
            null, null, null, desc, null, null, null, null, null, null, goodsIds).blockingFirst().body()!!.data!!.blog.id

    /** Opens [peer]'s page as the app does (UserCenterActivity.startActivity, posted 100 ms later). */
    private fun openPage(peer: Account): Activity {
        // The profile is read as the viewer, who is signed in by now, so fields such as isContact
        // are the viewer's.
        UserCenterActivity.startActivity(Ui.host(), Ui.profile(peer.uid), 0)
        // Ui.started waits out the delayed start and builds the screen from the intent that was
        // asked for.
        val page = Ui.started()
        assertEquals(UserCenterActivity::class.java, page.javaClass)
        // The peer's default name, 用户 followed by the phone, showing means the page has loaded.
        assertTrue(Backend.screen(page), Backend.waitFor { Ui.find(page.window.decorView, "用户${peer.user!!.phone}") != null })
        return page
    }

    @Test
    fun pageShowsTheirPostsAndAddsAndDropsThemAsFriend() {
        val peer = Backend.signIn("13800030101")
        post("他的第一条动态")
        Backend.signIn("13800030102")
        val page = openPage(peer)
        assertTrue(Backend.screen(page), Ui.shows(page, "他的第一条动态"))
        // The posts tab title carries the count.
        assertTrue(Backend.screen(page), Ui.shows(page, "帖子 1"))
        Ui.tap(page, "加好友")
        assertTrue(Backend.screen(page), Ui.shows(page, app.getString(R.string.chat_del_friend)))
        // Read as the viewer, so it reflects this add.
        assertTrue(Ui.profile(peer.uid).isContact)
        Ui.tap(page, app.getString(R.string.chat_del_friend))      // the same button takes it back
        assertTrue(Backend.screen(page), Ui.shows(page, "加好友"))
        assertTrue(!Ui.profile(peer.uid).isContact)
    }

    @Test
    fun menuSetsRemarkHidesPostsReportsAndBlacklists() {
        val peer = Backend.signIn("13800030103")
        Backend.signIn("13800030104")
        val page = openPage(peer)
        // Each action reopens the settings dialog and taps its item.
        fun menu(item: String) {
            page.findViewById<View>(R.id.img_settings_report).performClick()
            Ui.tap(Ui.dialog(), item)
        }
        menu("修改备注")
        // Ui.dialog returns the latest dialog, which is now the remark input and no longer the
        // menu.
        Ui.dialog().findViewById<EditText>(FR.id.dialogEdit).setText("老王")
        Ui.dialog().findViewById<TextView>(FR.id.dialogRight).performClick()
        // The remark replaces the name shown on the page.
        assertTrue(Backend.screen(page), Ui.shows(page, "老王"))

        menu("不看TA的帖子")
        assertTrue(Backend.waitFor { Ui.toast() == "设置成功" })
        page.findViewById<View>(R.id.img_settings_report).performClick()
        assertTrue(Ui.find(Ui.dialog(), "看TA的帖子") != null)       // the action turns into its undo
        // Closed by hand because only the item text was checked, so the next menu call finds the
        // new menu.
        ShadowDialog.getLatestDialog().dismiss()

        menu("举报")
        Ui.dialog().findViewById<EditText>(FR.id.dialogEdit).setText("骚扰")
        Ui.dialog().findViewById<TextView>(FR.id.dialogRight).performClick()
        // The report is checked in the server log; the suffix match ignores whatever prefix the
        // log line has.
        assertTrue(Backend.waitFor { synchronized(BackendServer.LOG) { BackendServer.LOG.any { it.endsWith("reported user ${peer.uid}: 骚扰") } } })

        menu("加入黑名单")
        Ui.dialog().findViewById<TextView>(FR.id.dialogRight).performClick()
        // Blacklisting closes the page.
        assertTrue(Backend.waitFor { page.isFinishing })
        val blacklist = RetrofitService.createService(BlacklistService::class.java).getBlacklist().blockingFirst().body()!!.data!!
        // Matched on the text form of the list, so no item type is needed.
        assertTrue(blacklist.toString(), blacklist.toString().contains(peer.uid))
    }

    @Test
    fun albumOpensTheViewerAtTheTappedPost() {
        val peer = Backend.signIn("13800030105")
        post("第一张图", "[\"blog/a.jpg\"]")
        post("第二张图", "[\"blog/b.jpg\"]")
        Backend.signIn("13800030106")
        val page = openPage(peer)
        // The album tab title counts both posts.
        assertTrue(Backend.screen(page), Ui.shows(page, "相册 2"))
        // Pager index 1 is the album tab; index 2, used below, is goods.
        page.findViewById<ViewPager>(R.id.viewpager).currentItem = 1
        assertTrue(Backend.waitFor { page.window.decorView.findViewsWithId(R.id.ivUserAlbum).size == 2 })
        // The first thumbnail is the later post, which is why the viewer must show 第二张图.
        Ui.click(page.window.decorView.findViewsWithId(R.id.ivUserAlbum)[0])
        val viewer = Backend.follow(page)
        assertTrue(Backend.screen(viewer), (viewer as FragmentActivity).supportFragmentManager.fragments.any { it is PersonalPhotoAlbum })
        assertTrue(Backend.screen(viewer), Ui.shows(viewer, "第二张图"))
    }

    @Test
    fun goodsTabListsWhatTheyEndorse() {
        val peer = Backend.signIn("13800030107")
        // checkGoods makes a goods entry for the peer from a text with a link; its id is then
        // endorsed by a post.
        val goods = RetrofitService.createService(MineService::class.java)
            .checkGoods(peer.uid, "好用的杯子 https://item.example/cup").blockingFirst().body()!!.data!!.goods!!
        post("推荐杯子", goodsIds = goods.id.toString())
        Backend.signIn("13800030108")
        val page = openPage(peer)
        assertTrue(Backend.screen(page), Ui.shows(page, "代言 1"))
        page.findViewById<ViewPager>(R.id.viewpager).currentItem = 2
        assertTrue(Backend.screen(page), Ui.shows(page, "好用的杯子"))
    }

    @Test
    fun aDeletedBlogsDetailSaysItIsGone() {
        Backend.signIn("13800030109")
        val id = post("马上删除")
        // The detail is opened by id after the blog is gone, and the screen must answer with the
        // 动态不存在 toast.
        RetrofitService.createService(BlogService::class.java).deleteBlog(id).blockingFirst()
        CommonFragmentActivity.startActivity(Ui.host(), "详情", BlogDetailFragment::class.java, android.os.Bundle(), id)
        Ui.started()
        assertTrue(Backend.waitFor { Ui.toast() == "动态不存在" })
    }

    @Test
    fun aBlogHandedOverWholeShowsInItsDetail() {
        Backend.signIn("13800030110")
        val blog = RetrofitService.createService(BlogService::class.java).getBlogDetail(post("整篇带过去")).blockingFirst().body()!!.data!!
        // Here the whole blog goes in EXTRA_BLOG instead of an id; Backend.screen renders the
        // screen as text, in which the post's text must appear.
        CommonFragmentActivity.startActivity(Ui.host(), "详情", BlogDetailFragment::class.java,
            android.os.Bundle().apply { putParcelable(BlogDetailFragment.EXTRA_BLOG, blog) })
        val detail = Ui.started()
        assertTrue(Backend.screen(detail), Backend.waitFor { "整篇带过去" in Backend.screen(detail) })
    }
}

private fun View.findViewsWithId(id: Int): List<View> {
    val out = mutableListOf<View>()
    fun walk(v: View) {
        // Only visible views count, but unlike Ui.find an invisible parent is still walked, so a
        // visible child under it is counted.
        if (v.id == id && v.visibility == View.VISIBLE) out += v
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(this)
    return out
}
