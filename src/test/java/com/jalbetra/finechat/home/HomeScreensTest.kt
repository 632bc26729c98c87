/*
 * Runs home screens under Robolectric against the test backend. Each test creates users and posts
 * with Backend and Feeds, launches a screen and taps through Feeds.tap. It then checks what
 * started next, what a window shows or what the server now holds. Service starts queued by the
 * music screens are handed to AudioService through deliver. Window-level views such as the music
 * float and the love-bell window are read from the activity's shadow window manager. Tests that
 * turn matching on reset it to off in finally.
 */
package com.jalbetra.finechat.home

import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.jalbetra.finechat.Backend
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.audio.AudioIjkPlayer
import com.jalbetra.finechat.base.audio.AudioService
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.base.ui.StartFragmentActivity
import com.jalbetra.finechat.blog.ui.SingleBlogFragment
import com.jalbetra.finechat.blog.vm.BlogVM
import com.jalbetra.finechat.find.fca
import com.jalbetra.finechat.find.remote.ChannelInterface
import com.jalbetra.finechat.find.sfa
import com.jalbetra.finechat.home.entity.BlogEntity
import com.jalbetra.finechat.home.fragment.BallFragment
import com.jalbetra.finechat.home.fragment.FollowFragment
import com.jalbetra.finechat.home.fragment.MatchFragment
import com.jalbetra.finechat.home.remote.BallService
import com.jalbetra.finechat.home.remote.MatchService
import com.jalbetra.finechat.home.ui.AudioActivity
import com.jalbetra.finechat.home.ui.LoveBellWindowView
import com.jalbetra.finechat.home.ui.PersionDynamicFragment
import com.jalbetra.finechat.home.view.MusicFloatView
import com.jalbetra.finechat.main.ui.MainActivity
import com.jalbetra.finechat.message.ui.ChatDetailActivity
import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.user.Ui
import com.jalbetra.finechat.user.remote.UserService
import com.jalbetra.finechat.user.ui.UserCenterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.util.DataSource

/** Screens of home/: J3 the music float, J10, J11 the audio player, J12 planets and love bell, J13, J14, J16. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class HomeScreensTest {
    /**
     * The getter is read on each use, so it always returns the application of the test that is
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication() as com.jalbetra.finechat.App

    private fun started(): Intent = Feeds.next()

    /** Hands the service starts the app asked for to AudioService, as the system does. */
    private fun deliver(running: ServiceController<AudioService>?): ServiceController<AudioService>? {
        // The service is created on the first queued start and reused for later ones. The loop
        // runs until no started service is left in the queue, and it returns the passed-in
        // controller when nothing was queued.
        var controller = running
        while (true) {
            val intent = shadowOf(app as Application).nextStartedService ?: return controller
            // A reused controller takes the new intent; every start is delivered with flags 0 and
            // start id 1.
            controller = controller?.withIntent(intent) ?: Robolectric.buildService(AudioService::class.java, intent).create()
            controller!!.startCommand(0, 1)
        }
    }

    /**
     * These are the views added straight to the activity's window manager, where the overlays
     * appear.
     */
    private fun windowViews(a: android.app.Activity): List<View> = Shadow.extract<ShadowWindowManagerImpl>(a.windowManager).views

    @Test
    fun audioScreenPlaysLikesAndOpensTheSongAndTheHomeFloatReturnsToIt() {
        // Every media source is reported as 30 seconds long with a 300 ms preparation delay, so
        // the shadow player can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(30_000, 300) }
        Backend.startApp()
        Backend.signIn("13800020701")
        val id = Feeds.audio("播放器里")
        Backend.signIn("13800020702")
        // The player instance is shared, so its playlist is emptied to keep songs from earlier
        // tests from being picked.
        AudioIjkPlayer.getInstance().mPlayList.apply { songs = mutableListOf(); currentSong = null }
        val audio = Backend.launch(Intent(app, AudioActivity::class.java))
        val title = audio.findViewById<TextView>(R.id.topViewTitle)
        // Feeds.audio names the song 歌 plus the desc, which gives this title.
        assertTrue(Backend.waitFor { title.text.toString() == "歌播放器里" })
        Feeds.tap(audio.findViewById(R.id.homeAudioPlayer))
        // The tap queues a start for AudioService. deliver is called again inside the wait because
        // playing can queue further starts.
        var service = deliver(null)
        assertTrue(Backend.waitFor { service = deliver(service); AudioIjkPlayer.getInstance().isPlaying })
        // The song playing must be the blog that was just posted.
        assertEquals(id, AudioIjkPlayer.getInstance().playingSong!!.id)
        Feeds.tap(audio.findViewById(R.id.homeAudioPraise))
        // The like must reach the server, where this single viewer's like makes the count exactly
        // 1.
        assertTrue(Backend.waitFor { Feeds.blog(id).likeCount == 1 })
        assertTrue(audio.findViewById<View>(R.id.homeAudioPraise).isSelected)
        Feeds.tap(audio.findViewById(R.id.homeAudioInfo))
        // homeAudioInfo opens the blog in a screen hosting SingleBlogFragment.
        val detail = Backend.follow(audio) as FragmentActivity
        assertTrue(detail.supportFragmentManager.fragments.any { it is SingleBlogFragment })
        assertTrue(Backend.screen(detail), Backend.waitFor { "播放器里" in Backend.screen(detail) })

        // back home, the playing music shows a float that leads back to the player; closing removes it
        ShadowSettings.setCanDrawOverlays(true)
        val main = Backend.launch(Intent(app, MainActivity::class.java))
        assertTrue(Backend.waitFor { windowViews(main).any { it is MusicFloatView } })
        Feeds.tap(windowViews(main).first { it is MusicFloatView })
        assertEquals(AudioActivity::class.java.name, started().component!!.className)
        // The stop goes through the service's start command, and deliver then hands it to the
        // running service.
        AudioService.startCommand(app, "CMD_STOP")   // as the player's close does
        deliver(service)
        assertTrue(Backend.waitFor { windowViews(main).none { it is MusicFloatView } })
    }

    @Test
    fun planetsOpenAUserTheLoveBellSwitchesAndMatchingFailsThenFindsAPeer() {
        Backend.startApp()
        // The peer starts with matching off, so the first match attempt below finds no one.
        val peer = Backend.signIn("13800020801", "匹配的人")
        RetrofitService.createService(UserService::class.java).editUserData(matchEnable = false).blockingFirst()
        Backend.signIn("13800020802")
        val ball = Backend.launch(fca(app, BallFragment::class.java)) as FragmentActivity
        val planets = ball.findViewById<ViewGroup>(R.id.soulPlanetsView)
        // The first user of the ball list, as the server returns it, must be the user behind the
        // first planet.
        val first = RetrofitService.createService(BallService::class.java).getUserBall(50).compose(CommonTransformer()).blockingFirst().users!!.first()
        assertTrue(Backend.waitFor { planets.childCount > 0 })
        Feeds.tap(planets.getChildAt(0))
        assertEquals(first.uid, started().getParcelableExtra<User>(UserCenterActivity.EXTRA_ACCOUNT)!!.uid)

        val bell = ball.findViewById<TextView>(R.id.btnLoveBell)
        // The label names the action offered: 开启 while the bell is off and 关闭 while it is on.
        assertTrue(Backend.waitFor { bell.text.toString() == "开启恋爱铃" })
        Feeds.tap(bell)
        assertTrue(Backend.waitFor { bell.text.toString() == "关闭恋爱铃" })
        assertTrue(Ui.toast(), Backend.waitFor { Ui.toast() == "恋爱铃已开启，有人匹配时会通知你" })
        // serverBell reads loveBellEnable fresh from the server and treats null as off.
        fun serverBell() = RetrofitService.createService(UserService::class.java).getUserData().compose(CommonTransformer()).blockingFirst().loveBellEnable == true
        assertTrue(serverBell())
        Feeds.tap(bell)
        assertTrue(Backend.waitFor { bell.text.toString() == "开启恋爱铃" && !serverBell() })

        // no one to match: the screen says so and closes
        Feeds.tap(ball.findViewById(R.id.btnMatch))
        val matching = Backend.follow(ball, 500) as FragmentActivity
        assertTrue(matching.supportFragmentManager.fragments.any { it is MatchFragment })
        // With no peer available, the match screen must close by itself within 8 seconds and leave
        // the 匹配失败 toast.
        assertTrue(Backend.waitFor(8000) { matching.isFinishing })
        assertTrue(Ui.toast() == "匹配失败")
        // the peer is open to matching: after the wait, the chat with the peer opens and the peer is followed
        Backend.signIn("13800020801", "匹配的人")
        RetrofitService.createService(UserService::class.java).editUserData(matchEnable = true).blockingFirst()
        Backend.signIn("13800020802")
        try {
            val match = Backend.launch(fca(app, MatchFragment::class.java), 500)
            assertTrue(Backend.waitFor(8000) { match.isFinishing })
            assertEquals(peer.uid, started().getParcelableExtra<User>(ChatDetailActivity.EXTRA_AUTHOR)!!.uid)
            // A successful match also makes the peer a contact of the viewer.
            assertTrue(Backend.waitFor { Ui.profile(peer.uid).isContact })
        } finally {
            // The finally block runs even when an assertion fails, turning the peer's matching
            // back off.
            Backend.signIn("13800020801", "匹配的人")
            RetrofitService.createService(UserService::class.java).editUserData(matchEnable = false).blockingFirst()
            Backend.signIn("13800020802")
        }
    }

    @Test
    fun aMatchThatPicksMeShowsTheLoveBellWindowWhoseButtonOpensTheChat() {
        Backend.startApp()
        val peer = Backend.signIn("13800020901", "恋爱铃的人")
        val me = Backend.signIn("13800020902")
        val users = RetrofitService.createService(UserService::class.java)
        users.editUserData(loveBellEnable = true, matchEnable = true).blockingFirst()   // open to matching, the bell on
        try {
            val main = Backend.launch(Intent(app, MainActivity::class.java))
            // saveAccount switches the current user without a new sign-in, so the match request
            // goes out as the peer. Switching back lets the window appear on the viewer's screen.
            FCAccount.mInstance.saveAccount(peer)   // the peer taps 匹配 on its phone: the match picks me
            RetrofitService.createService(MatchService::class.java).matchUser().blockingFirst()
            FCAccount.mInstance.saveAccount(me)
            assertTrue(Backend.waitFor { windowViews(main).any { it is LoveBellWindowView } })
            val window = windowViews(main).first { it is LoveBellWindowView } as LoveBellWindowView
            assertEquals(peer.uid, window.user.uid)
            assertTrue(window.findViewById<TextView>(R.id.loveBellUser).text.toString(), window.findViewById<TextView>(R.id.loveBellUser).text.contains("摩羯"))
            // The window's button opens the chat with the peer and takes the window off the
            // screen.
            Feeds.tap(window.findViewById(R.id.btnLoveBell))
            assertEquals(peer.uid, started().getParcelableExtra<User>(ChatDetailActivity.EXTRA_AUTHOR)!!.uid)
            assertTrue(windowViews(main).none { it === window })
        } finally {
            // Runs as the viewer, turning its matching off even if an assertion failed.
            users.editUserData(matchEnable = false).blockingFirst()
        }
    }

    @Test
    fun followedChannelsShowTheLastPostAndOpenTheChannel() {
        Backend.startApp()
        val owner = Backend.signIn("13800021001")
        val channels = RetrofitService.createService(ChannelInterface::class.java)
        // Posts go into this channel oldest first, so 频道里最新的 is the latest post the channel row
        // should show.
        val id = channels.createChannel(owner.uid, "TH听歌频道", "一起听", 1, 1).blockingFirst().body()!!.data!!.topic.id
        Feeds.post("频道里较早的", topic = id)
        Feeds.post("频道里最新的", topic = id)
        val me = Backend.signIn("13800021002")
        // The viewer follows the channel by its id as a string.
        channels.follow(id.toString(), "book", me.uid).blockingFirst()
        val list = Backend.launch(fca(app, FollowFragment::class.java))
        assertTrue(Backend.screen(list), Backend.waitFor { Ui.find(list.window.decorView, "TH听歌频道") != null })
        // The channel's row must show its latest post.
        assertTrue(Backend.screen(list), Ui.find(list.window.decorView, "频道里最新的") != null)
        Ui.tap(list, "TH听歌频道")
        val open = started()
        assertEquals("TH听歌频道", open.getStringExtra("title"))
        // The channel screen receives its title and its id through the title and item extras.
        assertEquals(id, open.getLongExtra("item", 0))
    }

    @Test
    fun aPersonalPostShowsTheBlogAndClosesWhenItIsDeleted() {
        Backend.startApp()
        Backend.signIn("13800021101")
        // The image blog is read back from the server before it is handed to the screen.
        val blog = Feeds.blog(Feeds.image("我相册里的"))
        val page = Backend.launch(sfa(app, PersionDynamicFragment::class.java, Bundle().apply {
            putString("EXTRA_TITLE", "帖子")
            putParcelable(PersionDynamicFragment.PERSION_BLOG_ENTITY, BlogEntity(blog, null, null, true))
        }))
        // sfa starts StartFragmentActivity, which must host the page.
        assertEquals(StartFragmentActivity::class.java, page.javaClass)
        assertTrue(Backend.screen(page), Backend.waitFor { "我相册里的" in Backend.screen(page) })
        // Deleting through a new BlogVM, not the page's own, must still close the page.
        BlogVM().deleteBlog(blog)   // as the card's 删除 does
        assertTrue(Backend.waitFor { page.isFinishing })
    }
}
