/*
 * Robolectric test that ImageLoadUtil does not keep retrying a failed load: it points an ImageView
 * at a file that does not exist yet, waits, then creates the file and waits up to three seconds to
 * confirm the view stays empty. The idle helper alternates short fake-time steps of the main
 * looper with real sleeps, so work finishing off the main thread can post its result back.
 */
package com.dorritra.framework.image

import android.app.Activity
import android.os.Looper
import android.widget.ImageView
import com.dorritra.framework.BaseApplication
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration
import java.util.Base64

/** The feed's picture loading: a picture that fails to load is tried once more, not again and again. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class ImageLoadTest {
    /**
     * Steps the looper 20 ms of fake time and sleeps 10 ms real time per round, until ms real
     * milliseconds pass or until() turns true, so the second wait ends early if a picture shows
     * up.
     */
    private fun idle(ms: Long, until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end && !until()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    @Test
    fun aFailedPictureIsNotTriedAgainAndAgain() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = ImageView(activity)
        activity.setContentView(view)
        val picture = File(activity.cacheDir, "late.png")
        ImageLoadUtil.loadImage("file://" + picture.path, view)
        idle(500)
        // The first attempt fails because the file is missing.
        assertNull(view.drawable)
        // The file is created only after that failure, so any later picture could come only from a
        // new attempt.
        picture.writeBytes(Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="))
        idle(3_000) { view.drawable != null }
        assertNull(view.drawable)
    }
}
