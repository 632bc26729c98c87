package com.jalbetra.finechat

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.dorritra.framework.utils.AppUtils
import com.dorritra.framework.utils.Constant
import com.dorritra.framework.utils.ShareParamUtils
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.login.remote.LoginService
import com.jalbetra.finechat.login.ui.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowAlertDialog

/** The launcher's rules besides its routes: what it clears at the start, and the storage permission it needs. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class LauncherTest {
    private fun launcher(app: App): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    @Test
    fun startClearsAnInstalledUpdateAndAnUnfinishedSignUp() {
        val app = Backend.startApp()
        // a sign-up left before the profile was set, stored as LoginVM stores a login
        val phone = "13800060210"
        val login = RetrofitService.createService(LoginService::class.java)
        login.phoneCode(phone, "login").blockingFirst()
        FCAccount.mInstance.saveAccount(login.phoneLogin(phone, Backend.smsCode(phone)).blockingFirst().body()!!.data!!)
        assertTrue(FCAccount.mInstance.curAccount!!.shouldSetProfile)
        // the update downloaded last time is the version now running
        ShareParamUtils.putString("STORAGE_UPDATE", """{"version":"${AppUtils.getAppVersionName()}"}""")
        ShareParamUtils.putString(Constant.UPDATE_APK, "/sdcard/finechat.apk")

        assertEquals(LoginActivity::class.java, Backend.launch(launcher(app)).javaClass)
        assertFalse(FCAccount.mInstance.isLogin)
        assertEquals("", ShareParamUtils.getString("STORAGE_UPDATE"))
        assertEquals("", ShareParamUtils.getString(Constant.UPDATE_APK))

        // an update for a newer version stays for its install
        ShareParamUtils.putString("STORAGE_UPDATE", """{"version":"99.0.0"}""")
        ShareParamUtils.putString(Constant.UPDATE_APK, "/sdcard/finechat.apk")
        Backend.launch(launcher(app))
        assertEquals("/sdcard/finechat.apk", ShareParamUtils.getString(Constant.UPDATE_APK))
    }

    @Test
    fun storageIsRequiredThePhoneStateIsNot() {
        val app = Backend.startApp()
        val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(app).denyPermissions(*storage, Manifest.permission.READ_PHONE_STATE)
        fun answer(grant: (String) -> Boolean) = Backend.launch(launcher(app)).also { splash ->
            val request = shadowOf(splash).lastRequestedPermission
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, request.requestedPermissions
                .map { if (grant(it)) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }.toIntArray())
        }

        // storage refused: a tip naming it, whose cancel closes the app
        val refused = answer { it == Manifest.permission.READ_PHONE_STATE }
        val tip = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(tip.isShowing)
        assertTrue(shadowOf(tip).message.contains("存储"))
        tip.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(refused.isFinishing)

        // only the phone state refused: the start goes on
        assertEquals(LoginActivity::class.java, Backend.follow(answer { it in storage }).javaClass)
    }
}
