/*
 * Covers the settings screen against the live backend: each test starts the app, signs in, and
 * launches SettingsActivity directly. Row values are read through SettingItemTextView.value,
 * dialogs come from ShadowDialog's latest dialog, and the server's copy of the user is fetched
 * with getUserData to check that each change was saved there as well as in FCAccount. The avatar
 * flow is driven by answering the gallery and crop requests by hand, and the logout test ends by
 * signing in a second user to check that the Me tab shows that user.
 */
package com.jalbetra.finechat.settings

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import com.jalbetra.finechat.Backend
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.login.ui.LoginActivity
import com.jalbetra.finechat.main.ui.MainActivity
import com.jalbetra.finechat.settings.ui.SettingsActivity
import com.jalbetra.finechat.settings.widget.SettingItemTextView
import com.jalbetra.finechat.user.Ui
import com.jalbetra.finechat.user.remote.UserService
import com.yalantis.ucrop.UCrop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The settings screen (settings/ui): the account's rows, changes saved through the server, and the logout. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SettingsTest {
    private fun row(a: Activity, id: Int) = a.findViewById<SettingItemTextView>(id)
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    /**
     * Fetches the signed-in user from the server.
     */
    private fun serverUser() = RetrofitService.createService(UserService::class.java).getUserData().blockingFirst().body()!!.data!!.user!!

    @Test
    fun showsTheAccountAndSavesChangesThroughTheServer() {
        val app = Backend.startApp()
        val me = Backend.signIn("13800060220", "设置用户")
        val settings = Backend.launch(Intent(app, SettingsActivity::class.java))
        // The rows show the name and phone given at sign-in and the account's fcid.
        assertEquals("设置用户", row(settings, R.id.settings_name).value)
        assertEquals("13800060220", row(settings, R.id.settings_phone).value)
        assertEquals(me.user!!.fcid, row(settings, R.id.settings_id).value)

        row(settings, R.id.settings_name).performClick()
        val nameDialog = dialog()
        nameDialog.findViewById<EditText>(R.id.dialogEdit).setText("新名字")
        nameDialog.findViewById<View>(R.id.dialogRight).performClick()
        // Saving is asynchronous, so the row is polled until it shows the new name.
        assertTrue(Backend.waitFor { row(settings, R.id.settings_name).value == "新名字" })
        assertEquals("新名字", FCAccount.mInstance.getUser()!!.name)
        assertEquals("新名字", serverUser().name)
        // the sex was set at sign-up, so its row opens nothing
        row(settings, R.id.settings_sex).performClick()
        // The latest dialog is still the name dialog, so tapping the sex row opened no new one.
        assertSame(nameDialog, dialog())

        // a new avatar: the gallery hands over a picture, the crop screen returns it, it is uploaded and saved
        settings.findViewById<View>(R.id.user_profile_avatar).performClick()
        // The first request for a result is the gallery, identified by ACTION_GET_CONTENT.
        val pick = shadowOf(settings).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val picture = File(app.cacheDir, "avatar.png")
        // A 64x64 PNG is written to hand back as the picked picture.
        picture.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        // The picked picture leads to the crop screen; its output URI is read from the request's
        // extras.
        val crop = shadowOf(settings).nextStartedActivityForResult
        val cropped = crop.intent.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)!!
        // The picture is copied to that URI so the settings screen finds a cropped file there.
        picture.copyTo(File(cropped.path!!), overwrite = true)
        shadowOf(settings).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped))
        // The new avatar path on the account contains "avatar/" once the upload is done, and the
        // server holds the same value.
        assertTrue(Backend.waitFor { FCAccount.mInstance.getUser()!!.img?.contains("avatar/") == true })
        assertEquals(FCAccount.mInstance.getUser()!!.img, serverUser().img)
    }

    @Test
    fun logoutReturnsToLoginAndForgetsTheAccount() {
        val app = Backend.startApp()
        val first = Backend.signIn("13800060221")
        val home = Backend.launch(Intent(app, MainActivity::class.java))
        Ui.tap(home, "我的")
        assertTrue(Backend.screen(home), Ui.shows(home, "come号：${first.user!!.fcid}"))
        val settings = Backend.launch(Intent(app, SettingsActivity::class.java))
        settings.findViewById<View>(R.id.settings_logout).performClick()
        dialog().findViewById<View>(R.id.dialogLeft).performClick()   // not now
        assertTrue(FCAccount.mInstance.isLogin)
        settings.findViewById<View>(R.id.settings_logout).performClick()
        // The right-hand button confirms, and the account is logged out at once.
        dialog().findViewById<View>(R.id.dialogRight).performClick()
        assertFalse(FCAccount.mInstance.isLogin)
        // The login screen is launched asynchronously, so the test waits for the start.
        assertTrue(Backend.waitFor { shadowOf(app).peekNextStartedActivity() != null })
        val next = shadowOf(app).peekNextStartedActivity()
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        // The start clears the task, so no earlier screen stays behind the login screen.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals(LoginActivity::class.java, Backend.follow(settings).javaClass)
        // another user signs in and opens the app from the launcher: the Me tab is theirs
        val second = Backend.signIn("13800060222")
        val main = Backend.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        Ui.tap(main, "我的")
        // The Me tab shows the second account's fcid, not the one shown before the logout.
        assertTrue(Backend.screen(main), Ui.shows(main, "come号：${second.user!!.fcid}"))
    }
}
