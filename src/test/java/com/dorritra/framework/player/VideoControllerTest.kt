/*
 * Robolectric test of BlogVideoPlayerController's tap handling on a NiceVideoPlayer.
 * ShadowMediaPlayer is given a media entry for the URL so the shadow player can prepare and play
 * it. Taps go through controller.performClick, and the main looper is idled or advanced between
 * them so preparation and the mute button's timed hide can run; the asserts follow isPlaying,
 * isMute and the visibility of the mute and restart_or_pause views.
 */
package com.dorritra.framework.player

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.View
import com.dorritra.framework.BaseApplication
import com.dorritra.framework.R
import com.dorritra.framework.player.nice.BlogVideoPlayerController
import com.dorritra.framework.player.nice.NiceVideoPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** The inline feed video: a tap starts it, taps while it plays switch the sound, a tap on a paused one resumes it with sound. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class VideoControllerTest {
    @Test
    fun tapsStartMuteAndResume() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val url = "http://127.0.0.1/video/1.mp4"
        // Registers a 60-second duration and zero preparation delay for this data source, which
        // the shadow player needs before it can play the URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(url), null), ShadowMediaPlayer.MediaInfo(60_000, 0))
        val player = NiceVideoPlayer(activity)
        val controller = BlogVideoPlayerController(activity)
        player.setController(controller)
        player.setUp(url, null)
        activity.setContentView(player)
        val looper = shadowOf(Looper.getMainLooper())
        val mute = controller.findViewById<View>(R.id.mute)

        controller.performClick()
        // Lets preparation finish before checking that it plays.
        looper.idle()
        assertTrue(player.isPlaying)
        assertFalse(player.isMute)
        controller.performClick()
        // No idling here: the mute switch is expected to take effect within the click.
        assertTrue(player.isMute)
        assertEquals(View.VISIBLE, mute.visibility)
        controller.performClick()
        assertFalse(player.isMute)
        // Three seconds of fake time later the mute button is expected hidden again.
        looper.idleFor(Duration.ofSeconds(3))
        assertEquals(View.GONE, mute.visibility)

        controller.performClick()   // muted again, then paused: the next tap resumes with sound
        // The pause comes from the player call, not from a tap.
        player.pause()
        assertEquals(View.VISIBLE, controller.findViewById<View>(R.id.restart_or_pause).visibility)
        controller.performClick()
        looper.idle()
        assertTrue(player.isPlaying)
        assertFalse(player.isMute)
    }
}
