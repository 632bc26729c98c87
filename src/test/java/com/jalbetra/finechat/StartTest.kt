/*
 * Robolectric tests launch the app's launcher intent through Backend and check where the start
 * lands. With no stored login it lands on LoginActivity. After Backend.signIn stores a login, it
 * lands on MainActivity with its HomeFragment visible. For a blog notification tapped while the
 * app runs, it lands on a CommonFragmentActivity holding a BlogDetailFragment that shows the
 * blog's text.
 */
package com.jalbetra.finechat

import android.content.Intent
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.base.util.NotificationHelper
import com.jalbetra.finechat.home.ui.HomeFragment
import com.jalbetra.finechat.login.ui.LoginActivity
import com.jalbetra.finechat.main.ui.MainActivity
import com.jalbetra.finechat.user.ui.BlogDetailFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

/** The start, as a user starts the app from the launcher: routing by the stored login, and a notification's route. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class StartTest {
    private fun launcher(app: App): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    @Test
    fun newUserLandsOnLogin() {
        val app = Backend.startApp()
        assertEquals(LoginActivity::class.java, Backend.launch(launcher(app)).javaClass)
    }

    @Test
    fun storedLoginOpensMainOnTheHomeTab() {
        val app = Backend.startApp()
        Backend.signIn("13800060001")
        val front = Backend.launch(launcher(app))
        assertEquals(MainActivity::class.java, front.javaClass)
        // HomeFragment sits inside one of MainActivity's fragments, so the check searches each
        // fragment's child fragments. The screen dump is the failure message.
        assertTrue(Backend.screen(front), (front as MainActivity).supportFragmentManager.fragments
            .flatMap { it.childFragmentManager.fragments }.any { it is HomeFragment && it.isVisible })
    }

    @Test
    fun blogNotificationOpensTheBlogWhileTheAppRuns() {
        val app = Backend.startApp()
        Backend.signIn("13800060002")
        assertEquals(MainActivity::class.java, Backend.launch(launcher(app)).javaClass)
        val blogId = Backend.publish("通知里的动态")
        // savedIntent is the intent wrapped by the pending intent, which Backend.launch then
        // starts as a tap would.
        val tap = shadowOf(NotificationHelper.getBlogPendingIntent(blogId, ACTION_BLOG)).savedIntent
        val front = Backend.launch(tap)
        assertEquals(CommonFragmentActivity::class.java, front.javaClass)
        // The blog text arrives through a server call, so the test waits for it. This wait's
        // result is not asserted; the last assert checks the text again.
        Backend.waitFor { Backend.screen(front).contains("通知里的动态") }
        assertTrue(Backend.screen(front), (front as CommonFragmentActivity).supportFragmentManager.fragments.any { it is BlogDetailFragment })
        assertTrue(Backend.screen(front), Backend.screen(front).contains("通知里的动态"))
    }
}
