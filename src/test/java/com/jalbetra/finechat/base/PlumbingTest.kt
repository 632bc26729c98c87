/*
 * These tests check helpers that need only the application or a single activity. They cover the
 * notification channels and the Intents inside notification PendingIntents, the permission flow
 * through PermissionUtils.PermissionActivity together with its refusal dialog, and the pure rules
 * for shortening counts and comparing version strings. Intents are read from PendingIntent shadows
 * without being sent. Permission grants and refusals are set through the application shadow and
 * onRequestPermissionsResult.
 */
package com.jalbetra.finechat.base

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import com.jalbetra.finechat.ACTION_BLOG_CHANNEL
import com.jalbetra.finechat.ACTION_CHAT_CONTENT
import com.jalbetra.finechat.Backend
import com.jalbetra.finechat.LauncherActivity
import com.jalbetra.finechat.base.util.CountUtils
import com.jalbetra.finechat.base.util.NotificationHelper
import com.jalbetra.finechat.base.util.PermissionUtils
import com.jalbetra.finechat.base.util.VersionUtils
import com.jalbetra.finechat.login.ui.LoginActivity
import com.jalbetra.finechat.mine.model.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowAlertDialog

/** Notification channels and tap intents, runtime permissions, and the small count/version rules. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PlumbingTest {
    @Test
    fun notificationChannelsAndTapsLeadIntoTheApp() {
        val app = Backend.startApp()
        val channels = app.getSystemService(NotificationManager::class.java).notificationChannels.associateBy { it.id }
        // The channel whose id is CHANNEL_MESSAGE_V2 must have the name CHANNEL_MESSAGE and high
        // importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channels[NotificationHelper.CHANNEL_MESSAGE_V2]!!.importance)
        assertEquals(NotificationHelper.CHANNEL_MESSAGE, channels[NotificationHelper.CHANNEL_MESSAGE_V2]!!.name)
        assertTrue(NotificationHelper.CHANNEL_MUSIC in channels)

        // taps for two chats keep their own peers; each opens the launcher with its action
        val first = shadowOf(NotificationHelper.getChatPendingIntent("100", ACTION_CHAT_CONTENT)).savedIntent
        val second = shadowOf(NotificationHelper.getChatPendingIntent("200", ACTION_CHAT_CONTENT)).savedIntent
        // Two taps for different chats must each keep their own "author" User, so the second
        // PendingIntent does not reuse the first one's extras.
        assertEquals(listOf("100", "200"), listOf(first, second).map { it.getParcelableExtra<User>("author")!!.uid })
        val channel = shadowOf(NotificationHelper.getChannelPendingIntent(7, ACTION_BLOG_CHANNEL)).savedIntent
        assertEquals(7L, channel.getLongExtra("channel_id", 0))
        val empty = shadowOf(NotificationHelper.getEmptyPendingIntent()).savedIntent
        for (tap in listOf(first, channel, empty)) assertEquals(LauncherActivity::class.java.name, tap.component!!.className)
        // The action travels as an extra under NOTIFICATION_ACTION_KEY, and the empty tap carries
        // "ac_empty".
        assertEquals(listOf(ACTION_CHAT_CONTENT, ACTION_BLOG_CHANNEL, "ac_empty"),
            listOf(first, channel, empty).map { it.getStringExtra(NotificationHelper.NOTIFICATION_ACTION_KEY) })
    }

    /**
     * A permission that is already held is reported granted at once. A refused one goes through
     * PermissionActivity, reports nothing granted, and shows a dialog that names the camera.
     */
    @Test
    fun permissionsAreAskedForAndARefusalIsExplained() {
        val app = Backend.startApp()
        var granted: List<String>? = null
        // The callback is built per context, so the refusal dialog belongs to whichever host made
        // the request.
        val callback = { host: android.content.Context ->
            object : PermissionUtils.PermissionDeniedDialogCallback(host) {
                override fun onGranted(allGranted: List<String>) { granted = allGranted }
            }
        }
        PermissionUtils.of(Manifest.permission_group.CAMERA).setCallback(callback(app)).request()
        assertEquals(listOf(Manifest.permission.CAMERA), granted)   // held already: answered at once

        granted = null
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val login = Backend.launch(Intent(app, LoginActivity::class.java))
        PermissionUtils.of(Manifest.permission_group.CAMERA).setCallback(callback(login)).request()
        // The request is made from LoginActivity, but the Intent is read from the application
        // shadow, where every started activity is recorded.
        val started = shadowOf(app).nextStartedActivity
        assertEquals("granted: $granted", PermissionUtils.PermissionActivity::class.java.name, started?.component?.className)
        val ask = Robolectric.buildActivity(PermissionUtils.PermissionActivity::class.java, started).setup().get()
        val asked = shadowOf(ask).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        // -1 is PackageManager.PERMISSION_DENIED for the single requested permission.
        ask.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1))   // the user refuses
        assertTrue(ask.isFinishing)
        assertEquals(null, granted)
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("相机"))
    }

    @Test
    fun countsShortenAndVersionsCompareByNumber() {
        // 999 stays as it is, 1234 becomes "1.2k", 12345 becomes "1.2w", and 123456 with the extra
        // argument 0 becomes "12w".
        assertEquals(listOf("999", "1.2k", "1.2w", "12w"),
            listOf(CountUtils.getShortCount(999), CountUtils.getShortCount(1234), CountUtils.getShortCount(12345), CountUtils.getShortCount(123456, 0)))
        // The parts are compared as numbers, so 10 is greater than 9 even though "1.10" sorts
        // before "1.9" as text. "2.4" has no third part and is still greater than "2.3.1", and an
        // empty version is not greater than "1.0".
        assertTrue(VersionUtils.versionGT("1.10.0", "1.9.2"))
        assertTrue(VersionUtils.versionLT("2.3.1", "2.4"))
        assertTrue(VersionUtils.versionEQ("3.0.1", "3.0.1"))
        assertFalse(VersionUtils.versionGT("", "1.0"))
    }
}
