/*
 * These tests run the shared Retrofit stack against the normal backend, and against Wire where
 * exact request bytes or chosen failures are needed. Wire is a local HttpServer on the loopback
 * address; while a use block is open, RetrofitService's base URI points at it. Wire records each
 * request as a Hit and answers whatever the test's reply function returns. The tests check that
 * requests carry the uid, the token and an MD5 signature, that error codes either reach the caller
 * or log the user out, that lenient JSON is parsed, and that DateDiffer sets its clock offset from
 * several sync samples.
 */
package com.jalbetra.finechat.base

import com.jalbetra.finechat.Backend
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.exception.ErrorResponseException
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.base.time.DateDiffer
import com.jalbetra.finechat.blog.remote.BlogService
import com.jalbetra.finechat.login.ui.LoginActivity
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The HTTP stack every service shares: what a request carries, how replies are checked, the server-time sync. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class NetworkTest {
    /** A server the app is pointed at for one test: it records each request and answers [reply] (status to body). */
    private class Wire(val reply: (path: String) -> Pair<Int, String>) : AutoCloseable {
        /**
         * For each header only its first value is kept, which is enough for the single-valued
         * headers the tests read.
         */
        class Hit(val method: String, val query: List<Pair<String, String>>, val headers: Map<String, String>, val body: String)

        /**
         * This queue lets the test thread wait for requests that are handled on the server's own
         * threads.
         */
        val hits = LinkedBlockingQueue<Hit>()
        /**
         * Port 0 lets the system pick a free port, so each Wire can be started without a clash.
         */
        private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.map {
                    val kv = it.split("=", limit = 2)
                    kv[0] to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
                }
                hits += Hit(ex.requestMethod, query, ex.requestHeaders.mapValues { it.value.first() },
                    String(ex.requestBody.readAllBytes()))
                // The reply function sees only the request path, not the query or the body.
                val (status, body) = reply(ex.requestURI.path)
                val bytes = body.toByteArray()
                // The declared length matches the bytes written exactly, which the client needs to
                // read a complete reply.
                ex.sendResponseHeaders(status, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }

        /**
         * This init runs after the http initializer above it, because Kotlin runs property
         * initializers and init blocks in order. So the port is already bound when the base URI is
         * set.
         */
        init {
            RetrofitService.setBaseUri("http://127.0.0.1:${http.address.port}/")
        }

        /**
         * It waits up to 10 seconds for the next recorded request, and the !! fails the test if
         * none came.
         */
        fun next() = hits.poll(10, TimeUnit.SECONDS)!!

        override fun close() {
            http.stop(0)
            // Restoring Backend.url means that later requests in the same test reach the normal
            // backend again.
            RetrofitService.setBaseUri(Backend.url)
        }
    }

    /**
     * It returns the MD5 digest of the string as uppercase hex, two characters for each byte.
     */
    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02X".format(it) }

    private val blogs get() = RetrofitService.createService(BlogService::class.java)

    /**
     * It builds a status 200 reply. success is true only for code 0, msg is "m" followed by the
     * code, and data is left out when it is null. For example, envelope(12, null) gives
     * {"code":12,"success":false,"msg":"m12"}.
     */
    private fun envelope(code: Int, data: String? = "{}") = 200 to """{"code":$code,"success":${code == 0},"msg":"m$code"${data?.let { ",\"data\":$it" } ?: ""}}"""

    /**
     * A GET must carry the token header and the account and device query parameters. Its signature
     * is taken over the timestamp header, the sorted query pairs and the key. A form POST signs
     * its body fields instead.
     */
    @Test
    fun requestsCarryTheAccountAndASignature() {
        Backend.startApp()
        val me = Backend.signIn("13800050101")
        Wire { envelope(0, """{"clientTimestamp":1,"serverTimestamp":1,"timeDelta":0}""") }.use { wire ->
            RetrofitService.createService(DateDiffer.TimestampSyncService::class.java).timestampSync(123)
                .compose(CommonTransformer()).blockingFirst()
            val get = wire.next()
            assertEquals(me.token, get.headers["X-token"])
            val q = get.query.toMap()
            assertEquals(me.uid, q["uid"])
            assertEquals("Android", q["platform"])
            assertEquals("123", q["timestamp"])
            assertTrue(q.toString(), q["appVersion"]!!.isNotEmpty() && "deviceId" in q)
            // Each pair is written as "key=value&" in key order. For uid=5 and platform=Android
            // this gives "platform=Android&uid=5&", followed by the key.
            val signed = q.keys.sorted().joinToString("") { "$it=${q[it]}&" }
            assertEquals(md5("X-Timestamp=${get.headers["X-timestamp"]}&${signed}key=SIGN_KEY_PLACEHOLDER"), get.headers["X-signature"])

            // a form POST signs its form fields as sent
            blogs.reportBlog(7, "spam words").compose(CommonTransformer()).blockingFirst()
            val post = wire.next()
            assertEquals("reason=spam%20words", post.body)
            // The POST signature covers only the encoded form field, even though uid still travels
            // in the query.
            assertEquals(md5("X-Timestamp=${post.headers["X-timestamp"]}&reason=spam%20words&key=SIGN_KEY_PLACEHOLDER"), post.headers["X-signature"])
            assertEquals(me.uid, post.query.toMap()["uid"])
        }
    }

    /**
     * Server error codes reach the caller as ErrorResponseException. Code 12001 keeps the session,
     * while 21003, 2100 and 21002 end it and, for 21003, open the login screen. An HTTP 500
     * becomes code 500 with a fixed message and keeps the session.
     */
    @Test
    fun serverErrorsReachTheCallerAndTokenErrorsLogOut() {
        val app = Backend.startApp()
        val me = Backend.signIn("13800050102")
        // failure returns the exception the call throws, and fails the test with an AssertionError
        // if the call succeeds.
        fun failure(call: () -> Any): ErrorResponseException =
            try { call(); throw AssertionError("no error") } catch (e: ErrorResponseException) { e }

        val missing = failure { blogs.getBlogDetail(987654321).compose(CommonTransformer()).blockingFirst() }
        assertEquals(12001, missing.code)
        assertEquals("动态不存在", missing.message)
        assertTrue(FCAccount.mInstance.isLogin())

        // Changing the stored token makes the real backend reject the next call with 21003.
        FCAccount.mInstance.curAccount!!.token = "lapsed"
        assertEquals(21003, failure { blogs.getBlogDetail(1).compose(CommonTransformer()).blockingFirst() }.code)
        assertFalse(FCAccount.mInstance.isLogin())
        assertTrue(Backend.waitFor { shadowOf(app).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name })

        var status = 200 to ""
        Wire { status }.use {
            for (code in listOf(2100, 21002)) {
                // The account is restored before each code, so that each logout is caused by that
                // code alone.
                FCAccount.mInstance.saveAccount(me)
                status = envelope(code)
                assertEquals(code, failure { blogs.reportBlog(1, "x").compose(CommonTransformer()).blockingFirst() }.code)
                assertFalse(FCAccount.mInstance.isLogin())
            }
            FCAccount.mInstance.saveAccount(me)
            status = 500 to "oops"
            val http = failure { blogs.reportBlog(1, "x").compose(CommonTransformer()).blockingFirst() }
            assertEquals(500, http.code)
            assertEquals(app.getString(R.string.service_resp_error), http.message)
            assertTrue(FCAccount.mInstance.isLogin())
            // an action answered without data still reaches the caller
            status = envelope(0, null)
            assertNotNull(blogs.reportBlog(1, "x").compose(CommonTransformer()).blockingFirst())
            // numbers and flags are read leniently: strings, 1/0, "" and 2.0 alike
            status = envelope(0, """{"id":"5","likeCount":"3","isFavorite":1,"isStick":"0","imgWidth":"","imgHeight":2.0}""")
            val blog = blogs.getBlogDetail(5).compose(CommonTransformer()).blockingFirst()
            // The expected list shows the leniency. "5" becomes 5L, "3" becomes 3, 1 and "0"
            // become true and false, "" becomes 0, and 2.0 becomes 2.
            assertEquals(listOf(5L, 3, true, false, 0, 2), listOf(blog.id, blog.likeCount, blog.isFavorite, blog.isStick, blog.imgWidth, blog.imgHeight))
        }
    }

    /**
     * timeDeltas is DateDiffer's private list of offsets, read by reflection. After clearing it,
     * three sync replies are served with offsets of 60000, 60400 and 95000 ms.
     */
    @Test
    fun clockFollowsTheServerByTheTwoCloserSamples() {
        val samples = DateDiffer::class.java.getDeclaredField("timeDeltas").apply { isAccessible = true }.get(DateDiffer) as MutableList<*>
        val before = samples.size
        Backend.startApp()
        assertTrue(Backend.waitFor { samples.size >= before + 3 })   // the start's own sync with the stand-in
        samples.clear()   // each test's App.onCreate adds three samples in this shared sandbox: count afresh
        val deltas = ArrayDeque(listOf(60_000, 60_400, 95_000))
        // Each request to Wire takes the next offset from the deque, so three requests use up all
        // three.
        Wire { envelope(0, """{"clientTimestamp":0,"serverTimestamp":0,"timeDelta":${deltas.removeFirst()}}""") }.use {
            DateDiffer.init()
            assertTrue(Backend.waitFor { deltas.isEmpty() && DateDiffer.getCurTime() - System.currentTimeMillis() > 50_000 })
            // The two close samples, 60000 and 60400, average to 60200, and the far value of 95000
            // would move that average. The 1000 ms tolerance allows for the time that passes
            // between the two clock reads.
            assertEquals(60_200.0, (DateDiffer.getCurTime() - System.currentTimeMillis()).toDouble(), 1000.0)
        }
    }
}
