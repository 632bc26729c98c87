/*
 * Drives the publish features end to end under Robolectric against a live backend: each test signs
 * in its own account through Backend, opens a screen, fills it through the Ui helpers, publishes,
 * and then reads the server back to check what arrived. Background work is awaited either by
 * polling the server with Backend.waitFor or by observing the LiveEventBus events the publisher
 * posts. Publisher is process-wide state that can keep a failed post for retry, so clear() cancels
 * any such post after every test. The same file also covers endorsing goods from
 * CheckGoodsFragment, sharing a music link and the phone-binding check in CheckBindPhone.
 */
package com.jalbetra.finechat.publish

import android.app.Activity
import android.view.View
import android.widget.EditText
import com.jalbetra.finechat.Backend
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.find.remote.ChannelInterface
import com.jalbetra.finechat.message.remote.FriendListService
import com.jalbetra.finechat.mine.model.Account
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.find.remote.ShareLinkService
import com.jalbetra.finechat.login.remote.LoginService
import androidx.fragment.app.FragmentActivity
import com.jalbetra.finechat.mine.ui.CheckGoodsFragment
import com.jalbetra.finechat.publish.publisher.Publisher
import com.jalbetra.finechat.publish.ui.PublishActivity
import com.jalbetra.finechat.user.Ui
import com.jeremyliao.liveeventbus.LiveEventBus
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowMediaPlayer
import com.jalbetra.finechat.publish.audio.AudioSamplePlayer
import org.robolectric.annotation.experimental.LazyApplication
import com.jalbetra.finechat.base.DeviceInetAddresses
import java.io.ByteArrayInputStream
import java.io.File
import javax.imageio.ImageIO

/** J29 the publish screen, J34 the publisher, J32 channel picking (tabs, search), J35 the goods picker, J23 endorsing goods (OptimalCheckActivity adds more), J31/J37 sharing a song, J36 the phone check. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = [DeviceInetAddresses::class])   // base's: a host name is no IP literal, as on a device (the OSS SDK's path)
class PublishTest {
    /**
     * A getter, so the application is looked up each time it is used rather than once when the
     * test instance is built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun start() { Ui.start() }

    /**
     * A post kept for retry would otherwise survive into the next test, where the publisher would
     * still report a publish in progress and turn that test's publish tap into the progress toast.
     */
    @After fun clear() { if (Publisher.isPublishing) Publisher.cancel() }

    /** The composer as the main screen's publish tab opens it: the picture picker comes up at once. */
    private fun composer(): Activity {
        // The three nulls open the composer with no preset content; Ui.started() then hands back
        // the activity this launch started.
        PublishActivity.startActivity(Ui.host(), null, null, null)
        return Ui.started()
    }

    private fun text(a: Activity) = a.findViewById<EditText>(R.id.publish_blog_text)

    /**
     * Reads the first 20 of the account's own blogs, with the account as both viewer and owner;
     * orEmpty turns a missing list into an empty one, so polling with any() simply stays false
     * until the blog shows up.
     */
    private fun myBlogs(me: Account): List<Blog> = RetrofitService.createService(FriendListService::class.java)
        .onUserBlogList(me.uid, me.uid, 0, 20, "0").blockingFirst().body()!!.data!!.blogs.orEmpty()

    /**
     * Creates a channel owned by the account on the server and returns its topic id, which the
     * tests later compare with a blog's subTopicId or delete.
     */
    private fun channel(me: Account, name: String): Long = RetrofitService.createService(ChannelInterface::class.java)
        .createChannel(me.uid, name, "简介", 1, 1).blockingFirst().body()!!.data!!.topic.id

    @Test
    fun textBlogGoesOutWithItsChannelAndGoods() {
        val me = Backend.signIn("13800030301")
        val topicId = channel(me, "TU旅行频道")
        val pub = composer()
        // Ui.pick with no paths leaves the picker without choosing anything, which gives a
        // text-only blog.
        Ui.pick(pub)                                   // the picker left without a pick: the composer stays
        text(pub).setText("今天去旅行")

        Ui.tap(pub, "选择频道")
        // Backend.follow returns the activity the composer just started, here the channel picker.
        val channels = Backend.follow(pub)
        Ui.tap(channels, "TU旅行频道")
        // Hands the picker's result back to the composer, which then shows the chosen channel's
        // name; the first argument of each assertTrue is a dump of the screen that is printed on
        // failure.
        Ui.returnResult(channels, pub)
        assertTrue(Backend.screen(pub), Ui.find(pub.window.decorView, "TU旅行频道") != null)

        Ui.tap(pub, "添加代言")
        val goods = Backend.follow(pub)
        // Each entry is a title, a space, then a link; the title is what the goods list shows once
        // the entry is accepted.
        for (item in listOf("旅行箱 https://item.example/case", "背包 https://item.example/bag")) {
            goods.findViewById<EditText>(R.id.cdtInputOrder).setText(item)
            Ui.tap(goods, "添加")
            // Adding is asynchronous, so the test polls until the title (the text before the first
            // space) appears before it types the next entry.
            assertTrue(Backend.screen(goods), Backend.waitFor { Ui.find(goods.window.decorView, item.substringBefore(' ')) != null })
        }
        Ui.tap(goods, "完成")
        Ui.returnResult(goods, pub)
        // With both goods added, the composer's summary reports a count of 2.
        assertTrue(Backend.screen(pub), Ui.find(pub.window.decorView, "已添加2个商品") != null)

        Ui.click(pub.findViewById(R.id.action_publish))
        // Publishing runs in the background, so the test polls the server's blog list rather than
        // the UI.
        assertTrue(Backend.waitFor { myBlogs(me).any { it.desc == "今天去旅行" } })
        val blog = myBlogs(me).first { it.desc == "今天去旅行" }
        // The post carries the channel chosen in the picker as its subTopicId, and the goods keep
        // the order in which they were added.
        assertEquals(topicId, blog.subTopicId)
        assertEquals(listOf("旅行箱", "背包"), blog.goodsList!!.map { it.title })
        assertTrue(pub.isFinishing)
    }

    @Test
    fun pictureBlogKeepsItsDraftAndItsPicturesAreServedBack() {
        val me = Backend.signIn("13800030302")
        val first = composer()
        // Two pictures, the second one 80x60, so its shape can be checked after the round trip.
        Ui.pick(first, Ui.picture("p1.jpg").path, Ui.picture("p2.jpg", 80, 60).path)
        text(first).setText("两张照片")
        first.onBackPressed()                          // back offers the picker again; leaving it closes the composer
        Ui.pick(first)
        assertTrue(first.isFinishing)
        // Reopening the composer restores the saved draft, so the picker is not started this time,
        // as the next assertion checks.
        val again = composer()                         // the draft comes back, pictures and text
        assertEquals("两张照片", text(again).text.toString())
        assertEquals(null, shadowOf(app).peekNextStartedActivity())
        var published: Any? = null
        // observeForever is used because the test has no lifecycle owner; the success event is the
        // signal that uploading and posting are both done.
        LiveEventBus.get<Any>("EVENT_PUBLISH_SUCCESS").observeForever { published = it }
        Ui.click(again.findViewById(R.id.action_publish))
        // Picture uploads get a 30 s limit instead of the default wait.
        assertTrue(Backend.waitFor(30000) { published != null })
        val blog = myBlogs(me).first { it.desc == "两张照片" }
        assertEquals(2, blog.imgs!!.size)
        val served = ImageIO.read(ByteArrayInputStream(Ui.fetch(blog.imgs!![1].url!!)))
        assertNotNull(served)
        // The check holds for any size with the 4:3 shape of the 80x60 picture: 60×4 = 240 = 80×3.
        // A resized copy therefore passes while a cropped or rotated one fails.
        assertEquals(served.height * 4, served.width * 3)   // the second picture (80x60), its shape kept
        val next = composer()
        // After a successful publish, a new composer starts with empty text.
        assertEquals("", text(next).text.toString())   // a published draft is gone
    }

    @Test
    fun aFailedPostIsKeptForRetryUntilCancelled() {
        val me = Backend.signIn("13800030303")
        // The channel is deleted after it is chosen (below), so the post refers to a channel the
        // server no longer has and is refused.
        val topicId = channel(me, "TU马上删除的频道")
        val pub = composer()
        Ui.pick(pub)
        text(pub).setText("发到已删除的频道")
        Ui.tap(pub, "选择频道")
        val channels = Backend.follow(pub)
        // Typing into the search box fills a separate result view, trv_search_television, which
        // the test waits on and taps in.
        channels.findViewById<EditText>(R.id.title_location_search).setText("马上删除")   // found by searching
        val found = channels.findViewById<View>(R.id.trv_search_television)
        assertTrue(Backend.screen(channels), Backend.waitFor { Ui.find(found, "TU马上删除的频道") != null })
        Ui.tap(found, "TU马上删除的频道")
        Ui.returnResult(channels, pub)
        assertTrue(Backend.screen(pub), Ui.find(pub.window.decorView, "TU马上删除的频道") != null)
        RetrofitService.createService(ChannelInterface::class.java).onDeleteChannel(topicId.toString()).blockingFirst()
        var error: Any? = null
        LiveEventBus.get<Any>("EVENT_PUBLISH_ERROR").observeForever { error = it }
        Ui.click(pub.findViewById(R.id.action_publish))
        assertTrue(Backend.waitFor { error != null })
        // The error event carries the user-facing failure message as a string.
        assertEquals("发布失败，请检查网络或重试", error)
        assertTrue(Publisher.isPublishing)             // kept for retry
        val again = composer()
        Ui.pick(again)
        text(again).setText("第二条")
        Thread.sleep(500)                              // the publish button takes one tap per 500 ms of wall clock
        Ui.click(again.findViewById(R.id.action_publish))
        // While the failed post is still held, a second publish is refused and the progress string
        // is shown as a toast instead.
        assertEquals(app.getString(R.string.publish_progressing), Ui.toast())
        // Cancelling drops the held post, so nothing is left for the next test.
        Publisher.cancel()
        assertTrue(!Publisher.isPublishing)
    }

    @Test
    fun videoBlogGoesOutWithItsUploadedVideo() {
        ShadowBitmapFactory.setAllowInvalidImageData(false)   // as on a device: a video does not decode as a picture
        val me = Backend.signIn("13800030307")
        // 150,000 bytes are written to the cache so that the file fetched back can be compared
        // with them byte for byte.
        val video = File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(150_000) { (it * 7).toByte() }) }
        val pub = composer()
        Ui.pick(pub, video.path)
        text(pub).setText("一段视频")
        Ui.click(pub.findViewById(R.id.action_publish))
        assertTrue(Backend.waitFor(30000) { myBlogs(me).any { it.desc == "一段视频" } })
        val blog = myBlogs(me).first { it.desc == "一段视频" }
        // A video blog carries no images; its file is served back unchanged from the video's
        // fileUrl.
        assertTrue(blog.imgs.isNullOrEmpty())
        assertArrayEquals(video.readBytes(), Ui.fetch(blog.video!!.fileUrl!!))
    }

    @Test
    fun endorsementChecksTheLinkThenPublishesTheGoods() {
        val me = Backend.signIn("13800030304")
        // Ui.open hosts the fragment under the given title; the typed text is a goods title, a
        // space, then its link.
        val check = Ui.open(CheckGoodsFragment::class.java, "代言")
        check.findViewById<EditText>(R.id.cdtInputOrder).setText("好看的帽子 https://item.example/hat")
        // The next step starts the goods screen and closes the check screen, and the goods screen
        // shows the checked title.
        Ui.tap(check, "下一步")
        val goods = Ui.started()
        assertTrue(check.isFinishing)
        assertTrue(Backend.screen(goods), Ui.shows(goods, "好看的帽子"))
        // "+" opens the picture picker; the single picture picked here becomes the blog's only
        // image.
        Ui.tap(goods, "+")
        Ui.pick(goods, Ui.picture("hat.jpg").path)
        fun addGoods(link: String) {                   // row 0's plus checks one more goods
            Ui.click(goods.findViewById(R.id.ivPlus))
            val more = Backend.follow(goods)
            more.findViewById<EditText>(R.id.cdtCheckContent).setText(link)
            Ui.click(more.findViewById(R.id.tvNext))
            // The check screen finishes once its link is accepted, and only then is its result
            // returned to the goods screen.
            assertTrue(Backend.waitFor { more.isFinishing })
            Ui.returnResult(more, goods)
        }
        addGoods("好看的围巾 https://item.example/scarf")
        addGoods("好看的手套 https://item.example/gloves")
        var row = Ui.find(goods.window.decorView, "好看的围巾")!!
        // Walks up from the title text to the enclosing row layout so that the delete button
        // clicked is the one in that row.
        while (row.id != R.id.rlCommodityLayout) row = row.parent as View
        Ui.click(row.findViewById(R.id.ivDelete))
        // Deleting the scarf row removes only that row; the gloves row stays.
        assertTrue(Backend.screen(goods), Ui.find(goods.window.decorView, "好看的围巾") == null && Ui.shows(goods, "好看的手套"))
        goods.findViewById<EditText>(R.id.cdtInputTitle).setText("帽子")
        goods.findViewById<EditText>(R.id.cdtOrderDesc).setText("戴着很好看")
        var started: Any? = null
        // The start event is posted when the endorsement publish begins; the server check
        // afterwards proves that it finished.
        LiveEventBus.get<Any>("EVENT_PUBLISH_START_OPTIMAL").observeForever { started = it }
        Ui.tap(goods, "发布")
        assertTrue(Backend.waitFor { started != null })
        assertTrue(Backend.waitFor(30000) { myBlogs(me).any { it.desc == "戴着很好看" } })
        val blog = myBlogs(me).first { it.desc == "戴着很好看" }
        // The goods keep their order: the one checked first, then the one added and kept; the
        // deleted one is not sent.
        assertEquals("帽子" to listOf("好看的帽子", "好看的手套"), blog.title to blog.goodsList!!.map { it.title })
        assertEquals(1, blog.imgs!!.size)
    }

    @Test
    fun sharedMusicLinkPlaysItsSampleAndIsPublishedWithItsText() {
        // Every media file reports 30 s of audio and takes 300 ms to prepare, which is why playing
        // is awaited rather than asserted at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(30_000, 300) }
        val me = Backend.signIn("13800030305")
        // The server parses the share text into a link object, which the composer receives in
        // share-music mode.
        val link = RetrofitService.createService(ShareLinkService::class.java)
            .analysisUrl("晴天 https://music.example/song/1").blockingFirst().body()!!.data!!
        PublishActivity.startActivity(Ui.host(), null, null, PublishActivity.ACTION_SHARE_MUISC, link)
        val pub = Ui.started()
        assertTrue(Backend.screen(pub), Ui.shows(pub, "晴天"))
        Ui.click(pub.findViewById(R.id.musicPlay))
        assertTrue(Backend.waitFor { AudioSamplePlayer.getInstance().isPlay })
        Ui.click(pub.findViewById(R.id.musicPlay))         // a second tap on the same song stops it
        assertTrue(Backend.waitFor { !AudioSamplePlayer.getInstance().isPlay })
        pub.findViewById<EditText>(R.id.publish_text).setText("好听")
        Ui.click(pub.findViewById(R.id.action_publish))
        assertTrue(Backend.waitFor { myBlogs(me).any { it.desc == "好听" } })
        // The published blog refers to the same link by its id.
        assertEquals(link.id, myBlogs(me).first { it.desc == "好听" }.link!!.id)
    }

    @Test
    fun chattingAsksOnlyUsersWithoutAPhoneToBindOne() {
        val login = RetrofitService.createService(LoginService::class.java)
        // A WeChat login with no phone number becomes the stored account.
        FCAccount.mInstance.saveAccount(login.wechatLogin("app", "tu-wechat-1", "").blockingFirst().body()!!.data!!)
        // getInstance keeps one checker, so it is destroyed before each check to make the checker
        // read the account afresh.
        CheckBindPhone.getInstance(Ui.host()).destroy()
        var passed = false
        CheckBindPhone.getInstance(Ui.host()).checkBind(object : CheckBindPhone.CheckBindCallback { override fun success() { passed = true } })
        val bind = Ui.started()
        // The bind screen hosts exactly one fragment, the phone-change one, and the callback has
        // not fired.
        assertEquals("PhoneChangeFragment", (bind as FragmentActivity).supportFragmentManager.fragments.single().javaClass.simpleName)
        assertTrue(!passed)
        // A phone sign-in replaces the account; the check then passes and the callback fires
        // asynchronously.
        Backend.signIn("13800030306")
        CheckBindPhone.getInstance(Ui.host()).destroy()
        CheckBindPhone.getInstance(Ui.host()).checkBind(object : CheckBindPhone.CheckBindCallback { override fun success() { passed = true } })
        // The callback may fire after checkBind returns, so the flag is polled.
        assertTrue(Backend.waitFor { passed })
    }
}
