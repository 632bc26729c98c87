/*
 * Plays one user's path through the full-screen video feed: like, follow, report and chat, then a
 * swipe to the author page and back out. An author signs in and posts a video through Feeds, then
 * a second user signs in and opens VideoListActivity at index 0. Each action goes through
 * Feeds.tap on the row's own views and is checked on screen and on the server. The steps share one
 * row and one pager, so their order matters: the author page is reached only after the feed
 * actions.
 */
package com.jalbetra.finechat.video

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.jalbetra.finechat.Backend
import com.jalbetra.finechat.R
import com.jalbetra.finechat.home.Feeds
import com.jalbetra.finechat.message.ui.ChatDetailActivity
import com.jalbetra.finechat.user.Ui
import com.jalbetra.finechat.user.ui.UserCenterFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog

/** J24/J25: the full-screen video feed in VideoListActivity, its per-video actions and the author page. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class VideoListTest {
    @Test
    fun videoFeedLikesFollowsReportsChatsAndPagesToTheAuthor() {
        val app = Backend.startApp()
        val author = Backend.signIn("13800020101", "视频作者乙")
        val id = Feeds.video("全屏的视频")
        val me = Backend.signIn("13800020102")
        val screen = Backend.launch(Intent(app, VideoListActivity::class.java).putExtra(VideoListFragment.EXTRA_CUR_INDEX, 0))
        // Climbs from the video's title to the RecyclerView's direct child, the row whose views
        // the later steps use.
        fun item() = screen.window.decorView.let { Ui.find(it, "全屏的视频") }?.let { v ->
            var p: View = v; while (p.parent !is RecyclerView) p = p.parent as View; p }
        assertTrue(Backend.screen(screen), Backend.waitFor { item() != null })
        val row = item()!!
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.ivBack).visibility)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.ivChat2).visibility)   // this host shows the comment box

        Feeds.tap(row.findViewById(R.id.ivLike))
        // The like is waited for on the server; after that the same row's count must already read
        // 1.
        assertTrue(Backend.waitFor { Feeds.blog(id).likeCount == 1 })
        assertEquals("1", row.findViewById<TextView>(R.id.tvLikeCount).text.toString())
        Feeds.tap(row.findViewById(R.id.ivAdd))
        // Following hides the add button, and the server then lists the author as a contact.
        assertTrue(Backend.waitFor { row.findViewById<View>(R.id.ivAdd).visibility == View.GONE })
        assertTrue(Feeds.blog(id).author!!.isContact)

        Feeds.tap(row.findViewById(R.id.ivMore))
        val menu = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.dialogList)
        // The first item of the more menu opens the report dialog.
        menu.performItemClick(null, 0, 0)
        val report = Ui.dialog()
        report.findViewById<EditText>(R.id.dialogEdit).setText("内容低俗")
        Feeds.tap(report.findViewById(R.id.dialogRight))
        // Feeds.logged looks in the server log for the reporter, the blog and the reason.
        assertTrue(Backend.waitFor { Feeds.logged("${me.uid} reported blog $id: 内容低俗") })
        assertTrue(Backend.waitFor { Ui.toast() == "举报成功" })

        Feeds.tap(row.findViewById(R.id.ivChat2))
        // Only the request to open ChatDetailActivity is checked; the screen is never built.
        assertEquals(ChatDetailActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)

        // the user starts swiping towards the author page, then taps the avatar
        val pager = screen.findViewById<ViewPager>(R.id.pager)
        // A 50 px drag starts the swipe without finishing it; the avatar tap must still bring the
        // pager to page 1.
        pager.beginFakeDrag(); pager.fakeDragBy(-50f); pager.endFakeDrag()
        Feeds.tap(row.findViewById(R.id.ivAvatar))
        assertTrue(Backend.waitFor { pager.currentItem == 1 })
        // The author page is a UserCenterFragment inside this same activity.
        val center = (screen as androidx.fragment.app.FragmentActivity).supportFragmentManager.fragments.first { it is UserCenterFragment }
        assertTrue(Backend.screen(screen), Backend.waitFor { Ui.find(center.requireView(), author.user!!.name!!) != null })
        // The first back returns the pager to the feed, and only the second finishes the activity.
        screen.onBackPressed()
        assertEquals(0, pager.currentItem)
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
    }
}
