package com.jalbetra.finechat.main

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.TabHost
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import com.jalbetra.finechat.Backend
import com.jalbetra.finechat.R
import com.jalbetra.finechat.home.Feeds
import com.jalbetra.finechat.main.ui.MainActivity
import com.jalbetra.finechat.publish.ui.PublishActivity
import com.jalbetra.finechat.user.Ui
import com.jalbetra.finechat.user.ui.UserCenterFragment
import com.jalbetra.finechat.video.VideoListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

/** MainActivity and MainFragment: the bottom tabs, re-tap refresh, the video tab's author page, the publish tab, the message tip. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class MainTabsTest {
    private fun fragments(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    /** Taps the bottom tab [title] (MainFragment's own tab views carry the click). */
    private fun tab(main: Activity, title: String) {
        fun walk(v: View): View? = if (v is TextView && v.text.toString() == title && v.hasOnClickListeners()) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { walk(g.getChildAt(it)) } }
        Feeds.tap(walk(main.window.decorView) ?: throw AssertionError("no tab $title"))
    }

    @Test
    fun bottomTabsRefreshOnRetapPageToTheAuthorAndOpenPublish() {
        val app = Backend.startApp()
        val author = Backend.signIn("13800020001", "视频作者甲")
        Feeds.video("主屏的视频")
        Backend.signIn("13800020002")
        val main = Backend.launch(Intent(app, MainActivity::class.java)) as MainActivity
        assertTrue(Backend.screen(main), Backend.waitFor { "主屏的视频" in Backend.screen(main) })
        // re-tapping the current tab refreshes its page: a post made meanwhile shows up
        Backend.publish("刷新后才有的动态")
        tab(main, "首页")
        assertTrue(Backend.screen(main), Backend.waitFor { "刷新后才有的动态" in Backend.screen(main) })

        val tabs = main.findViewById<TabHost>(R.id.mainTabHost)
        tab(main, "视频")
        assertEquals("video", tabs.currentTabTag)
        val videos = fragments(main.supportFragmentManager).first { it is VideoListFragment }
        assertTrue(Backend.waitFor { videos.isVisible && Ui.find(videos.requireView(), "主屏的视频") != null })
        assertEquals(View.VISIBLE, videos.requireView().findViewById<View>(R.id.feedVideoTitle).visibility)
        // the avatar pages to the author (the swipe is on while the video tab shows)
        val pager = main.findViewById<ViewPager>(R.id.pager)
        Feeds.tap(videos.requireView().findViewById(R.id.ivAvatar))
        assertTrue(Backend.waitFor { pager.currentItem == 1 })
        val center = fragments(main.supportFragmentManager).first { it is UserCenterFragment }
        assertTrue(Backend.screen(main), Backend.waitFor { Ui.find(center.requireView(), author.user!!.name!!) != null })
        main.onBackPressed()
        assertEquals(0, pager.currentItem)
        // re-tapping the video tab reloads the videos: one posted meanwhile comes first
        Backend.signIn("13800020001", "视频作者甲")
        Feeds.video("后来的视频")
        Backend.signIn("13800020002")
        tab(main, "视频")
        assertTrue(Backend.waitFor { Ui.find(videos.requireView(), "后来的视频") != null })

        // publish opens the publish screen and keeps the tab
        tab(main, "发布")
        assertEquals(PublishActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
        assertEquals("video", tabs.currentTabTag)
        // on the message tab the in-app message tip is not shown and is removed
        assertTrue(main.shouldShowMessageTip())
        tab(main, "消息")
        assertFalse(main.shouldShowMessageTip())
        assertTrue(main.shouldRemoveMessageTip())
    }
}
