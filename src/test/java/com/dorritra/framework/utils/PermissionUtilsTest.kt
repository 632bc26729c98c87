/*
 * Robolectric tests of PermissionUtils' request flow: a request is built with permission(group),
 * given a callback and sent with request(activity), and the test plays the user by answering the
 * activity's last requested permissions through onRequestPermissionsResult. The FullCallback
 * records each outcome as a string in answers, so a test compares exactly which lists reached
 * onGranted or onDenied. Cases cover permissions already held, answered with no prompt, a camera
 * denial and grant, and an AutoTipCallback that shows a settings dialog after a denial.
 */
package com.dorritra.framework.utils

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity
import androidx.test.core.app.ApplicationProvider
import com.dorritra.framework.BaseApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class PermissionUtilsTest {
    /**
     * The storage group's two permissions, in the order the granted list is expected.
     */
    private val storage = listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    /**
     * Outcomes in arrival order; cleared between rounds of the loop test.
     */
    private val answers = mutableListOf<String>()
    private val callback = object : PermissionUtils.FullCallback {
        override fun onGranted(permissionsGranted: MutableList<String>) {
            answers.add("granted $permissionsGranted")
        }

        override fun onDenied(permissionsDeniedForever: MutableList<String>, permissionsDenied: MutableList<String>) {
            // Denied-forever list first, then the denied list.
            answers.add("denied $permissionsDeniedForever $permissionsDenied")
        }
    }

    private fun activity() = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    /** Answers the activity's pending permission request with [result] for each permission. */
    private fun answer(activity: AppCompatActivity, result: Int) {
        // Robolectric records the activity's last requestPermissions call on its shadow.
        val request = shadowOf(activity).lastRequestedPermission
        // Every permission in the request gets the same result.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
    }

    @Test
    fun grantedGroupIsAnsweredAtOnce() {
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(*storage.toTypedArray())
        // No answer() call: with everything already granted, the callback fires during request.
        PermissionUtils.permission("android.permission-group.STORAGE").callback(callback).request(activity())
        assertEquals(listOf("granted $storage"), answers)
        assertTrue(PermissionUtils.isGranted(*storage.toTypedArray()))
    }

    @Test
    fun requestIsAnsweredByTheUsersChoice() {
        val camera = listOf(Manifest.permission.CAMERA)
        // Each round uses a fresh activity so its own request is the one answered; a denial is
        // expected to list the camera both as denied forever and as denied.
        for ((choice, expected) in listOf(PackageManager.PERMISSION_DENIED to "denied $camera $camera",
                PackageManager.PERMISSION_GRANTED to "granted $camera")) {
            val activity = activity()
            PermissionUtils.permission(Manifest.permission_group.CAMERA).callback(callback).request(activity)
            answer(activity, choice)
            // single() also fails if the callback fired more than once.
            assertEquals(expected, answers.single())
            answers.clear()
        }
    }

    @Test
    fun autoTipCallbackShowsTheSettingsTipOnDenial() {
        val activity = activity()
        var granted = false
        PermissionUtils.permission(Manifest.permission_group.MICROPHONE).callback(object : PermissionUtils.AutoTipCallback(activity) {
            override fun onGranted(permissionsGranted: MutableList<String>) {
                granted = true
            }
        }).request(activity)
        answer(activity, PackageManager.PERMISSION_DENIED)
        // onGranted must not run after a denial.
        assertTrue(!granted)
        // The latest alert dialog must be the tip, its message naming the denied group.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("麦克风"))
    }
}
