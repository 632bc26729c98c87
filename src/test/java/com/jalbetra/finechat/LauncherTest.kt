/*
 * Robolectric tests start the app through Backend and open its launcher intent, checking what the
 * start does besides routing. It clears a stored update whose version matches the running app, and
 * a login still waiting for its profile. It requires storage permission but not phone state, and
 * the main screen reports the client's version and platform to the server. A channel notification
 * opens that channel's screen. Each test calls Backend.startApp first, which ends the previous
 * test's state, then stores data or signs in through the app's own services before launching.
 */
package com.jalbetra.finechat

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.TextView
import com.dorritra.framework.utils.AppUtils
import com.dorritra.framework.utils.Constant
import com.dorritra.framework.utils.ShareParamUtils
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.base.util.NotificationHelper
import com.jalbetra.finechat.find.fragment.ChannelClassificationFragment
import com.jalbetra.finechat.find.remote.ChannelInterface
import com.jalbetra.finechat.login.remote.LoginService
import com.jalbetra.finechat.login.ui.LoginActivity
import com.jalbetra.finechat.main.ui.MainActivity
import com.jalbetra.finechat.message.remote.ChatService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowAlertDialog

/** The launcher's rules besides its routes: what it clears at the start, the storage permission it needs, a channel's notification, the main screen's sync. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class LauncherTest {
    /**
     * This is the manifest's launcher intent for the app's package, as a home screen starts it;
     * the non-null assertion fails the test if there is none.
     */
    private fun launcher(app: App): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    @Test
    fun startClearsAnInstalledUpdateAndAnUnfinishedSignUp() {
        val app = Backend.startApp()
        // a sign-up left before the profile was set, stored as LoginVM stores a login
        val phone = "13800060210"
        // The login goes straight through LoginService with no profile step, so the saved account
        // keeps shouldSetProfile true.
        val login = RetrofitService.createService(LoginService::class.java)
        login.phoneCode(phone, "login").blockingFirst()
        FCAccount.mInstance.saveAccount(login.phoneLogin(phone, Backend.smsCode(phone)).blockingFirst().body()!!.data!!)
        assertTrue(FCAccount.mInstance.curAccount!!.shouldSetProfile)
        // the update downloaded last time is the version now running
        ShareParamUtils.putString("STORAGE_UPDATE", """{"version":"${AppUtils.getAppVersionName()}"}""")
        ShareParamUtils.putString(Constant.UPDATE_APK, "/sdcard/finechat.apk")

        // The launch lands on LoginActivity because the unfinished sign-up gets logged out, and
        // both update keys then read as empty strings.
        assertEquals(LoginActivity::class.java, Backend.launch(launcher(app)).javaClass)
        assertFalse(FCAccount.mInstance.isLogin)
        assertEquals("", ShareParamUtils.getString("STORAGE_UPDATE"))
        assertEquals("", ShareParamUtils.getString(Constant.UPDATE_APK))

        // an update for a newer version stays for its install
        ShareParamUtils.putString("STORAGE_UPDATE", """{"version":"99.0.0"}""")
        ShareParamUtils.putString(Constant.UPDATE_APK, "/sdcard/finechat.apk")
        Backend.launch(launcher(app))
        // With version 99.0.0 stored, the downloaded file's path survives another launch.
        assertEquals("/sdcard/finechat.apk", ShareParamUtils.getString(Constant.UPDATE_APK))
    }

    @Test
    fun storageIsRequiredThePhoneStateIsNot() {
        val app = Backend.startApp()
        val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Denying all three permissions makes the launched screen ask for them, so
        // lastRequestedPermission below has a request to answer.
        shadowOf(app).denyPermissions(*storage, Manifest.permission.READ_PHONE_STATE)
        // answer launches the app and replies to its last permission request the way the system
        // dialog would, with grant deciding each permission's result. It returns the launched
        // activity.
        fun answer(grant: (String) -> Boolean) = Backend.launch(launcher(app)).also { splash ->
            val request = shadowOf(splash).lastRequestedPermission
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, request.requestedPermissions
                .map { if (grant(it)) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }.toIntArray())
        }

        // storage refused: a tip naming it, whose cancel closes the app
        val refused = answer { it == Manifest.permission.READ_PHONE_STATE }
        val tip = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(tip.isShowing)
        // The dialog's message must contain the storage wording. Clicking its negative button,
        // then running the main looper, finishes the activity.
        assertTrue(shadowOf(tip).message.contains("存储"))
        tip.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(refused.isFinishing)

        // only the phone state refused: the start goes on
        assertEquals(LoginActivity::class.java, Backend.follow(answer { it in storage }).javaClass)
    }

    @Test
    fun mainScreenRecordsTheClientForPeers() {
        val app = Backend.startApp()
        val me = Backend.signIn("13800060230")
        assertEquals(MainActivity::class.java, Backend.launch(launcher(app)).javaClass)
        val chat = RetrofitService.createService(ChatService::class.java)
        // The report arrives some time after launch, so waitFor polls the server's record of this
        // user until it carries the running version. The platform is read only after that.
        assertTrue(Backend.waitFor { chat.getUserReverse(me.uid!!).blockingFirst().body()!!.data!!.appVersion == AppUtils.getAppVersionName() })
        assertEquals("Android", chat.getUserReverse(me.uid!!).blockingFirst().body()!!.data!!.platform)
    }

    @Test
    fun channelNotificationOpensTheChannelWhileTheAppRuns() {
        val app = Backend.startApp()
        Backend.signIn("13800060231")
        // The channel is created on the server under the signed-in user, and its id feeds the
        // notification's pending intent.
        val id = RetrofitService.createService(ChannelInterface::class.java)
            .createChannel(FCAccount.mInstance.uid, "通知里的频道", "", 1, 1).blockingFirst().body()!!.data!!.topic.id
        assertEquals(MainActivity::class.java, Backend.launch(launcher(app)).javaClass)
        // The notification's saved intent is launched while MainActivity is in front, as a tap
        // would be while the app runs.
        val front = Backend.launch(shadowOf(NotificationHelper.getChannelPendingIntent(id, ACTION_BLOG_CHANNEL)).savedIntent)
        assertTrue(Backend.screen(front), (front as CommonFragmentActivity).supportFragmentManager.fragments.any { it is ChannelClassificationFragment })
        // The title comes from a server call, so the test waits for it. The screen dump serves as
        // the failure message.
        assertTrue(Backend.screen(front), Backend.waitFor { front.findViewById<TextView>(R.id.topViewTitle).text == "通知里的频道" })
    }
}
