package com.jalbetra.finechat

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/**
 * The start (README): `mvn -B -q test -Dtest=Start` runs the app from the launcher activity of its manifest,
 * with App as the Application, against the backend stand-in, and prints what the screen shows.
 * `-Dstart.phone=13800000001` signs that user in first (a stored login), as a returning user starts it.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class Start {
    @Test
    fun start() {
        val app = Backend.startApp()
        System.getProperty("start.phone")?.takeIf { it.isNotBlank() }?.let { Backend.signIn(it) }
        val front = Backend.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        println(Backend.screen(front))
    }
}
