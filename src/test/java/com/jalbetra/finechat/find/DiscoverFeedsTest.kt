/*
 * Drives Discover's feed screens under Robolectric against the test backend. Each test signs users
 * in and creates channels and blogs through the Retrofit services. It then launches a screen with
 * an intent built by fca or sfa, and checks what the lists show and what a tap opens. The post and
 * seller helpers build the data, and seller leaves the seller signed in, so most tests sign in a
 * second user before opening a screen. Server state is read back through the same services to
 * confirm what a menu, heart or refresh changed.
 */
package com.jalbetra.finechat.find

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.dorritra.framework.view.refresh.RefreshView
import com.jalbetra.finechat.Backend
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.blog.remote.BlogService
import com.jalbetra.finechat.find.fragment.CarefullyPreparedFragment
import com.jalbetra.finechat.find.fragment.ChannelClassificationFragment
import com.jalbetra.finechat.find.fragment.FeedTagFragment
import com.jalbetra.finechat.find.fragment.FindPhotoWallFragment
import com.jalbetra.finechat.find.fragment.ShareMusicFragment
import com.jalbetra.finechat.find.fragment.ShopFragment
import com.jalbetra.finechat.find.fragment.SpokesmanFragment
import com.jalbetra.finechat.find.fragment.WishListFragment
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.find.model.Link
import com.jalbetra.finechat.find.remote.ChannelInterface
import com.jalbetra.finechat.find.remote.OptimalProductService
import com.jalbetra.finechat.find.remote.PhotoWallService
import com.jalbetra.finechat.find.vm.PhotoWallVM
import com.jalbetra.finechat.home.entity.BlogEntity
import com.jalbetra.finechat.home.ui.DynamicListFragment
import com.jalbetra.finechat.mine.remote.MineService
import com.jalbetra.finechat.publish.remote.PublishService
import com.jalbetra.finechat.publish.ui.PublishActivity
import com.jalbetra.finechat.user.Ui
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Discover's feeds (area-find-rtc §1.A J11-J17): photo wall, tag feed, spokesman, shop, wish list, wear, music link. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class DiscoverFeedsTest {
    /** The current user posts a blog with [pictures] pictures into [topicId], with a goods link when given; returns the blog. */
    private fun post(topicId: Long, desc: String, goodsLink: String? = null, pictures: Int = 1): Blog {
        // Only when a goods link is given is it checked for the current user, and the id of the
        // goods that comes back is sent with the blog. Each !! makes a missing body, data or goods
        // fail the test at once, rather than posting a blog with no goods.
        val goods = goodsLink?.let {
            RetrofitService.createService(MineService::class.java).checkGoods(FCAccount.mInstance.uid!!, it).blockingFirst().body()!!.data!!.goods!!
        }
        // The pictures count becomes a bracketed list of quoted photo paths built from desc and a
        // 1-based index. For desc "a" and pictures 2 it is ["photo/a1.jpg","photo/a2.jpg"]. A
        // missing body or data fails through !! before the blog is returned.
        return RetrofitService.createService(PublishService::class.java).publishBlog(System.currentTimeMillis(), 1, (1..pictures).joinToString(",", "[", "]") { "\"photo/$desc$it.jpg\"" },
            null, null, topicId, null, desc, null, null, null, null, null, goods?.id?.toString()).blockingFirst().body()!!.data!!.blog
    }

    /** A seller's channel [name] with a picture blog and a picture blog showing goods [goodsLink]. */
    private fun seller(phone: String, name: String, goodsLink: String): Blog {
        // The seller signs in first, so the channel and both blogs belong to that account, and it
        // is still the current user when seller returns.
        Backend.signIn(phone)
        // The new topic's id is the channel that both blogs below are posted into.
        val id = RetrofitService.createService(ChannelInterface::class.java)
            .createChannel(FCAccount.mInstance.uid, name, "", 1, 1).blockingFirst().body()!!.data!!.topic.id
        // The plain blog is posted before the goods blog, so the channel holds "<name> 日常" and
        // "<name> 好物". Only the second is returned, and it carries the goods.
        post(id, "$name 日常")
        return post(id, "$name 好物", goodsLink)
    }

    @Test
    fun photoWallShowsPicturesItsTagsOpenTheTagFeedAndEachTileItsScreen() {
        val app = Backend.startApp()
        // The channel id is read from the returned blog's subTopic, because seller hands back only
        // the goods blog and not the created channel.
        val channel = seller("13800040201", "通勤穿搭", "小白鞋 https://shop.example/item/1").subTopic!!.id   // its goods post: 购物
        post(channel, "通勤穿搭 一周", pictures = 3)                                  // several pictures in a tag: 精选穿搭
        post(8025, "代言 帆布鞋", "帆布鞋 https://shop.example/item/5")              // as the endorsement flow posts: 代言
        // A second user views the wall, so the seller's posts appear as someone else's.
        Backend.signIn("13800040202")
        val wall = Backend.launch(fca(app, FindPhotoWallFragment::class.java))   // HomeFragment's "发现" page
        // All five labels must be on screen together: the plain blog's tile, three section tiles
        // and the channel's tag. The dump from Backend.screen(wall) is the failure message.
        assertTrue(Backend.screen(wall), Backend.waitFor { listOf("通勤穿搭 日常", "购物", "精选穿搭", "代言", "通勤穿搭").all { wall.find(it) != null } })
        // the last page came: the wall asks for no more while it stays on screen
        var answers = 0
        // observeForever hands over the value already held as soon as it is registered, so answers
        // is 1 after the first load. Any count above 1 means another page was delivered.
        ViewModelProviders.of(wall.fragment<FindPhotoWallFragment>()!!)[PhotoWallVM::class.java].photoWall.observeForever { answers++ }
        // The check passes only if a full second goes by with no second answer.
        assertFalse("photo wall pages kept coming", Backend.waitFor(1000) { answers > 1 })
        // row() climbs from the matched text view to the view directly inside the RecyclerView,
        // and that row is what gets clicked.
        wall.find("通勤穿搭")!!.row().performClick()
        val tag = Backend.follow(wall)
        assertNotNull(tag.fragment<FeedTagFragment>())
        val tagged = tag.findViewById<View>(R.id.trvShopList)
        // Comparing as sets ignores order but still fails on any extra or missing blog, such as a
        // post from another channel.
        assertTrue(items(tagged).toString(), Backend.waitFor { items(tagged).map { (it as Blog).desc }.toSet() == setOf("通勤穿搭 日常", "通勤穿搭 好物", "通勤穿搭 一周") })
        tag.finish()
        // open clicks the image view inside a tile's row rather than the row, and returns the
        // screen that click started. The plain-blog tile leads to DynamicListFragment, and each
        // section tile leads to its own fragment.
        fun open(tile: String) = wall.find(tile)!!.row().findViewById<View>(R.id.imageView).performClick().let { Backend.follow(wall) }
        assertNotNull(open("通勤穿搭 日常").also { it.finish() }.fragment<DynamicListFragment>())
        assertNotNull(open("购物").also { it.finish() }.fragment<ShopFragment>())
        assertNotNull(open("精选穿搭").also { it.finish() }.fragment<CarefullyPreparedFragment>())
        // The 代言 screen is kept open for the tab and list checks that follow.
        val spokes = open("代言")
        assertNotNull(spokes.fragment<SpokesmanFragment>())
        // the tabs: "推荐" (every goods blog) and one per channel with goods
        assertTrue(Backend.screen(spokes), Backend.waitFor { spokes.find("推荐") != null && spokes.find("通勤穿搭") != null })
        // any is used instead of an exact set because the list may hold other goods blogs, such as
        // the 帆布鞋 post above. The seller's goods blog only has to be among them.
        assertTrue(Backend.waitFor { items(spokes.findViewById(R.id.trvGoodsClassification)).any { (it as Blog).desc == "通勤穿搭 好物" } })
    }

    @Test
    fun aLongPressOnATileOffersDislikeAndCollect() {
        val app = Backend.startApp()
        // The seller's channel gets a third blog, so the wall holds 日常, 好物 and 摩卡 from that
        // channel.
        seller("13800040241", "街角咖啡", "咖啡杯 https://shop.example/item/4").subTopic!!.id.let { post(it, "街角咖啡 摩卡") }
        Backend.signIn("13800040242")
        val wall = Backend.launch(fca(app, FindPhotoWallFragment::class.java))
        // Touch events are sent straight to the grid, at a tile's centre.
        val grid = wall.findViewById<RecyclerView>(R.id.trvPhotoWallList)
        fun tile(desc: String) = wall.find(desc)?.row()
        fun menu(desc: String, item: String) {
            val t = tile(desc)!!
            // The centre is computed from the tile's position inside the grid, which is the frame
            // the grid's touch events use. A tile with left 0, width 200, top 300 and height 100
            // is pressed at (100, 350).
            val (x, y) = t.left + t.width / 2f to t.top + t.height / 2f
            grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
            // The main looper is advanced 650 ms between down and up, which holds the press past
            // the long-press timeout before it is released.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650))
            grid.dispatchTouchEvent(MotionEvent.obtain(0, 650, MotionEvent.ACTION_UP, x, y, 0))
            // The menu is the latest PopupWindow the app shows, and it must already be showing
            // before its items are searched.
            val pop = shadowOf(app).latestPopupWindow
            assertTrue(pop.isShowing)
            // The wait's result is not checked here; if the item never appears, the !! on the next
            // line fails instead.
            Backend.waitFor { pop.contentView.find(item) != null }
            pop.contentView.find(item)!!.row().performClick()
        }
        assertTrue(Backend.screen(wall), Backend.waitFor { tile("街角咖啡 日常") != null && tile("街角咖啡 摩卡") != null })
        menu("街角咖啡 日常", "不喜欢")
        // Choosing 不喜欢 must remove that tile from the wall while the screen stays open.
        assertTrue(Backend.screen(wall), Backend.waitFor { tile("街角咖啡 日常") == null })
        menu("街角咖啡 摩卡", "收藏")
        // The toast uses its own layout, so its text is read from the toast_tv view rather than
        // from the toast itself.
        assertTrue(Backend.waitFor { ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.toast_tv)?.text == "收藏成功" })
        // The wall is read from the server as the viewer and filtered to this channel's blogs.
        // Blogs with a null desc are dropped by the == true test.
        val wallNow = RetrofitService.createService(PhotoWallService::class.java)
            .requestPhotoWallData(FCAccount.mInstance.uid!!, 10, null).blockingFirst().body()!!.data!!.blogs.map { it.desc }.filter { it?.startsWith("街角咖啡") == true }
        // The disliked blog must be gone for good, and the rest must come in exactly this order:
        // 摩卡, then 好物.
        assertEquals(listOf("街角咖啡 摩卡", "街角咖啡 好物"), wallNow)
        // The viewer's favorites must hold only the blog collected through the menu.
        val favs = RetrofitService.createService(BlogService::class.java).iFavoriteBlogs(10, 0).blockingFirst().body()!!.data!!
        assertEquals(listOf("街角咖啡 摩卡"), favs.blogs!!.map { it.desc })
    }

    @Test
    fun shopGridOpensTheWishListWhoseHeartTogglesTheFavorite() {
        val app = Backend.startApp()
        // The whole goods blog is handed to the shop screen as a Parcelable extra, next to its
        // title.
        val blog = seller("13800040211", "好物分享", "帆布包 https://shop.example/item/2")
        Backend.signIn("13800040212")
        // The goods id as a string is the key for the wish-list service calls and for what
        // favorites() returns.
        val goodsId = blog.goods!!.id.toString()
        val shop = Backend.launch(sfa(app, ShopFragment::class.java, Bundle().apply { putString("EXTRA_TITLE", "购物"); putParcelable("EXTRA_BLOG", blog) }))
        assertTrue(Backend.waitFor { items(shop.findViewById(R.id.trvShopList)).any { (it as Blog).id == blog.id } })
        // wishList clicks the shop's action image and returns the screen that click started. Each
        // call opens a new wish list, so the earlier one is finished first.
        fun wishList() = Backend.follow(shop.also { Ui.click(it.findViewById(R.id.img_action)) })
        val empty = wishList()
        assertNotNull(empty.fragment<WishListFragment>())
        // With nothing wished yet, the empty tip must appear within 3000 ms.
        assertTrue(Backend.screen(empty), Backend.waitFor(3000) { empty.find("心愿单还是空的") != null })
        empty.finish()
        // The goods are wished directly through the service, not through the UI, so the next wish
        // list opens already filled.
        RetrofitService.createService(BlogService::class.java).favoriteShopWish(FCAccount.mInstance.uid!!, goodsId).blockingFirst()
        val wish = wishList()
        assertTrue(Backend.screen(wish), Backend.waitFor { wish.find("帆布包") != null && wish.find("点击查看价格") != null })
        assertEquals(null, wish.find("心愿单还是空的"))
        // The heart is the row's tvCollection view; it is selected while the goods are wished.
        val heart = wish.find("帆布包")!!.row().findViewById<TextView>(R.id.tvCollection)
        assertTrue(heart.isSelected)
        // Each tap flips the heart and the server's favorite. favorites() confirms that the first
        // tap removes the wish and the second adds it back.
        heart.performClick()
        assertTrue(Backend.waitFor { !wish.find("帆布包")!!.row().findViewById<View>(R.id.tvCollection).isSelected })
        assertFalse(favorites().contains(goodsId))
        wish.find("帆布包")!!.row().findViewById<View>(R.id.tvCollection).performClick()
        assertTrue(Backend.waitFor { wish.find("帆布包")!!.row().findViewById<View>(R.id.tvCollection).isSelected })
        assertTrue(favorites().contains(goodsId))
        // unwished elsewhere: a pull-down empties the list and shows the tip
        RetrofitService.createService(BlogService::class.java).deleteFavoriteShop(FCAccount.mInstance.uid!!, goodsId).blockingFirst()
        (wish.fragment<WishListFragment>()!!.requireView() as RefreshView).autoRefresh()
        assertTrue(Backend.screen(wish), Backend.waitFor { wish.find("帆布包") == null && wish.find("心愿单还是空的") != null })
    }

    /**
     * Returns the current user's collected goods ids as strings; a null goods list counts as
     * empty.
     */
    private fun favorites() = RetrofitService.createService(OptimalProductService::class.java)
        .requestCollectionList(FCAccount.mInstance.uid!!, null).blockingFirst().body()!!.data!!.goods.orEmpty().map { it.id.toString() }

    @Test
    fun wearFeedOpensOnTheTappedBlogFollowedByOtherOutfits() {
        val app = Backend.startApp()
        // The seller views its own blog here, since no second user is signed in.
        val blog = seller("13800040221", "夏日穿搭", "草帽 https://shop.example/item/3")
        // The blog is wrapped in a BlogEntity with its other fields null and false, under the
        // PERSION_BLOG_ENTITY key.
        val wear = Backend.launch(sfa(app, CarefullyPreparedFragment::class.java, Bundle().apply {
            putString("EXTRA_TITLE", "精选穿搭"); putParcelable("PERSION_BLOG_ENTITY", BlogEntity(blog, null, null, false))
        }))
        assertNotNull(wear.fragment<CarefullyPreparedFragment>())
        assertEquals("精选穿搭", wear.findViewById<TextView>(R.id.tv_title_content).text)
        val list = wear.findViewById<View>(R.id.trv_recommend_list)
        // The list must also reach the channel's other blog, and its first item must be the blog
        // that was passed in.
        assertTrue(Backend.waitFor { items(list).any { (it as Blog).desc == "夏日穿搭 日常" } })
        assertEquals(blog.id, (items(list).first() as Blog).id)
    }

    @Test
    fun aPastedMusicLinkIsAnalysedAndHandedBack() {
        val app = Backend.startApp()
        Backend.signIn("13800040231")
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The link has to be on the clipboard before launch, because the screen reads it when it
        // starts.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "晴天 https://music.example/song/42"))
        // as PublishShareMusicFragment starts it for a result
        val screen = Backend.launch(fca(app, ShareMusicFragment::class.java, Bundle().apply { putBoolean("EXTRA_JUMP_PUBLISH", false) }))
        // At start the input is filled from the clip, and the clipboard is then left empty.
        assertEquals("晴天 https://music.example/song/42", screen.findViewById<EditText>(R.id.tvInput).text.toString())
        assertEquals("", clipboard.primaryClip?.getItemAt(0)?.text?.toString().orEmpty())
        screen.find("添加")!!.performClick()
        // With EXTRA_JUMP_PUBLISH set to false, 添加 ends the screen and returns RESULT_OK with the
        // Link in EXTRA_LINK.
        assertTrue(Backend.waitFor { screen.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val link = shadowOf(screen).resultIntent.getParcelableExtra<Link>("EXTRA_LINK")!!
        // The pasted text is split: the words before the URL become the song's name, and the URL
        // becomes its url.
        assertEquals("晴天", link.music!!.name)
        assertEquals("https://music.example/song/42", link.music!!.url)
    }

    @Test
    fun aMusicChannelsOwnerSharesALinkThroughThePublishScreen() {
        val app = Backend.startApp()
        Backend.signIn("13800040251")
        val id = RetrofitService.createService(ChannelInterface::class.java)
            .createChannel(FCAccount.mInstance.uid, "老歌台", "", 3, 1).blockingFirst().body()!!.data!!.topic.id   // 3: a music-link channel
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("link", "后来 https://music.example/song/7"))
        // The page reads the channel id from the item extra and its heading from title.
        val page = Backend.launch(fca(app, ChannelClassificationFragment::class.java, Bundle().apply { putLong("item", id); putString("title", "老歌台") }))
        // The test waits until the add button is actually shown before clicking it.
        assertTrue(Backend.screen(page), Backend.waitFor { page.findViewById<View>(R.id.findChannelDetailAddPic)?.isShown == true })
        page.findViewById<View>(R.id.findChannelDetailAddPic).performClick()
        val share = Backend.follow(page)
        assertNotNull(share.fragment<ShareMusicFragment>())
        // Without EXTRA_JUMP_PUBLISH, 添加 opens the publish screen and finishes the share screen.
        share.find("添加")!!.performClick()
        val publish = Backend.follow(share)
        assertTrue(share.isFinishing)
        // The publish screen must show the song name taken from the clip, in its musicName view.
        assertTrue(Backend.screen(publish), publish is PublishActivity && publish.find("后来", R.id.musicName) != null)
    }
}
