/*
 * Drives the blog list screens in Robolectric against the backend. Each test signs in and creates
 * blogs, channels or goods through the Retrofit services or the Feeds helpers. It then opens a
 * screen through fca, sfa or an Intent and polls with Backend.waitFor until the list shows the
 * expected blog ids. shown reads the ids from the TitanAdapter's data, and counting AllVH holders
 * checks that cards were laid out too. After a UI action the tests re-read server state to confirm
 * the change reached the backend.
 */
package com.jalbetra.finechat.blog

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.jalbetra.finechat.Backend
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.adapter.vh.group.AllVH
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.blog.remote.UserWasteService
import com.jalbetra.finechat.blog.ui.BlogCommonFragment
import com.jalbetra.finechat.blog.ui.BlogRecycleFragment
import com.jalbetra.finechat.blog.ui.BlogStateActivity
import com.jalbetra.finechat.blog.view.GoodsPopView
import com.jalbetra.finechat.blog.vm.BlogVM
import com.jalbetra.finechat.find.fca
import com.jalbetra.finechat.find.fragment.ChannelClassificationFragment
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.find.remote.ChannelInterface
import com.jalbetra.finechat.find.sfa
import com.jalbetra.finechat.home.Feeds
import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.mine.remote.MineService
import com.jalbetra.finechat.user.Ui
import com.jalbetra.finechat.user.ui.BlogDetailFragment
import com.jalbetra.finechat.user.ui.UserCenterActivity
import com.youzan.titan.TitanAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog

/** The blog screens: J17 channel/location lists, J19 recycle bin, J21 likes and views, J22 goods pop-up, J23 a channel owner's fold. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w400dp-h8000dp")   // tall enough to lay out every card
class BlogListsTest {
    /**
     * The launch helpers take the app's own App type, hence the cast.
     */
    private val app get() = RuntimeEnvironment.getApplication() as com.jalbetra.finechat.App

    /**
     * Every adapter item is cast to Blog, so a list holding any other item type throws here; null
     * data gives an empty list.
     */
    private fun shown(list: RecyclerView) = (list.adapter as TitanAdapter<*>).data.orEmpty().map { (it as Blog).id }

    private fun list(a: android.app.Activity) = a.findViewById<RecyclerView>(R.id.recyclerView)

    /** Picks [action] in the "more" menu of the card of [id]. */
    private fun more(list: RecyclerView, id: Long, action: String) {
        // The card is picked by the id's index in the adapter data, which assumes the AllVH
        // holders come in the same order, one per blog. An absent id gives indexOf -1, and the
        // lookup throws.
        val card = Feeds.holders(list).filterIsInstance<AllVH>()[shown(list).indexOf(id)]
        Feeds.tap(card.itemView.findViewById(R.id.blog_more))
        // The menu is whatever dialog was shown last, so it must be read right after the tap.
        val menu = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.dialogList)
        // Clicks the row whose adapter item equals [action]; first throws if the menu has no such
        // entry.
        menu.performItemClick(null, (0 until menu.adapter.count).first { menu.adapter.getItem(it) == action }, 0)
    }

    @Test
    fun locationAndChannelListsShowOnlyTheirBlogs() {
        Backend.startApp()
        val me = Backend.signIn("13800022001")
        // The location is passed as a JSON string; the blog is re-read so that its locationId can
        // filter the list below.
        val here = Feeds.blog(Feeds.post("西湖边的动态", location = "{\"uid\":\"th-poi-1\",\"name\":\"西湖边\",\"cityname\":\"杭州\"}"))
        // The channel id comes from the createChannel response.
        val channel = RetrofitService.createService(ChannelInterface::class.java)
            .createChannel(me.uid, "TH列表频道", "", 1, 1).blockingFirst().body()!!.data!!.topic.id
        val inChannel = Feeds.post("频道列表里的", topic = channel)
        val elsewhere = Backend.publish("别处的动态")
        val byPlace = Backend.launch(fca(app, BlogCommonFragment::class.java, Bundle().apply { putLong(BlogCommonFragment.EXTRA_LOCATION_ID, here.locationId) }))
        // The list must be exactly this one blog, so the channel post and the unrelated post are
        // both excluded.
        assertTrue(Backend.waitFor { shown(list(byPlace)) == listOf(here.id) })
        // The screen text serves as the failure message.
        assertTrue(Backend.screen(byPlace), Backend.waitFor { "西湖边的动态" in Backend.screen(byPlace) })
        val byChannel = Backend.launch(fca(app, BlogCommonFragment::class.java, Bundle().apply { putLong(BlogCommonFragment.EXTRA_SUBTOPIC_ID, channel) }))
        assertTrue(Backend.waitFor { shown(list(byChannel)) == listOf(inChannel) })
        // no id (0) is no filter: the public timeline
        val all = Backend.launch(fca(app, BlogCommonFragment::class.java))
        // Only the first three entries are checked, since other blogs may follow; they are newest
        // first, so the last one posted leads.
        assertTrue(Backend.waitFor { shown(list(all)).take(3) == listOf(elsewhere, inChannel, here.id) })
    }

    @Test
    fun recycleBinRestoresDeletesForGoodAndClears() {
        Backend.startApp()
        Backend.signIn("13800022201")
        val vm = BlogVM()
        val ids = listOf("回收甲", "回收乙", "回收丙").map { Feeds.post(it) }
        // Deleting through BlogVM sends each blog to the recycle bin.
        ids.forEach { vm.deleteBlog(Feeds.blog(it)) }
        val waste = RetrofitService.createService(UserWasteService::class.java)
        // Re-queries the bin from the server on every call.
        fun wasted() = waste.getRecycleBlogs(null).compose(CommonTransformer()).blockingFirst().blogs.orEmpty().map { it.id }
        // The bin lists the blogs in reverse of the order they were posted and deleted.
        assertTrue(Backend.waitFor { wasted() == ids.reversed() })
        val bin = Backend.launch(sfa(app, BlogRecycleFragment::class.java))
        val list = list(bin)
        assertTrue(Backend.waitFor { shown(list) == ids.reversed() && Feeds.holders(list).count { it is AllVH } == 3 })
        // Restoring takes the blog out of both the screen and the server's bin and keeps its text,
        // as the next line checks.
        more(list, ids[0], "恢复")
        assertTrue(Backend.waitFor { ids[0] !in shown(list) && ids[0] !in wasted() })
        assertEquals("回收甲", Feeds.blog(ids[0]).desc)
        // Deleting from the bin removes the blog for good, so fetching it afterwards fails.
        more(list, ids[1], "删除")
        assertTrue(Backend.waitFor { ids[1] !in shown(list) && ids[1] !in wasted() })
        assertTrue(runCatching { Feeds.blog(ids[1]) }.isFailure)
        // Tapping "一键清空" opens a confirm dialog, and its right button confirms.
        Ui.tap(bin, "一键清空")
        Feeds.tap(Ui.dialog().findViewById(R.id.dialogRight))
        assertTrue(Backend.waitFor { shown(list).isEmpty() && wasted().isEmpty() })
    }

    @Test
    fun aChannelOwnerFoldsAnothersPostOutOfTheChannelPage() {
        Backend.startApp()
        val owner = Backend.signIn("13800022701")
        val channel = RetrofitService.createService(ChannelInterface::class.java)
            .createChannel(owner.uid, "TH折叠频道", "", 1, 1).blockingFirst().body()!!.data!!.topic.id
        val own = Feeds.post("频道主自己的", topic = channel)
        // A second user posts into the owner's channel; the page is then opened as the owner
        // again.
        Backend.signIn("13800022702")
        val other = Feeds.post("要被折叠的", topic = channel)
        Backend.signIn("13800022701")
        val page = Backend.launch(fca(app, ChannelClassificationFragment::class.java, Bundle().apply {
            putLong("item", channel); putString("title", "TH折叠频道") }))
        val list = page.findViewById<RecyclerView>(R.id.channelDetailRecyclerView)
        // Newest first: the other user's post comes before the owner's.
        assertTrue(Backend.waitFor { shown(list) == listOf(other, own) && Feeds.holders(list).count { it is AllVH } == 2 })
        more(list, other, "折叠")
        // Folding removes only the other user's post; the owner's stays listed.
        assertTrue(Backend.waitFor { shown(list) == listOf(own) })
    }

    @Test
    fun likesAndViewsListShowsLikersToTheAuthorOnly() {
        Backend.startApp()
        val author = Backend.signIn("13800022301")
        val id = Backend.publish("谁看过我")
        // The viewer signs in with a nickname and does the liking and viewing.
        val viewer = Backend.signIn("13800022302", "看过的人")
        val vm = BlogVM()
        val blog = Feeds.blog(id)
        vm.like(blog)
        vm.view(blog)
        vm.view(blog)   // again within a minute: counted once
        // Waits up to 15000 ms for the view count; by then the like is expected to be counted
        // exactly once.
        assertTrue(Backend.waitFor(15000) { Feeds.blog(id).viewCount == 1 })
        assertEquals(1, Feeds.blog(id).likeCount)
        // The blog passed in the extra is a fresh copy from the server.
        val seenByViewer = Backend.launch(Intent(app, BlogStateActivity::class.java).putExtra("EXTRA_BLOG", Feeds.blog(id)))
        // For anyone but the author, the likers list is hidden.
        assertEquals(View.GONE, seenByViewer.findViewById<View>(R.id.blog_likes_recyclerView).visibility)

        // Signs in as the author again, by the same number.
        Backend.signIn("13800022301")
        val state = Backend.launch(Intent(app, BlogStateActivity::class.java).putExtra("EXTRA_BLOG", Feeds.blog(id)))
        assertTrue(Backend.waitFor { state.findViewById<TextView>(R.id.blog_likes_tip).text.toString() == "1人赞过" })
        assertEquals("1人看过", state.findViewById<TextView>(R.id.blog_views_tip).text.toString())
        val likers = state.findViewById<RecyclerView>(R.id.blog_likes_recyclerView)
        assertTrue(Backend.waitFor { likers.childCount == 1 })
        // Tapping the only liker row starts the user centre. Feeds.next gives the Intent the tap
        // started, and its account extra must be the viewer's.
        Feeds.tap(likers.getChildAt(0))
        val center = Feeds.next()
        assertEquals(UserCenterActivity::class.java.name, center.component!!.className)
        assertEquals(viewer.uid, center.getParcelableExtra<User>(UserCenterActivity.EXTRA_ACCOUNT)!!.uid)
        assertEquals(author.uid, Feeds.blog(id).uid)
    }

    @Test
    fun aBlogsGoodsOpenInThePopUpAndACardOpensItsBlog() {
        Backend.startApp()
        val author = Backend.signIn("13800022401")
        // checkGoods takes the author's uid and a text holding a link, and returns the goods whose
        // id is attached to an image blog as a string.
        val goods = RetrofitService.createService(MineService::class.java).checkGoods(author.uid, "好物一件 https://item.example/th")
            .compose(CommonTransformer()).blockingFirst().goods!!
        Feeds.image("带货的图片", goodsId = goods.id.toString())
        // A second user opens the author's user centre.
        Backend.signIn("13800022402")
        val center = Backend.launch(Intent(app, UserCenterActivity::class.java).putExtra(UserCenterActivity.EXTRA_ACCOUNT, author.user))
        val list = center.findViewById<RecyclerView>(R.id.trvUserBlog)
        // The goods tip is shown only once the card carrying goods is bound.
        assertTrue(Backend.waitFor { list.findViewById<View>(R.id.tvTips)?.visibility == View.VISIBLE })
        Feeds.tap(list.findViewById(R.id.tvTips))
        // The pop-up is the latest PopupWindow, and its content view is the GoodsPopView.
        val pop = shadowOf(app).latestPopupWindow.contentView as GoodsPopView
        assertTrue(Backend.waitFor { Ui.find(pop, "好物一件") != null })
        assertTrue(Ui.find(pop, "点击查看价格") != null)
        assertEquals(View.GONE, pop.findViewById<View>(R.id.tvCollection).visibility)   // no favourite toggle in the pop-up
        Feeds.tap(pop.findViewById(R.id.content_layout))
        // Backend.follow gives the activity started from the user centre by the tap.
        val detail = Backend.follow(center) as FragmentActivity
        assertTrue(detail.supportFragmentManager.fragments.any { it is BlogDetailFragment })
        assertTrue(Backend.screen(detail), Backend.waitFor { "带货的图片" in Backend.screen(detail) })
    }
}
