/*
 * Calls BlogVM's actions directly, as the cards do, and checks both the LiveData results the VM
 * posts and server state re-read through Feeds or the recommend feed. The first test acts as a
 * reader on another user's blogs. The second acts as an author on their own blog and on someone
 * else's, where a refused call must leave the local Blog object unchanged. Every check polls with
 * Backend.waitFor, because results arrive after the call returns.
 */
package com.jalbetra.finechat.blog

import com.jalbetra.finechat.Backend
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.blog.vm.BlogVM
import com.jalbetra.finechat.home.Feeds
import com.jalbetra.finechat.home.remote.HomeService
import com.jalbetra.finechat.user.Ui
import com.jeremyliao.liveeventbus.LiveEventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/** J23: BlogVM's actions as the cards call them, their results and their error paths. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class BlogVmTest {
    /**
     * Re-queries the recommend list on every call and keeps only the blog ids.
     */
    private fun feed(): List<Long> = RetrofitService.createService(HomeService::class.java).recommend(null, false, 0, 50)
        .compose(CommonTransformer()).blockingFirst().blogs.orEmpty().map { it.id }

    @Test
    fun aReadersActionsReachTheServer() {
        Backend.startApp()
        val author = Backend.signIn("13800022501")
        val first = Backend.publish("作者的第一条")
        val second = Backend.publish("作者的第二条")
        val me = Backend.signIn("13800022502")
        val vm = BlogVM()
        val blog = Feeds.blog(second)
        vm.like(blog)
        assertTrue(Backend.waitFor { Feeds.blog(second).likeCount == 1 })
        // like toggles: the second call on the same blog takes the count from 1 back to 0.
        vm.like(blog)
        assertTrue(Backend.waitFor { Feeds.blog(second).likeCount == 0 })
        vm.favoriteBlog(blog)
        assertTrue(Backend.waitFor { vm.favoriteBlogResult.value?.data == second && Feeds.blog(second).isFavorite })
        vm.unFavoriteBlog(blog)
        assertTrue(Backend.waitFor { vm.unFavoriteBlogResult.value?.data == second && !Feeds.blog(second).isFavorite })
        vm.reportBlog(blog, "广告")
        // The report must finish without error, and the server log must hold the line with the
        // reporter's uid, the blog id and the reason.
        assertTrue(Backend.waitFor { vm.reportResp.value?.error == null && Feeds.logged("${me.uid} reported blog $second: 广告") })
        vm.follow(author.uid!!, "")
        assertTrue(Backend.waitFor { vm.flowUser.value?.data == author.uid && Ui.profile(author.uid!!).isContact })
        vm.onDontLike(second)
        // Only the disliked blog leaves the feed; the next line checks that the author's other
        // blog is still there.
        assertTrue(Backend.waitFor { vm.dontLike.value?.data == second && second !in feed() })
        assertTrue(first in feed())
        vm.noSeaBlog(Feeds.blog(first))
        // The result carries the blog whose id is checked, and that blog also leaves the recommend
        // feed.
        assertTrue(Backend.waitFor { vm.noseaResp.value?.data?.id == first && first !in feed() })
    }

    @Test
    fun anAuthorSticksAndDeletesAndRefusedActionsRollBack() {
        Backend.startApp()
        Backend.signIn("13800022601")
        val othersId = Backend.publish("别人的")
        Backend.signIn("13800022602")
        val vm = BlogVM()
        val mine = Feeds.blog(Backend.publish("我的要置顶"))
        vm.stick(mine)
        // stick changes the passed Blog object itself as well as the server copy; both are
        // checked.
        assertTrue(Backend.waitFor { mine.isStick && Feeds.blog(mine.id).isStick })
        vm.stick(mine)
        assertTrue(Backend.waitFor { !mine.isStick && !Feeds.blog(mine.id).isStick })

        // someone else's blog: the server refuses, nothing changes here
        val others = Feeds.blog(othersId)
        vm.stick(others)
        assertTrue(Backend.waitFor { vm.stick.value?.error != null })
        // The local object must be unchanged after the refusal.
        assertFalse(others.isStick)
        vm.deleteBlog(others)
        assertTrue(Backend.waitFor { vm.deleteResp.value?.error != null })
        // The refused delete leaves the blog on the server with its text intact.
        assertEquals("别人的", Feeds.blog(othersId).desc)

        var deleted: Any? = null
        // Observes the delete event; for a successful delete the event carries the deleted Blog
        // itself.
        LiveEventBus.get<Any>("EVENT_DELETE_BLOG_REFRESH").observeForever { deleted = it }
        vm.deleteBlog(mine)
        assertTrue(Backend.waitFor { deleted == mine })
        assertTrue(runCatching { Feeds.blog(mine.id) }.isFailure)
        // liking a blog that is gone: the optimistic like is undone
        vm.like(mine)
        // === requires that actionResult holds the very object passed to like, with its like time
        // and count reset to 0.
        assertTrue(Backend.waitFor { mine.likeTime == 0L && mine.likeCount == 0 && vm.actionResult.value?.data === mine })
    }
}
