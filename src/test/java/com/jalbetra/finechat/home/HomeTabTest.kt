/*
 * Drives the home tab end to end under Robolectric. Each test starts the app through Backend,
 * signs accounts in to publish or to view, and opens MainActivity with main(). It then finds pages
 * by walking the fragment tree and polls their TitanAdapter data with Backend.waitFor until the
 * server's posts appear. The helpers share one piece of state, home, so each main() call finishes
 * the screen the previous call opened. Assertions read adapter ids, intents recorded by
 * Robolectric shadows, and values kept in ShareParamUtils.
 */
package com.jalbetra.finechat.home

import android.app.Activity
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.dorritra.framework.utils.Constant
import com.dorritra.framework.utils.JsonUtil
import com.dorritra.framework.utils.ShareParamUtils
import com.jalbetra.finechat.Backend
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.adapter.vh.child.BlogFooterVH
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.base.ui.StartFragmentActivity
import com.jalbetra.finechat.find.fragment.ChannelSearchFragment
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.home.fragment.RecommendFragment
import com.jalbetra.finechat.home.fragment.WorldFragmentV2
import com.jalbetra.finechat.home.ui.DynamicListFragment
import com.jalbetra.finechat.main.ui.MainActivity
import com.jalbetra.finechat.mine.model.Update
import com.jalbetra.finechat.publish.publisher.PublishTask
import com.jalbetra.finechat.publish.publisher.Publisher
import com.jalbetra.finechat.user.Ui
import com.jalbetra.finechat.user.ui.UserCenterActivity
import com.youzan.titan.TitanAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The home tab (HomeFragment) and its pages: J1 search, refresh by tab, back to the feed on publish, J2, J4–J7, J9. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class HomeTabTest {
    /**
     * A getter, so every use reads the running Robolectric application; the cast requires it to be
     * the app's App class.
     */
    private val app get() = RuntimeEnvironment.getApplication() as com.jalbetra.finechat.App

    /**
     * Flattens the fragment tree depth-first, listing each fragment before its child manager's
     * fragments. This finds pages nested inside pager fragments; a manager with no fragments gives
     * an empty list.
     */
    private fun fragments(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    /**
     * Returns the first fragment of type T anywhere in the tree. first throws when no such
     * fragment is attached yet, and the cast fails if the activity is not a FragmentActivity.
     */
    private inline fun <reified T : Fragment> page(a: Activity): T =
        fragments((a as FragmentActivity).supportFragmentManager).first { it is T } as T

    /**
     * Null before the first main() call; afterwards it holds the last opened home screen so the
     * next call can finish it.
     */
    private var home: Activity? = null

    /** The home screen opened anew: the one before was left (MainActivity is singleTask, so it would come back instead). */
    private fun main() = Backend.launch(Intent(app, MainActivity::class.java).also { home?.finish() }).also { home = it }

    /**
     * requireView throws if RecommendFragment has no view yet, so this is only called after main()
     * has returned the screen.
     */
    private fun recommendList(main: Activity) = page<RecommendFragment>(main).requireView().findViewById<RecyclerView>(R.id.recyclerView)

    @Test
    fun recommendFeedShowsAnothersPostAndItsLikeReachesTheServer() {
        Backend.startApp()
        Backend.signIn("13800020302")
        // The account that later views the feed publishes this post itself, so the deletion near
        // the end is made by the post's owner. Feeds.blog turns the returned id into a Blog.
        val mine = Feeds.blog(Backend.publish("我要删掉的"))
        // Sign-in order matters: a second account publishes the post the feed must show, then the
        // viewer signs back in.
        Backend.signIn("13800020301", "推荐作者")
        val id = Backend.publish("推荐里的动态")
        Backend.signIn("13800020302")
        val main = main()
        val list = recommendList(main)
        // data can be null before the first load, hence orEmpty. Backend.screen(main) is the
        // failure message, giving the screen's text.
        assertTrue(Backend.screen(main), Backend.waitFor { (list.adapter as TitanAdapter<*>).data.orEmpty().any { (it as Blog).id == id } })
        assertTrue(Backend.waitFor { Feeds.holders(list).any { it is BlogFooterVH } })
        // first picks the topmost footer holder; its like must land on the newest post, which is
        // the id checked next.
        Feeds.tap(Feeds.holders(list).first { it is BlogFooterVH }.itemView.findViewById(R.id.blogItemLike))   // the newest post's
        // The like count is read back from the server, so the tap must have reached it, not just
        // changed the view.
        assertTrue(Backend.waitFor { Feeds.blog(id).likeCount == 1 })
        // a blog deleted elsewhere leaves the feed
        assertTrue(mine.id in (list.adapter as TitanAdapter<*>).data.orEmpty().map { (it as Blog).id })
        // The delete goes through BlogVM instead of the list's own UI, so the list must drop the
        // post on its own.
        com.jalbetra.finechat.blog.vm.BlogVM().deleteBlog(mine)
        assertTrue(Backend.waitFor { mine.id !in (list.adapter as TitanAdapter<*>).data.orEmpty().map { (it as Blog).id } })
    }

    @Test
    fun searchOpensChannelSearchAndTheSameCityGridRefreshesAndOpensTheDiscoverStream() {
        Backend.startApp()
        val me = Backend.signIn("13800020201", "同城的我")
        // Feeds.image returns the new post's id; the grid is compared by ids, not by text.
        val first = Feeds.image("同城第一条")
        val main = main()
        Feeds.tap(main.findViewById(R.id.searchEntry))
        // follow returns the activity the tap started; search must be a CommonFragmentActivity
        // hosting ChannelSearchFragment.
        val search = Backend.follow(main)
        assertEquals(CommonFragmentActivity::class.java, search.javaClass)
        assertTrue((search as FragmentActivity).supportFragmentManager.fragments.any { it is ChannelSearchFragment })
        search.finish()

        // The pager is switched to index 2 before WorldFragmentV2 is looked up and its grid read.
        main.findViewById<ViewPager>(R.id.homeViewPager).currentItem = 2
        val grid = page<WorldFragmentV2>(main).requireView().findViewById<RecyclerView>(R.id.worldListView)
        // Rereads the adapter on every call, so each waitFor poll sees the current data.
        fun shown() = (grid.adapter as TitanAdapter<*>).data.orEmpty().map { (it as Blog).id }
        assertTrue(Backend.waitFor { first in shown() })
        // re-tapping the home tab refreshes the page it shows
        val second = Feeds.image("同城第二条")
        // Re-tapping the selected bottom tab must reload the visible page: the newer post first,
        // then the older one.
        Ui.tap(main, "首页")
        assertTrue(Backend.waitFor { shown().take(2) == listOf(second, first) })

        // a picture opens the "发现" stream: the blog, then the server's recommendations
        grid.scrollToPosition(0)
        // The predicate is never true, so this only waits the given time for the scroll and layout
        // to settle, and its result is ignored.
        Backend.waitFor(300) { false }
        // customHeaderNum counts header rows before the data. After the refresh, position
        // customHeaderNum holds the second post, so customHeaderNum + 1 is the first post, the one
        // the stream must start with.
        Feeds.tap(grid.findViewHolderForAdapterPosition((grid.adapter as TitanAdapter<*>).customHeaderNum + 1)!!.itemView.findViewById(R.id.imageView))
        val stream = Backend.follow(main)
        assertEquals(StartFragmentActivity::class.java, stream.javaClass)
        assertTrue((stream as FragmentActivity).supportFragmentManager.fragments.any { it is DynamicListFragment })
        assertEquals("发现", stream.findViewById<TextView>(R.id.tv_title_content).text.toString())
        assertTrue(Backend.screen(stream), "同城第一条" in Backend.screen(stream))
        val streamList = stream.findViewById<RecyclerView>(R.id.trv_recommend_list)
        // The stream opens on the tapped blog and also lists the other post from the server.
        assertTrue(Backend.waitFor { (streamList.adapter as TitanAdapter<*>).data.orEmpty().map { (it as Blog).id }.let { it.first() == first && second in it } })
        stream.finish()
        // the avatar opens the author's page
        Feeds.tap(grid.findViewHolderForAdapterPosition((grid.adapter as TitanAdapter<*>).customHeaderNum)!!.itemView.findViewById(R.id.ivAvatar))
        // Feeds.next yields the started Intent, not an activity, so its component and parcelable
        // extra are checked.
        val center = Feeds.next()
        assertEquals(UserCenterActivity::class.java.name, center.component!!.className)
        assertEquals(me.uid, center.getParcelableExtra<com.jalbetra.finechat.mine.model.User>(UserCenterActivity.EXTRA_ACCOUNT)!!.uid)
    }

    @Test
    fun withNotificationsOffThePromptOpensTheAppsSettings() {
        Backend.startApp()
        Backend.signIn("13800020401")
        // The shadow NotificationManager reports notifications as disabled; opening the home
        // screen must then show the prompt.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val main = main()
        val prompt = Ui.dialog()
        assertTrue(prompt.findViewById<TextView>(R.id.dialogContent).text.startsWith("为了能及时收到消息提醒"))
        Ui.tap(prompt, "去设置")
        // The intent may be recorded on the application or on the activity, depending on which
        // context started it, so both shadows are checked.
        val settings = shadowOf(app).nextStartedActivity ?: shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The package URI scopes the system settings page to this app.
        assertEquals("package:${app.packageName}", settings.dataString)
    }

    @Test
    fun publishBannerShowsAnOfflineFailureAndTheUnfinishedPublishResumesOnRetry() {
        Backend.startApp()
        Backend.signIn("13800020501")
        // Starts with no pending publish task, so the banner begins hidden.
        Publisher.currentTask = null
        val main = main()
        val banner = page<RecommendFragment>(main).requireView().findViewById<View>(R.id.commPublishView)
        assertEquals(View.GONE, banner.visibility)
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Kept so the same network can be restored after the offline publish.
        val online = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // With no active network, the publish must fail with the offline message.
        cm.setActiveNetworkInfo(null)
        // Positional arguments as the publish screen passes them: only a timestamp and text are
        // set, and the rest are null or 0.
        Publisher.publish(PublishTask(null, System.currentTimeMillis(), "断网时写的", null, null, null, null, null, null, null, 0,
            null, null, null, null, null), "blog")   // as the publish screen does
        assertTrue(Backend.waitFor { banner.visibility == View.VISIBLE && Ui.find(banner, "当前无网络") != null })
        // Connectivity is back, but the failed task must survive for the reopened screen to offer
        // it.
        cm.setActiveNetworkInfo(online)

        // the home screen opened again offers the unfinished post
        val again = main()
        val offer = page<RecommendFragment>(again).requireView().findViewById<View>(R.id.commPublishView)
        assertTrue(Backend.waitFor { offer.visibility == View.VISIBLE && Ui.find(offer, "有一条内容未发布完成") != null })
        // Leaving page 0 first lets the next check prove that the publish switched the pager back.
        val pager = again.findViewById<ViewPager>(R.id.homeViewPager).apply { currentItem = 2 }
        Feeds.tap(offer.findViewById(R.id.publishProgressRetry))
        assertTrue(Backend.waitFor { pager.currentItem == 0 })   // a publish brings home back to the feed
        val list = recommendList(again)
        assertTrue(Backend.waitFor { offer.visibility == View.GONE && ((list.adapter as TitanAdapter<*>).data.orEmpty().firstOrNull() as? Blog)?.desc == "断网时写的" })
        // A finished publish clears the current task.
        assertTrue(Backend.waitFor { Publisher.currentTask == null })
    }

    @Test
    fun aDownloadedUpdateIsPromptedOnceAndInstalledAndAMissingOneIsDownloaded() {
        Backend.startApp()
        Backend.signIn("13800020601")
        // A 100-byte file in the cache dir is enough, because only its path is stored as the
        // downloaded package.
        val apk = File(app.cacheDir, "come-9.9.9.apk").apply { writeBytes(ByteArray(100)) }
        // Update's positional fields are version, download URL, title, notes, then 0 and 24; the
        // note below reads 24 as promptDuration hours.
        ShareParamUtils.putString("STORAGE_UPDATE", JsonUtil.with().toJson(Update("9.9.9", "${Backend.url}apk/9.9.9", "发现新版本", "修复问题", 0, 24)))
        // With a package path stored, start offers to install rather than download.
        ShareParamUtils.putString(Constant.UPDATE_APK, apk.path)
        val main = main()
        val prompt = Ui.dialog()
        assertTrue(Ui.find(prompt, "发现新版本") != null)
        Feeds.tap(prompt.findViewById(R.id.dialogRight))
        // Same two-shadow lookup as for the settings intent.
        val install = shadowOf(app).nextStartedActivity ?: shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // snoozed for promptDuration hours: the next start does not ask again
        assertTrue(JsonUtil.with().fromJson(ShareParamUtils.getString("STORAGE_UPDATE"), Update::class.java)!!.createAt > System.currentTimeMillis())
        // Clears recorded dialogs, so getLatestDialog stays null unless the next start shows one.
        ShadowDialog.reset()
        main()
        assertNull(ShadowDialog.getLatestDialog())

        // no package yet: the download is scheduled; the running version's entry is dropped
        ShareParamUtils.putString("STORAGE_UPDATE", JsonUtil.with().toJson(Update("9.9.9", "${Backend.url}apk/9.9.9", "发现新版本", "", 0, 24)))
        // Without a stored package, start schedules a download job instead of showing a dialog.
        ShareParamUtils.clear(Constant.UPDATE_APK)
        val later = main()
        // Pending job 1 must exist, or !! fails the test; its extras carry the download URL.
        val job = later.getSystemService(JobScheduler::class.java).getPendingJob(1)!!
        assertEquals("${Backend.url}apk/9.9.9", job.extras.getString("url"))
        // An entry whose version equals the running app's versionName is no update, and the next
        // start must drop it.
        ShareParamUtils.putString("STORAGE_UPDATE", JsonUtil.with().toJson(Update(app.packageManager.getPackageInfo(app.packageName, 0).versionName, "${Backend.url}apk/x")))
        main()
        // The stored entry must now be empty.
        assertFalse(ShareParamUtils.getString("STORAGE_UPDATE").isNotEmpty())
    }
}
