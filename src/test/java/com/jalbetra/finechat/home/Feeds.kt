/*
 * Creates posts for the signed-in user the way the app's publisher sends them. key gets an upload
 * key from the token service; image, audio and video wrap that key into publishBlog through post,
 * which returns the new blog's id. blog reads a blog back as the current user sees it. tap clicks
 * past the app's click guard and runs pending main-thread work. next returns the latest started
 * activity. Every service call blocks until its first answer.
 */
package com.jalbetra.finechat.home

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dorritra.framework.utils.Utils
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.base.upload.OSSUploadTokenService
import com.jalbetra.finechat.base.videoupload.VideoUploader
import com.jalbetra.finechat.blog.remote.BlogService
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.publish.publisher.PublishTask
import com.jalbetra.finechat.publish.remote.PublishService
import com.jalbetra.finechat.Backend
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import server.BackendServer
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Posts of the current user as Publisher sends them, and a tap past the app's fast-click guard (tests of home, blog, video, main). */
internal object Feeds {
    /**
     * The key comes from an upload-token request; duration is non-zero only for audio.
     */
    private fun key(type: String, name: String, duration: Int = 0) = RetrofitService.createService(OSSUploadTokenService::class.java)
        .getUploadToken(name, 1000, type, 300, 200, duration).compose(CommonTransformer()).blockingFirst().oss.key

    /**
     * When audio is given, the song name becomes 歌 followed by desc, so "播放器里" is named "歌播放器里".
     */
    fun post(desc: String, imgs: String? = null, videoId: String? = null, audio: String? = null, topic: Long? = null,
             goodsId: String? = null, location: String? = null): Long = RetrofitService.createService(PublishService::class.java)
        .publishBlog(System.currentTimeMillis(), 1, imgs, location, videoId, topic, null, desc, null, audio, null,
            audio?.let { "歌$desc" }, null, goodsId)
        .compose(CommonTransformer()).blockingFirst().blog.id

    fun image(desc: String, topic: Long? = null, goodsId: String? = null) =
        post(desc, imgs = "[\"${key("blog", "a.jpg")}\"]", topic = topic, goodsId = goodsId)

    fun audio(desc: String) = post(desc, audio = key("audio", "a.m4a", 30))

    fun video(desc: String): Long {
        // A 5000-byte temp file gives the uploader a real file to send.
        val file = File.createTempFile("thv", ".mp4").apply { writeBytes(ByteArray(5000)) }
        // The callback may run off the test thread, so its outcome passes through a blocking
        // queue. Success queues the video id and failure queues the error's text.
        val done = LinkedBlockingQueue<String>()
        VideoUploader.uploadVideo(PublishTask(null, 1, "", null, null, file.path, null, null, null, null, 0, null, null, null, null, null),
            object : VideoUploader.UploadCallback {
                override fun onProgress(progress: Float) {}
                override fun onComplete(videoId: String) { done += videoId }
                override fun onError(throwable: Throwable) { done += "$throwable" }
            })
        // poll waits up to 15 seconds; if nothing arrives, !! fails the call.
        return post(desc, videoId = done.poll(15, TimeUnit.SECONDS)!!)
    }

    /** [id] as the server shows it to the current user. */
    fun blog(id: Long): Blog = RetrofitService.createService(BlogService::class.java).getBlogDetail(id).compose(CommonTransformer()).blockingFirst()

    fun tap(v: View) {
        // Setting the static lastClickTime far in the past means the next click is never rejected
        // as following too soon after an earlier one.
        Utils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, -100_000L)
        v.performClick()
        // Idling the main looper runs the work the click posted, so its effects are visible when
        // tap returns.
        ShadowLooper.idleMainLooper()
    }

    /** The next screen the app started (some start a moment after the tap). */
    fun next(): Intent {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // The wait covers screens started a little after the tap. nextStartedActivity also removes
        // the entry, so each started screen is returned only once.
        Backend.waitFor(2000) { app.peekNextStartedActivity() != null }
        return app.nextStartedActivity ?: throw AssertionError("nothing started")
    }

    /** The backend stand-in logged a line containing [text]. */
    fun logged(text: String): Boolean = synchronized(BackendServer.LOG) { BackendServer.LOG.any { text in it } }

    /**
     * Only laid-out child views are mapped, so the result holds the holders on screen, not one for
     * every adapter item.
     */
    fun holders(list: RecyclerView) = (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }
}
