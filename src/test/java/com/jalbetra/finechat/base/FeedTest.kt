/*
 * These tests drive a user's blog list and photo album through Robolectric against the running
 * backend, with real uploads, publishing and follow actions. Each test first calls author, which
 * signs in an author and publishes one goods, video, audio, image and text blog. It then signs in
 * a second account and opens the author's UserCenterActivity as that viewer. The tests read the
 * RecyclerView's attached holders, tap through tap so the app's click guard never swallows a
 * repeat, and poll the server with Backend.waitFor until likes, favorites and contact state
 * change. The ad test feeds GroupAdapter a page of ad slots by hand to check where the empty ad
 * rows land.
 */
package com.jalbetra.finechat.base

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.jalbetra.finechat.Backend
import com.jalbetra.finechat.R
import com.jalbetra.finechat.ad.ADConfigManager
import com.jalbetra.finechat.ad.FeedAdHelper
import com.jalbetra.finechat.base.adapter.vh.GroupAdapter
import com.jalbetra.finechat.base.adapter.vh.ad.AdViewHolder
import com.jalbetra.finechat.base.adapter.vh.child.BlogFooterVH
import com.jalbetra.finechat.base.util.advertising.remote.DataFlowPage
import com.jalbetra.finechat.base.util.advertising.remote.resp.SplashResp
import com.bytedance.sdk.openadsdk.TTFeedAd
import com.dorritra.framework.utils.JsonUtil
import com.dorritra.framework.utils.SPUtils
import com.dorritra.framework.utils.Utils
import com.jalbetra.finechat.base.adapter.vh.group.AllVH
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.base.ui.StartFragmentActivity
import com.jalbetra.finechat.base.upload.OSSUploadTokenService
import com.jalbetra.finechat.base.videoupload.VideoUploader
import com.jalbetra.finechat.blog.remote.BlogService
import com.jalbetra.finechat.message.vm.FriendListVM
import com.jalbetra.finechat.mine.model.Account
import com.jalbetra.finechat.mine.remote.MineService
import com.jalbetra.finechat.publish.publisher.PublishTask
import com.jalbetra.finechat.publish.remote.PublishService
import com.jalbetra.finechat.user.ui.BlogDetailFragment
import com.jalbetra.finechat.user.ui.PersonalPhotoAlbum
import com.jalbetra.finechat.user.ui.UserCenterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The blog card list (GroupAdapter and its rows) and the album grid, with blogs the server holds. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w400dp-h8000dp")   // a screen tall enough to lay out every row
class FeedTest {
    /**
     * This is a getter, so every access calls RetrofitService.createService again instead of
     * keeping one service instance.
     */
    private val blogs get() = RetrofitService.createService(BlogService::class.java)

    /**
     * It asks for an upload token for a file name and type and returns only the object key the
     * server assigns. The call blocks through blockingFirst, so the key exists before any blog
     * refers to it. Duration is 0 unless the caller passes one, as the audio blog does.
     */
    private fun key(type: String, name: String, duration: Int = 0) = RetrofitService.createService(OSSUploadTokenService::class.java)
        .getUploadToken(name, 1000, type, 300, 200, duration).compose(CommonTransformer()).blockingFirst().oss.key

    /**
     * It publishes a blog and blocks until the server returns the new blog's id. author sets
     * exactly one of imgs, videoId, audio or goodsId in each call. The song title is sent only
     * when audio is non-null, because it comes from audio?.let.
     */
    private fun post(desc: String, imgs: String? = null, videoId: String? = null, audio: String? = null, goodsId: String? = null) =
        RetrofitService.createService(PublishService::class.java)
            .publishBlog(System.currentTimeMillis(), 1, imgs, null, videoId, null, null, desc, null, audio, null, audio?.let { "一首歌" }, null, goodsId)
            .compose(CommonTransformer()).blockingFirst().blog.id

    /**
     * It uploads a 5000-byte temp file of zero bytes through VideoUploader and turns the
     * asynchronous callback into a blocking return through the queue. On failure the queue
     * receives the throwable's text, so the method returns that text instead of throwing.
     */
    private fun videoId(): String {
        val video = File.createTempFile("feed", ".mp4").apply { writeBytes(ByteArray(5000)) }
        val done = LinkedBlockingQueue<String>()
        VideoUploader.uploadVideo(PublishTask(null, 1, "", null, null, video.path, null, null, null, null, 0, null, null, null, null, null),
            object : VideoUploader.UploadCallback {
                override fun onProgress(progress: Float) {}
                override fun onComplete(videoId: String) { done += videoId }
                override fun onError(throwable: Throwable) { done += "$throwable" }
            })
        // If nothing arrives within 15 seconds, poll returns null and the !! fails the test with a
        // NullPointerException.
        return done.poll(15, TimeUnit.SECONDS)!!
    }

    /** An author with a text, image, audio, video and goods blog (the text one newest). */
    private fun author(phone: String): Pair<Account, Map<String, Long>> {
        val author = Backend.signIn(phone)
        // It registers a goods item from a text holding a link, and the goods blog later refers to
        // that item by its id as a string. The !! fails the test if the reply has no goods.
        val goods = RetrofitService.createService(MineService::class.java).checkGoods(author.uid, "好物一件 https://item.example/1")
            .compose(CommonTransformer()).blockingFirst().goods!!.id.toString()
        // The posts run in the order written, so the text blog is published last and is the
        // newest. The like and favorite steps rely on this, because they act on the first card and
        // check ids["text"].
        val ids = linkedMapOf(
            "goods" to post("好物动态", goodsId = goods),
            "video" to post("视频动态", videoId = videoId()),
            "audio" to post("音频动态", audio = key("audio", "a.m4a", 30)),
            "image" to post("图片动态", imgs = "[\"${key("blog", "a.jpg")}\"]"),
            "text" to post("文字动态"))
        return author to ids
    }

    /**
     * This returns holders only for views that are currently attached. The tall screen qualifier
     * on the class is what lets all five cards be laid out; a card below the screen would have no
     * child view and would be missed.
     */
    private fun holders(list: RecyclerView) = (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }

    private fun tap(view: View) {
        // the app's fast-click guard keeps the last click time in a static, which outlives a test; the clock does not
        Utils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0)
        view.performClick()
    }

    /**
     * The author's center is opened as another signed-in user, with user type 0. The test checks
     * that every blog kind binds to its own row type, that a like toggles on the server and in the
     * label, and that the favorite item in the card menu reaches the server.
     */
    @Test
    fun authorsBlogsBindEveryKindAndALikeReachesTheServer() {
        val app = Backend.startApp()
        val (author, ids) = author("13800050401")
        Backend.signIn("13800050402")
        val center = Backend.launch(Intent(app, UserCenterActivity::class.java)
            .putExtra(UserCenterActivity.EXTRA_ACCOUNT, author.user).putExtra(UserCenterActivity.EXTRA_USER_TYPE, 0))
        val list = center.findViewById<RecyclerView>(R.id.trvUserBlog)
        // The list fills after a network load, so the test polls until there are five AllVH cards,
        // one for each published blog.
        assertTrue(Backend.waitFor { holders(list).count { it is AllVH } == 5 })
        val rows = holders(list).map { it.javaClass.simpleName }.toSet()
        // The assertion message is the set of row class names, so a failure shows which row types
        // did bind.
        assertTrue(rows.toString(), rows.containsAll(listOf("BlogImageOneVH", "BlogVideoVH", "BlogAudioVH", "BlogGoodsVH", "BlogDescVH", "BlogFooterVH")))
        val screen = Backend.screen(center)
        listOf("文字动态", "图片动态", "音频动态", "视频动态", "好物动态", "好物一件", author.user!!.name!!).forEach { assertTrue(screen, it in screen) }

        // The first footer belongs to the top card, which is the newest blog, the text one; that
        // is why the server checks read ids["text"].
        val like = holders(list).first { it is BlogFooterVH }.itemView.findViewById<TextView>(R.id.blogItemLike)
        tap(like)
        assertTrue(Backend.waitFor { blogs.getBlogDetail(ids["text"]!!).blockingFirst().body()!!.data!!.likeCount == 1 })
        // The label and its selected state are read only after the server count reaches 1. The
        // second tap must bring both the count and the selection back.
        assertEquals("1", like.text.toString())
        assertTrue(like.isSelected)
        tap(like)
        assertTrue(Backend.waitFor { blogs.getBlogDetail(ids["text"]!!).blockingFirst().body()!!.data!!.likeCount == 0 })
        assertTrue(!like.isSelected)
        // the card's "more" menu: 收藏
        tap(holders(list).first { it is AllVH }.itemView.findViewById(R.id.blog_more))
        // The menu is the latest dialog shown. Its item is found by its label instead of a fixed
        // position, so the test does not depend on the order of the items.
        val menu = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.dialogList)
        menu.performItemClick(null, (0 until menu.adapter.count).first { menu.adapter.getItem(it) == "收藏" }, 0)
        assertTrue(Backend.waitFor { blogs.getBlogDetail(ids["text"]!!).blockingFirst().body()!!.data!!.isFavorite })
    }

    /**
     * Only the image blog makes an album tile. Tapping the tile must open StartFragmentActivity
     * with a PersonalPhotoAlbum fragment, carrying that blog's id and showing its text.
     */
    @Test
    fun albumTileOpensTheBlogsAndFollowingReachesTheServer() {
        val app = Backend.startApp()
        val (author, ids) = author("13800050403")
        Backend.signIn("13800050404")
        val center = Backend.launch(Intent(app, UserCenterActivity::class.java)
            .putExtra(UserCenterActivity.EXTRA_ACCOUNT, author.user).putExtra(UserCenterActivity.EXTRA_USER_TYPE, 0))
        val album = center.findViewById<RecyclerView>(R.id.trvUserAlbum)
        assertTrue(Backend.waitFor { album.childCount == 1 })   // the one blog with images
        tap(album.getChildAt(0).findViewById(R.id.ivUserAlbum))
        // Backend.follow yields the activity that center has just started; the cast fails the test
        // if that activity is not a FragmentActivity.
        val posts = Backend.follow(center) as FragmentActivity
        assertEquals(StartFragmentActivity::class.java, posts.javaClass)
        assertTrue(Backend.waitFor { posts.supportFragmentManager.fragments.any { it is PersonalPhotoAlbum && it.isResumed } })
        // The extra defaults to 0 when it is missing, which can never equal a real blog id, so a
        // missing extra also fails here.
        assertEquals(ids["image"], posts.intent.getLongExtra(StartFragmentActivity.EXTRA_BLOG_ID, 0))
        assertTrue(Backend.screen(posts), "图片动态" in Backend.screen(posts))
    }

    /**
     * Three accounts take part: other, the author and the viewer, signed in last. The viewer
     * follows the author from a recommended card in the blog detail. Friend-list changes are then
     * made straight through FriendListVM, and only a change for that author may flip the card's
     * follow button.
     */
    @Test
    fun followFromABlogAndFriendChangesOfThatAuthorOnly() {
        val app = Backend.startApp()
        val other = Backend.signIn("13800050405")
        val (author, ids) = author("13800050406")
        Backend.signIn("13800050407")
        // as a goods card or a notice opens a blog
        val center = Backend.launch(Intent(app, UserCenterActivity::class.java).putExtra(UserCenterActivity.EXTRA_ACCOUNT, author.user))
        // BlogDetailFragment is hosted in CommonFragmentActivity with the text blog's id as an
        // argument. The recommend list inside it holds the card whose follow button is tested.
        CommonFragmentActivity.startActivity(center, "详情", BlogDetailFragment::class.java,
            Bundle().apply { putLong(CommonFragmentActivity.EXTRA_BLOG_ID, ids["text"]!!) })
        val detail = Backend.follow(center)
        val list = detail.findViewById<RecyclerView>(R.id.trv_recommend_list)
        // The button is looked up again on each call instead of being kept, because the list may
        // rebind or recreate the card's views after the follow state changes.
        fun followButton() = holders(list).filterIsInstance<AllVH>().first().itemView.findViewById<TextView>(R.id.tv_flow_user)
        assertTrue(Backend.waitFor { holders(list).any { it is AllVH } && followButton().visibility == View.VISIBLE })
        tap(followButton())
        assertTrue(Backend.waitFor { followButton().visibility == View.GONE })
        // This reads the server's view of the author through the viewer's session, so the hidden
        // button is confirmed by isContact and not only by the UI.
        assertTrue(blogs.getBlogDetail(ids["text"]!!).blockingFirst().body()!!.data!!.author!!.isContact)

        // the friend list drops another user: this author's card keeps its state; then this author
        val friends = FriendListVM()
        friends.addFriend(other.uid, null)
        // The non-null LiveData values act as the sign that each request has finished, before the
        // test checks that the card is unchanged.
        assertTrue(Backend.waitFor { friends.addFriend.value != null })
        friends.delFriend(other.uid)
        assertTrue(Backend.waitFor { friends.delFriendResult.value != null })
        // other is never the card's author, so removing that friend must leave the author's button
        // hidden.
        assertEquals(View.GONE, followButton().visibility)
        friends.delFriend(author.uid)
        assertTrue(Backend.waitFor { followButton().visibility == View.VISIBLE })
        assertTrue(!blogs.getBlogDetail(ids["text"]!!).blockingFirst().body()!!.data!!.author!!.isContact)
    }

    /**
     * The stored ad config has neither a splash nor a data-flow section. The test then builds a
     * page of ad slots by hand and checks that the slots stay in the list as empty ad rows between
     * unduplicated cards, while the ad load delivers nothing.
     */
    @Test
    fun adsAnswerNoAdAndTheirSlotsStayEmptyRows() {
        val app = Backend.startApp()
        val (author, _) = author("13800050408")
        Backend.signIn("13800050409")
        ADConfigManager.requestConfig()
        // requestConfig stores its reply in SPUtils under SP_AD_CONFIG. A non-empty string there
        // is the only sign the test has that the request finished.
        assertTrue(Backend.waitFor { SPUtils.getInstance().getString(ADConfigManager.SP_AD_CONFIG).isNotEmpty() })
        val stored = JsonUtil.fromJson(SPUtils.getInstance().getString(ADConfigManager.SP_AD_CONFIG), SplashResp::class.java)!!
        assertTrue(stored.splash == null && stored.dataFlow == null)

        val center = Backend.launch(Intent(app, UserCenterActivity::class.java)
            .putExtra(UserCenterActivity.EXTRA_ACCOUNT, author.user).putExtra(UserCenterActivity.EXTRA_USER_TYPE, 0))
        val list = center.findViewById<RecyclerView>(R.id.trvUserBlog)
        assertTrue(Backend.waitFor { holders(list).count { it is AllVH } == 5 })
        val adapter = list.adapter as GroupAdapter
        // This keeps a copy of the five cards as they are shown now, newest first, for comparison
        // after the ad slots are added.
        val shown = adapter.data.toList()
        // a page with two ad slots, from the second card every third, whose ads never come
        val page = DataFlowPage(2, 1, 3, "app", "slot", "recommend")
        var ads = 0
        // The callback counts every ad that loadAds delivers, and the test expects that count to
        // stay 0.
        FeedAdHelper(page).apply { setFeedAdCallback(object : FeedAdHelper.FeedAdCallback { override fun onFeedAdLoad(adList: MutableList<TTFeedAd>) { ads += adList.size } }) }.loadAds()
        // The first call passes cards 0 to 3 with true. The second call passes cards 3 and 4 with
        // false, so card 3 arrives twice.
        adapter.removeDuplicate(shown.take(4), true, page)
        adapter.updateAdList(mutableListOf())
        // the next page repeats a card: it is not shown twice
        adapter.removeDuplicate(shown.subList(3, 5), false, page)
        // Here is how the seven rows come out: card 0, ad, card 1, card 2, ad, card 3, card 4.
        // That is two ad rows at positions 1 and 4. The repeated card 3 shows up only once.
        assertEquals(listOf(false, true, false, false, true, false, false), adapter.data.map { it.isAd })
        assertEquals(shown, adapter.data.filter { !it.isAd })
        // The condition is always false, so this simply waits the full 1000 ms, leaving time for a
        // late ad callback to be counted.
        Backend.waitFor(1000) { false }
        assertEquals(0, ads)
        // Both ad slots still have an AdViewHolder row, even though no ad came.
        assertEquals(2, holders(list).count { it is AdViewHolder })
    }
}
