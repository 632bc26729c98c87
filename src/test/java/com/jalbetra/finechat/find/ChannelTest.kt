/*
 * Exercises Discover's channel screens against the backend. Channels and posts are created
 * directly through ChannelInterface and PublishService as whoever signed in last. Fragments are
 * then opened through fca or sfa and driven by clicks and text entry while Backend.waitFor polls
 * the screen. Backend.follow gives the activity a click started, and fragment<T>() checks which
 * fragment it hosts. After UI actions the tests re-read the server (condition, topic detail, blog
 * list, channel check) to confirm the change reached it.
 */
package com.jalbetra.finechat.find

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dorritra.framework.view.CusEditText
import com.jalbetra.finechat.App
import com.jalbetra.finechat.Backend
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.find.fragment.ChannelClassificationFragment
import com.jalbetra.finechat.find.fragment.ChannelSearchFragment
import com.jalbetra.finechat.find.fragment.CreateChannelDetailFragment
import com.jalbetra.finechat.find.fragment.CreateChannelTypeFragment
import com.jalbetra.finechat.find.fragment.CreateConditionFragment
import com.jalbetra.finechat.find.fragment.DayFragment
import com.jalbetra.finechat.find.fragment.FindFragment
import com.jalbetra.finechat.find.fragment.TopicIntroductionEdit
import com.jalbetra.finechat.find.fragment.TopicOnlineFragment
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.find.remote.ChannelInterface
import com.jalbetra.finechat.mine.remote.MineService
import com.jalbetra.finechat.mine.ui.MeCreateChannelFragment
import com.jalbetra.finechat.publish.remote.PublishService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowToast

/** Discover's channels (area-find-rtc §1.A J1-J9): home, search, the channel page, its info page, creation. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ChannelTest {
    /**
     * A getter, so every access creates a new service proxy.
     */
    private val channels get() = RetrofitService.createService(ChannelInterface::class.java)

    /** The current user creates a channel as CreateChannelDetailFragment does from the public entry (mode 1). */
    private fun channel(name: String, intro: String, category: Int = 1, mode: Int = 1): Long =
        channels.createChannel(FCAccount.mInstance.uid, name, intro, category, mode).blockingFirst().body()!!.data!!.topic.id

    /**
     * Publishes into [topicId] as the current user, with the current time as the first argument;
     * the response body is not checked.
     */
    private fun post(topicId: Long, desc: String) = RetrofitService.createService(PublishService::class.java)
        .publishBlog(System.currentTimeMillis(), 1, null, null, null, topicId, null, desc, null, null, null, null, null, null)
        .blockingFirst()

    /**
     * Opens the channel page with the id under "item" and the name under "title".
     */
    private fun channelPage(app: App, id: Long, name: String) =
        Backend.launch(fca(app, ChannelClassificationFragment::class.java, Bundle().apply { putLong("item", id); putString("title", name) }))

    @Test
    fun channelHomeRecommendsAPublicChannelAndFollowsIt() {
        val app = Backend.startApp()
        Backend.signIn("13800040101", "跑团团长")
        // The first user creates the channel, so the second user sees it among the
        // recommendations.
        channel("晨跑打卡", "每天早上跑五公里")
        Backend.signIn("13800040102")
        val find = Backend.launch(fca(app, FindFragment::class.java))
        // Finds the name in a tvChannelName view and walks up to its row; null until the list has
        // loaded.
        fun row() = find.find("晨跑打卡", R.id.tvChannelName)?.row()
        assertTrue(Backend.screen(find), Backend.waitFor { row() != null && find.find("推荐关注") != null })
        // The button must read "关注" before it is clicked.
        row()!!.findViewById<TextView>(R.id.tvChannelFollow).also { assertEquals("关注", it.text) }.performClick()
        // followed: it moves to the followed strip (or, with nothing left to recommend, stays listed as followed)
        assertTrue(Backend.screen(find), Backend.waitFor {
            find.findViewById<View>(R.id.rvFollowList).find("晨跑打卡") != null || row()?.findViewById<TextView>(R.id.tvChannelFollow)?.text == "取消关注"
        })
        row()!!.performClick()
        val page = Backend.follow(find)
        assertNotNull(page.fragment<ChannelClassificationFragment>())
        assertTrue(Backend.screen(page), Backend.waitFor { page.findViewById<TextView>(R.id.topViewTitle).text == "晨跑打卡" })
        // The viewer already follows the channel, so the page hides its follow button.
        assertEquals(View.GONE, page.findViewById<View>(R.id.topViewFollow).visibility)
    }

    @Test
    fun channelPageShowsItsBlogsAndTheOwnerPostsIntoIt() {
        val app = Backend.startApp()
        Backend.signIn("13800040111", "摄影师")
        val id = channel("街头摄影", "")
        post(id, "今天的第一张街拍")
        val page = channelPage(app, id, "街头摄影")
        assertTrue(Backend.screen(page), Backend.waitFor { page.find("今天的第一张街拍") != null })
        assertEquals(null, page.find("关注", R.id.tv_flow_user))   // the list has follow off: no button on its posts
        // a channel with posts has a daily-hot tab; the stand-in also serves a same-city list (J6)
        listOf("最新", "日热门", "同城", "频道主没有任何简介").forEach { assertNotNull(Backend.screen(page), page.find(it)) }
        // The first DayFragment among the channel fragment's children; requireView throws if its
        // view does not exist yet.
        val hot = page.fragment<ChannelClassificationFragment>()!!.childFragmentManager.fragments.filterIsInstance<DayFragment>().first()
        assertTrue(Backend.waitFor { items(hot.requireView().findViewById(R.id.recyclerView)).any { (it as Blog).desc == "今天的第一张街拍" } })
        page.findViewById<EditText>(R.id.findChannelDetailAddEdit).setText("傍晚又拍了一组")
        // The publish button is expected to be enabled once text is entered.
        page.findViewById<View>(R.id.findChannelDetailPublish).also { assertTrue(it.isEnabled) }.performClick()
        assertTrue(Backend.screen(page), Backend.waitFor { page.find("傍晚又拍了一组") != null })
        val blogs = channels.blogsList(id, FCAccount.mInstance.uid, null).blockingFirst().body()!!.data!!.blogs!!
        // The server lists the channel's blogs newest first.
        assertEquals(listOf("傍晚又拍了一组", "今天的第一张街拍"), blogs.map { it.desc })
    }

    @Test
    fun aPublicChannelIsCreatedThroughItsThreeScreens() {
        val app = Backend.startApp()
        Backend.signIn("13800040121")
        val find = Backend.launch(fca(app, FindFragment::class.java))
        find.findViewById<View>(R.id.tvCreateChannel).performClick()
        val condition = Backend.follow(find)
        assertNotNull(condition.fragment<CreateConditionFragment>())
        // A new user starts with three public channels available.
        assertTrue(Backend.screen(condition), Backend.waitFor { condition.find("你还可以创建3个公开频道") != null })
        condition.findViewById<View>(R.id.tabFindCreateChannelPublicL).performClick()
        val types = Backend.follow(condition)
        assertNotNull(types.fragment<CreateChannelTypeFragment>())
        assertTrue(Backend.screen(types), Backend.waitFor { types.find("音频频道") != null })
        types.find("音频频道")!!.row().performClick()
        val form = Backend.follow(types)
        assertNotNull(form.fragment<CreateChannelDetailFragment>())
        // The type screen is finishing once the form is open.
        assertTrue(types.isFinishing)
        form.findViewById<CusEditText>(R.id.tabFindCreateChannelDetailEditName).setText("深夜电台")
        form.findViewById<CusEditText>(R.id.tabFindCreateChannelDetailEditDes).setText("睡前听一听")
        form.findViewById<View>(R.id.tabFindCreateChannelDetailBtn).performClick()
        val page = Backend.follow(form)
        assertTrue(form.isFinishing)
        assertNotNull(page.fragment<ChannelClassificationFragment>())
        assertTrue(Backend.screen(page), Backend.waitFor { page.find("睡前听一听") != null })
        assertEquals("深夜电台", page.findViewById<TextView>(R.id.topViewTitle).text)
        // created from the public entry: the conditions now count one public channel
        val cond = channels.channelCondition(FCAccount.mInstance.uid).blockingFirst().body()!!.data!!
        // The count of public channels dropped from 3 to 2, while the private count stays at 5.
        assertEquals("你还可以创建2个公开频道", cond.public!!.hint)
        assertEquals("你还可以创建5个私密频道", cond.private!!.hint)
        // at the limit of three public channels the public entry only tells so
        channel("午夜书店", ""); channel("清晨鸟鸣", "")
        val full = Backend.launch(fca(app, CreateConditionFragment::class.java, Bundle().apply { putString("EXTRA_TITLE", "申请创建频道") }))
        assertTrue(Backend.screen(full), Backend.waitFor { full.find("公开频道已达上限") != null })
        full.findViewById<View>(R.id.tabFindCreateChannelPublicL).performClick()
        assertEquals("每人最多创建3个公开频道", toast())
        // Following with a 500 ms wait still gives back the same activity, so the click launched
        // nothing.
        assertTrue(Backend.follow(full, 500) === full)
    }

    /**
     * null when no toast was shown or its view has no toast_tv.
     */
    private fun toast() = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.toast_tv)?.text?.toString()

    @Test
    fun followingAPrivateChannelFailsWithATip() {
        val app = Backend.startApp()
        Backend.signIn("13800040161", "私房菜主")
        // Created with mode 0, the case this test treats as private.
        val id = channel("私房菜", "只给朋友看", mode = 0)
        Backend.signIn("13800040162")
        val page = channelPage(app, id, "私房菜")
        assertTrue(Backend.screen(page), Backend.waitFor { page.findViewById<View>(R.id.topViewFollow).visibility == View.VISIBLE })
        page.findViewById<View>(R.id.topViewFollow).performClick()
        assertTrue(Backend.screen(page), Backend.waitFor { toast() == "关注失败" })
        // After the failure the follow button stays visible.
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.topViewFollow).visibility)
    }

    @Test
    fun infoPageListsWhoIsOnlineFollowsAndTheOwnerEditsTheIntro() {
        val app = Backend.startApp()
        Backend.signIn("13800040131", "读书会长")
        val id = channel("读书会", "每周读一本书")
        channels.topicDetail(id.toString()).blockingFirst()   // the owner looked in a moment ago
        Backend.signIn("13800040132", "新来的读者")
        val page = channelPage(app, id, "读书会")
        // two online: the count shows instead of the info button
        assertTrue(Backend.screen(page), Backend.waitFor { page.findViewById<TextView>(R.id.tvTopicOnline).text == "2" })
        assertEquals(View.GONE, page.findViewById<View>(R.id.topViewInfo).visibility)
        assertTrue(Backend.waitFor { page.findViewById<View>(R.id.sendViewL)?.visibility == View.GONE })   // only its owner posts here
        page.findViewById<View>(R.id.topViewFollow).performClick()
        assertTrue(Backend.waitFor { toast() == "关注成功" })
        // A successful follow hides the page's follow button.
        assertEquals(View.GONE, page.findViewById<View>(R.id.topViewFollow).visibility)
        // Tapping the online count opens the channel's info page.
        page.findViewById<View>(R.id.tvTopicOnline).performClick()
        val info = Backend.follow(page)
        assertNotNull(info.fragment<TopicOnlineFragment>())
        assertTrue(Backend.screen(info), Backend.waitFor { listOf("读书会长", "每周读一本书", "新来的读者").all { info.find(it) != null } })
        val button = info.findViewById<TextView>(R.id.tvButton)
        // Re-reads the current user's subscribe flag, 1 or 0, from the server.
        fun subscribed() = channels.topicDetail(id.toString()).blockingFirst().body()!!.data!!.subscribe
        assertEquals("取消关注", button.text)
        // The button toggles the subscription: following turns to unfollowing and back, and each
        // state is checked on the server.
        button.performClick()
        assertTrue(Backend.waitFor { button.text == "关注" })
        assertEquals(0, subscribed())
        button.performClick()
        assertTrue(Backend.waitFor { button.text == "取消关注" })
        assertEquals(1, subscribed())

        // Signs in as the owner again and opens the info page directly, with the channel id as a
        // string under "CHANNEL_ID".
        Backend.signIn("13800040131")
        val mine = Backend.launch(sfa(app, TopicOnlineFragment::class.java, Bundle().apply { putString("CHANNEL_ID", id.toString()) }))
        assertTrue(Backend.screen(mine), Backend.waitFor { mine.find("每周读一本书") != null })
        // Tapping the intro opens the editor.
        mine.findViewById<View>(R.id.tvContent).performClick()
        val edit = Backend.follow(mine)
        assertNotNull(edit.fragment<TopicIntroductionEdit>())
        assertTrue(Backend.waitFor { edit.findViewById<EditText>(R.id.edIntroduction).text.toString() == "每周读一本书" })
        // Save stays disabled while the text equals the current intro and becomes enabled once it
        // differs.
        assertTrue(!edit.findViewById<View>(R.id.tvButton).isEnabled)
        edit.findViewById<EditText>(R.id.edIntroduction).setText("每两周读一本书")
        edit.findViewById<View>(R.id.tvButton).also { assertTrue(it.isEnabled) }.performClick()
        // Saving closes the editor, and the info page then shows the new intro.
        assertTrue(Backend.screen(edit), Backend.waitFor { edit.isFinishing })
        assertTrue(Backend.screen(mine), Backend.waitFor { mine.find("每两周读一本书") != null })
        assertEquals("每两周读一本书", channels.topicDetail(id.toString()).blockingFirst().body()!!.data!!.intro)
    }

    @Test
    fun searchListsChannelsByNameOrAUserByComeNumberAndFollowsThem() {
        val app = Backend.startApp()
        val guide = Backend.signIn("13800040141", "山野向导")
        // category 2 instead of the default 1.
        channel("山野营地", "", category = 2)
        Backend.signIn("13800040142")
        val search = Backend.launch(fca(app, ChannelSearchFragment::class.java, Bundle().apply { putString("EXTRA_TITLE_TYPE", "搜索频道和come号") }))
        // the discovery index: group titles on the left, their channels on the right
        assertTrue(Backend.screen(search), Backend.waitFor { search.find("音频") != null && search.find("山野营地") != null })
        // single() fails unless the window holds exactly one EditText.
        val box = search.window.decorView.edits().single()   // the title bar's search box
        box.setText("山野")   // a channel's name and a user's: the channels
        assertTrue(Backend.screen(search), Backend.waitFor { search.find("频道") != null && search.find("山野营地", R.id.tv_channel_name) != null })
        // linkLayout stays hidden while results are shown.
        assertEquals(View.GONE, search.findViewById<View>(R.id.linkLayout).visibility)
        box.setText(guide.user!!.fcid)   // a come number: its user, in place of the channels
        assertTrue(Backend.screen(search), Backend.waitFor { search.find("用户") != null && search.find("山野向导") != null })
        // The user result replaces the channel results.
        assertEquals(null, search.find("山野营地"))
        val follow = search.find("山野向导")!!.row().findViewById<TextView>(R.id.tv_user_follow)
        assertEquals("关注", follow.text)
        follow.performClick()
        assertTrue(Backend.screen(search), Backend.waitFor { search.find("山野向导")!!.row().findViewById<TextView>(R.id.tv_user_follow).text == "已关注" })
        // A lone space counts as an empty query: linkLayout comes back and the result list hides.
        box.setText(" ")
        assertTrue(Backend.waitFor { search.findViewById<View>(R.id.linkLayout).visibility == View.VISIBLE })
        assertEquals(View.GONE, search.findViewById<View>(R.id.trv_channel_search_list).visibility)
    }

    @Test
    fun theOwnerDeletesAChannelFromTheirList() {
        val app = Backend.startApp()
        Backend.signIn("13800040151")
        val id = channel("旧日频道", "")
        // as MeChannelFragment opens "我创建的频道"
        val list = Backend.launch(fca(app, MeCreateChannelFragment::class.java, Bundle().apply { putString("EXTRA_TITLE", "我创建的频道") }))
        assertTrue(Backend.screen(list), Backend.waitFor { list.find("旧日频道") != null })
        list.find("旧日频道")!!.row().findViewById<View>(R.id.btnDelete).performClick()
        assertTrue(Backend.screen(list), Backend.waitFor { list.find("旧日频道") == null })
        // The owner's topics re-read from the server must no longer hold the deleted id.
        val mine = RetrofitService.createService(MineService::class.java).channelCheck(FCAccount.mInstance.uid).blockingFirst().body()!!.data!!
        assertTrue(mine.ownTopics.orEmpty().none { it.id == id })
    }

    /**
     * Collects EditTexts depth-first through child views; a non-group view that is not an EditText
     * yields an empty list.
     */
    private fun View.edits(): List<EditText> =
        if (this is EditText) listOf(this) else (this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).edits() } }.orEmpty()
}
