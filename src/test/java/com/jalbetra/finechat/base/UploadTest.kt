/*
 * Exercises the app's upload paths end to end under Robolectric. Each test starts the backend,
 * signs in its own user and writes a temp file with a known byte pattern. It hands the file to an
 * uploader whose callbacks push into a blocking queue, polls that queue with a timeout, then
 * downloads what was stored and compares bytes. The video test also publishes a blog with the
 * returned video id and reads both URLs back from the blog detail. The log test reads the requests
 * LOGClient kept in its static "posted" list and checks that sent rows leave the SLS database
 * queue.
 */
package com.jalbetra.finechat.base

import com.aliyun.sls.android.sdk.LOGClient
import com.aliyun.sls.android.sdk.SLSDatabaseManager
import com.aliyun.sls.android.sdk.request.PostLogRequest
import com.jalbetra.finechat.Backend
import com.jalbetra.finechat.base.upload.AliUploader
import com.jalbetra.finechat.base.upload.oss.mode.MultiUploadInfo
import com.jalbetra.finechat.base.util.LogUploadHelper
import com.jalbetra.finechat.base.videoupload.VideoUploader
import com.jalbetra.finechat.blog.remote.BlogService
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.publish.publisher.PublishTask
import com.jalbetra.finechat.publish.remote.PublishService
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.experimental.LazyApplication
import android.net.InetAddresses
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * As on a device, a host name is not an IP literal (Robolectric's InetAddressUtils resolves it, which sends the OSS SDK
 * down its IP-endpoint path); every test has it through robolectric.properties.
 */
@Implements(InetAddresses::class)
class DeviceInetAddresses {
    companion object {
        @JvmStatic
        @Implementation
        fun isNumericAddress(address: String): Boolean = address.matches(Regex("[0-9.]+|.*:.*"))
    }
}

/** Uploads: files to OSS (form and SDK), videos to the VOD service, logs and tracks to SLS. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class UploadTest {
    /**
     * The suffix sets the extension the uploaders see. Byte i is i*7 cut to a byte: 0, 7, 14 …
     * 252, then 259 wraps to 3. The content is not uniform, so a byte comparison catches shifted
     * or truncated data.
     */
    private fun file(name: String, size: Int) = File.createTempFile("upload", name).apply { writeBytes(ByteArray(size) { (it * 7).toByte() }) }

    /**
     * use closes the response, and the !! fails the test if there is no body. The HTTP status is
     * not checked, so a failed download shows up as a byte mismatch in the caller.
     */
    private fun download(url: String): ByteArray =
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }

    @Test
    fun avatarGoesUpAsAFormAndIsServedBack() {
        Backend.startApp()
        Backend.signIn("13800050301")
        val image = file(".jpg", 3000)
        val done = LinkedBlockingQueue<Any>()
        // Both callbacks write into the same queue, so one poll waits for the upload whichever way
        // it ends.
        AliUploader.uploadAvatar(image, 60, 40, object : AliUploader.UploadCallback {
            override fun onComplete(uploadResult: AliUploader.UploadResult) { done += uploadResult }
            override fun onError(throwable: Throwable) { done += throwable }
        })
        // poll returns null after 15 seconds with nothing queued. The cast then fails, just as it
        // does when a Throwable arrived, so any error or timeout fails the test here.
        val result = done.poll(15, TimeUnit.SECONDS) as AliUploader.UploadResult
        assertTrue(result.key, result.key.startsWith("avatar/"))
        // The bytes served from the returned url must equal those written, so the form upload
        // stored the whole file.
        assertArrayEquals(image.readBytes(), download(result.url))
    }

    @Test
    fun blogFilesGoUpThroughTheOssSdkOnce() {
        Backend.startApp()
        Backend.signIn("13800050302")
        // The size strings given to MultiUploadInfo match these lengths (200000 and 5000), and the
        // info list and the path list are paired by position.
        val files = listOf(file(".jpg", 200_000), file(".m4a", 5000))
        val request = AliUploader.UploadRequest(
            listOf(MultiUploadInfo("a.jpg", "200000", "blog", 30f, 20f), MultiUploadInfo("b.m4a", "5000", "audio", duration = 9f)),
            files.map { it.path })
        // A thread-safe list, so progress added from the upload's callbacks can be read safely
        // from the test thread.
        val progress = CopyOnWriteArrayList<Float>()
        val done = LinkedBlockingQueue<String>()
        val callback = object : AliUploader.UploadMultiCallback {
            override fun onProgress(p: Float) { progress += p }
            override fun onComplete() { done += "complete" }
            override fun onError(exception: String) { done += exception }
        }
        AliUploader.executeUploadRequest(request, callback)
        assertEquals("complete", done.poll(30, TimeUnit.SECONDS))
        // The last value must be exactly 1f, and the next check requires the values to already be
        // ascending, so progress never went backwards.
        assertEquals(1f, progress.last())
        assertEquals(progress.sorted(), progress)
        // executeUploadRequest fills uploadConfigInfo; the !! fails the test if it stayed null.
        val config = request.uploadConfigInfo!!
        // Every key the config assigned must be recorded as uploaded, with no extra keys.
        assertEquals(config.files!!.map { it.key }.toSet(), request.uploadedKeys)
        // Config file i is compared with files[i], so the config must keep the request's order;
        // each object is fetched at host + "/" + key.
        config.files!!.forEachIndexed { i, key -> assertArrayEquals(files[i].readBytes(), download("${config.host}/${key.key}")) }
        // a re-run (a retried publish) sends nothing again
        progress.clear()
        // The same request object is reused, with its recorded uploadedKeys.
        AliUploader.executeUploadRequest(request, callback)
        assertEquals("complete", done.poll(15, TimeUnit.SECONDS))
        // The list is empty only if no progress was reported at all; its toString is the failure
        // message if any arrived.
        assertTrue(progress.toString(), progress.isEmpty())
    }

    @Test
    fun videoGoesUpWithASignatureAndPlaysFromItsBlog() {
        Backend.startApp()
        Backend.signIn("13800050303")
        val video = file(".mp4", 150_000)
        val cover = file(".jpg", 2000)
        // Arguments are positional: the cover path is first, the video path is sixth, and the rest
        // are null, "" or 0.
        val task = PublishTask(cover.path, System.currentTimeMillis(), "", null, null, video.path, null, null, null, null,
            0, null, null, null, null, null)
        val done = LinkedBlockingQueue<Any>()
        // Holds only the latest progress value, which must be 1f once onComplete has fired.
        var sent = 0f
        val callback = object : VideoUploader.UploadCallback {
            override fun onProgress(progress: Float) { sent = progress }
            override fun onComplete(videoId: String) { done += videoId }
            override fun onError(throwable: Throwable) { done += throwable }
        }
        VideoUploader.uploadVideo(task, callback)
        val videoId = done.poll(15, TimeUnit.SECONDS) as String
        assertEquals(1f, sent)
        // Publishes a blog carrying the returned videoId and takes its id from the response; every
        // !! fails the test on an empty body.
        val blogId = RetrofitService.createService(PublishService::class.java)
            .publishBlog(1, 1, null, null, videoId, null, null, "视频", null, null, null, null, null, null)
            .blockingFirst().body()!!.data!!.blog.id
        val blog = RetrofitService.createService(BlogService::class.java).getBlogDetail(blogId).blockingFirst().body()!!.data!!
        // Both the video and the cover URL come from the blog detail, so the server linked both to
        // that video id.
        assertArrayEquals(video.readBytes(), download(blog.video!!.fileUrl!!))
        assertArrayEquals(cover.readBytes(), download(blog.video!!.coverUrl!!))

        // a file that is gone fails at once
        VideoUploader.uploadVideo(task.copy(videoPath = video.path + ".gone"), callback)
        // A timeout's null also fails the is-check, so only a delivered RuntimeException passes.
        assertTrue(done.poll(15, TimeUnit.SECONDS) is RuntimeException)
    }

    @Test
    fun tracksAndLogLinesReachTheLogService() {
        Backend.startApp()
        val me = Backend.signIn("13800050304")
        // nanoTime makes the id unique to this run, so rows left from other tests never match.
        val busiId = "b" + System.nanoTime()
        // These arguments come back as strings in the track row checked below: 3 becomes "3", 1.5f
        // becomes "1.5", and the busi name becomes "publish_submit".
        LogUploadHelper.instance.report(LogUploadHelper.PUBLISH_SUBMIT, busiId, 3, "boom", "page", 1.5f, false)
        LogUploadHelper.instance.onLog("TAG", "line $busiId")
        @Suppress("UNCHECKED_CAST")
        val posted = LOGClient::class.java.getDeclaredField("posted").apply { isAccessible = true }.get(null) as List<PostLogRequest>
        // filter copies the matching requests while the lock is held, so flatMap runs on a
        // snapshot even if more requests are added meanwhile.
        fun rows(store: String) = synchronized(posted) { posted.filter { it.mLogStoreName == store && it.mProject == "dancer" } }
            .flatMap { it.mLogGroup.mLogs }.map { it.mContent }
        // Waits up to 20000 ms for both: the track row in "log-mobile-statistics" and the plain
        // log line in "log-android".
        assertTrue(Backend.waitFor(20000) { rows("log-mobile-statistics").any { it["busi_id"] == busiId } && rows("log-android").any { it["log"] == "line $busiId" } })
        val track = rows("log-mobile-statistics").first { it["busi_id"] == busiId }
        assertEquals(listOf("publish_submit", "3", "boom", me.uid, "1.5"), listOf(track["busi"], track["code"], track["error"], track["uid"], track["duration"]))
        // sent rows leave the queue
        assertTrue(Backend.waitFor { SLSDatabaseManager.getInstance().queryTrackRecordFromDB().none { it.busilId == busiId } })
    }
}
