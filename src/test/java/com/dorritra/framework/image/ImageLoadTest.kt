package com.dorritra.framework.image

import android.app.Activity
import android.os.Looper
import android.widget.ImageView
import com.dorritra.framework.BaseApplication
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** The feed's picture loading: a picture that fails to load is tried again, and shows once it can be had. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class ImageLoadTest {
    private fun idle(ms: Long, until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end && !until()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    @Test
    fun aFailedPictureIsTriedAgainUntilItComes() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = ImageView(activity)
        activity.setContentView(view)
        val early = File(activity.cacheDir, "early.png")
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", early)
        val v2 = ImageView(activity)
        activity.addContentView(v2, android.view.ViewGroup.LayoutParams(50, 50))
        com.bumptech.glide.Glide.with(activity).load(early).listener(object : com.bumptech.glide.request.RequestListener<android.graphics.drawable.Drawable> {
            override fun onLoadFailed(e: com.bumptech.glide.load.engine.GlideException?, model: Any?, target: com.bumptech.glide.request.target.Target<android.graphics.drawable.Drawable>?, isFirstResource: Boolean): Boolean { e?.logRootCauses("DBGGLIDE"); println("DBGFAIL " + e); return false }
            override fun onResourceReady(resource: android.graphics.drawable.Drawable?, model: Any?, target: com.bumptech.glide.request.target.Target<android.graphics.drawable.Drawable>?, dataSource: com.bumptech.glide.load.DataSource?, isFirstResource: Boolean): Boolean { println("DBGOK"); return false }
        }).into(v2)
        idle(3000) { v2.drawable != null }
        println("DBG early drawable=" + v2.drawable + " size=" + v2.width + "x" + v2.height + " view=" + view.width)
        val picture = File(activity.cacheDir, "late.png")
        ImageLoadUtil.loadImage("file://" + picture.path, view)
        idle(500)
        assertNull(view.drawable)
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture)
        idle(10_000) { view.drawable != null }
        assertNotNull(view.drawable)
    }
}
