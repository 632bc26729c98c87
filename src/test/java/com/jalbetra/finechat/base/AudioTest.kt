/*
 * Robolectric tests play audio the way the app does. A feed's audio blogs play through
 * AudioService, are controlled from its notification's buttons and are closed; MusicPlayService
 * plays a URL handed to it in an intent. Robolectric only records started services, so deliver
 * hands each recorded start to a service controller, creating the service on the first start. The
 * media player shadow is told that every source plays. The tall screen qualifier gives the list
 * room to lay out both audio rows as children.
 */
package com.jalbetra.finechat.base

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalbetra.finechat.Backend
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.adapter.vh.child.BlogAudioVH
import com.jalbetra.finechat.base.audio.AudioIjkPlayer
import com.jalbetra.finechat.base.audio.AudioService
import com.jalbetra.finechat.base.audio.MusicPlayService
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.base.upload.OSSUploadTokenService
import com.jalbetra.finechat.base.widget.music.MusicPlayerView
import com.jalbetra.finechat.publish.remote.PublishService
import com.jalbetra.finechat.user.ui.UserCenterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Background audio: the feed's audio rows through AudioService and its notification; the plain URL player. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w400dp-h8000dp")
class AudioTest {
    @Before
    fun everySourcePlays() {
        // the device's media player plays each URL the app hands it: 30 s long, ready 0.3 s after asked
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(30_000, 300) }
    }

    /** Hands each service start the app asked for to the running service, as the system does. */
    private inline fun <reified S : Service> deliver(app: Context, running: ServiceController<S>?): ServiceController<S>? {
        var controller = running
        while (true) {
            // Pending starts are taken from the application's queue in order. When the queue is
            // empty, the controller built so far is returned, or null if no start came.
            val intent = shadowOf(app as android.app.Application).nextStartedService ?: return controller
            // Starts meant for another service are taken off the queue and skipped.
            if (app.packageManager.resolveService(intent, 0)?.serviceInfo?.name != S::class.java.name) continue
            // An existing controller is reused with the new intent, so later starts reach the same
            // service instance as further onStartCommand calls.
            controller = controller?.withIntent(intent) ?: Robolectric.buildService(S::class.java, intent).create()
            controller!!.startCommand(0, 1)
        }
    }

    /**
     * audioBlog asks OSSUploadTokenService for a key for an .m4a upload, then publishes a blog
     * with that key as the current user and returns its id. CommonTransformer unwraps each
     * response's data.
     */
    private fun audioBlog(name: String): Long {
        val key = RetrofitService.createService(OSSUploadTokenService::class.java)
            .getUploadToken("$name.m4a", 1000, "audio", 0, 0, 30).compose(CommonTransformer()).blockingFirst().oss.key
        return RetrofitService.createService(PublishService::class.java)
            .publishBlog(1, 1, null, null, null, null, null, "听$name", null, key, null, name, null, null)
            .compose(CommonTransformer()).blockingFirst().blog.id
    }

    @Test
    fun feedAudioPlaysInTheBackgroundWithItsNotification() {
        val app = Backend.startApp()
        val author = Backend.signIn("13800050501")
        // Published in this order, the later blog is the one expected in the top row, as the
        // assert after playing shows.
        audioBlog("第二首")
        audioBlog("第一首")
        Backend.signIn("13800050502")
        // A second user opens the author's page, so the blogs come from the server.
        val center = Backend.launch(Intent(app, UserCenterActivity::class.java)
            .putExtra(UserCenterActivity.EXTRA_ACCOUNT, author.user).putExtra(UserCenterActivity.EXTRA_USER_TYPE, 0))
        val list = center.findViewById<RecyclerView>(R.id.trvUserBlog)
        fun rows() = (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }.filterIsInstance<BlogAudioVH>()
        // Rows are read from the RecyclerView's attached children, so the wait holds once both
        // audio blogs are bound.
        assertTrue(Backend.waitFor { rows().size == 2 })

        // play on the first row: the service starts and plays the feed's songs from that one
        val player = rows()[0].itemView.findViewById<MusicPlayerView>(R.id.blogMusicVh)
        player.getChildAt(0).performClick()   // its play button
        // Clicking play only records a service start; deliver then creates AudioService and runs
        // its command.
        var service = deliver<AudioService>(app, null)
        val audio = AudioIjkPlayer.getInstance()
        assertTrue(Backend.waitFor { audio.isPlaying })
        assertEquals("第一首", audio.playingSong!!.music!!.name)
        val nm = app.getSystemService(NotificationManager::class.java)
        // notice rebuilds notification 273 from its content RemoteViews into a new FrameLayout.
        // Each call therefore shows the latest state, and its buttons can be clicked.
        fun notice() = shadowOf(nm).getNotification(273).contentView.apply(app, FrameLayout(app))
        assertEquals("第一首", notice().findViewById<TextView>(R.id.text_view_name).text.toString())

        // the notification's buttons: pause, then the next song
        notice().findViewById<android.view.View>(R.id.image_view_play_toggle).performClick()
        // Each click in the notification queues another service start, which deliver passes to the
        // same controller.
        service = deliver(app, service)
        assertTrue(Backend.waitFor { !audio.isPlaying })
        notice().findViewById<android.view.View>(R.id.image_view_play_next).performClick()
        service = deliver(app, service)
        assertTrue(Backend.waitFor { audio.isPlaying && audio.playingSong!!.music!!.name == "第二首" })
        assertEquals("第二首", notice().findViewById<TextView>(R.id.text_view_name).text.toString())

        // closing stops the foreground service and its notification
        AudioService.startCommand(app, AudioService.CMD_CLOSE)
        // The close command is delivered as well; afterwards playback is off and the service has
        // left the foreground.
        deliver(app, service)
        assertFalse(audio.isPlaying)
        assertTrue(shadowOf(service!!.get()).isForegroundStopped)
    }

    @Test
    fun urlPlayerPlaysWhatItIsGiven() {
        val app = Backend.startApp()
        // MusicPlayService is started by action and package, with an extra holding a URL on the
        // test backend.
        app.startService(Intent(MusicPlayService.ACTION_PLAY).setPackage(app.packageName)
            .putExtra(MusicPlayService.EXTRA_URL, Backend.url + "oss/song.mp3"))
        val service = deliver<MusicPlayService>(app, null)!!.get()
        // The player lives in a private field and is read by reflection. Its shadow's data source
        // must equal the URL given.
        val media = MusicPlayService::class.java.getDeclaredField("mMediaPlayer").apply { isAccessible = true }.get(service) as MediaPlayer
        assertTrue(Backend.waitFor { media.isPlaying })
        assertEquals(DataSource.toDataSource(Backend.url + "oss/song.mp3"), shadowOf(media).dataSource)
    }
}
