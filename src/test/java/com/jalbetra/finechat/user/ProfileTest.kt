/*
 * Drives the first-login profile setup, the profile edit screen and the profile view model under
 * Robolectric, then checks the result on the server and in FCAccount. Each test first runs start,
 * signs in a phone number no other test uses, and acts on screens only through Ui, whose tap, pick
 * and returnResult idle the main looper after each action. setUp is shared by two tests: it fills
 * every field the setup screen asks for and confirms, and the caller then checks which screen the
 * app opens next.
 */
package com.jalbetra.finechat.user

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.fragment.app.FragmentActivity
import com.jalbetra.finechat.Backend
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.login.remote.LoginService
import com.jalbetra.finechat.main.ui.MainActivity
import com.jalbetra.finechat.user.ui.UserProfileEditActivity
import com.jalbetra.finechat.user.ui.UserProfileInitActivity
import com.jalbetra.finechat.user.vm.UserProfileVM
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import java.io.File
import com.dorritra.framework.R as FR

/** J7 profile setup after the first login, J8 profile edit, J10 the region picker, J15 the profile VM. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ProfileTest {
    /**
     * A getter, so each use reads the application of the running test rather than one captured
     * when the class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Ui.start resets the app's double-tap guard before starting the app, so the first tap here is
     * not dropped as a repeat of an earlier test's tap.
     */
    @Before fun start() { Ui.start() }

    /** Fills the setup screen as a new user does (avatar, name, a one-city region, sex) and confirms. */
    private fun setUp(avatar: File): Activity {
        val init = Backend.launch(Intent(app, UserProfileInitActivity::class.java))
        // The click must come before Ui.pick, which asserts that the next started activity is
        // MatisseActivity and then answers it with the file.
        init.findViewById<View>(R.id.user_profile_avatar).performClick()
        Ui.pick(init, avatar.path)
        init.findViewById<EditText>(R.id.listViewItemEdit).setText("小明")
        Ui.tap(init, "选择地区")
        // The region picker is its own activity started for a result; returnResult is given no
        // code, so the result goes back under the code Robolectric recorded.
        val region = Backend.follow(init)
        Ui.tap(region, "北京市")                      // a region of one city answers at once
        Ui.returnResult(region, init)
        Ui.tap(init, "选择性别")
        Ui.tap(Ui.dialog(), "女")
        // Checked before confirming, so a region result that never arrived fails here and not at
        // the server.
        assertTrue(Backend.screen(init), Ui.find(init.window.decorView, "北京市") != null)
        init.findViewById<TextView>(R.id.user_edit_profile_confirm).performClick()
        return init
    }

    @Test
    fun newUserSetsUpTheProfileAndGoesHome() {
        // newLogin stores the account without a profile, which is why shouldSetProfile starts
        // true.
        val account = Ui.newLogin("13800030001")
        assertTrue(account.shouldSetProfile)
        val avatar = Ui.picture("avatar.jpg")
        setUp(avatar)
        // The next screen starts some time after the confirm, so it is polled for rather than read
        // at once.
        assertTrue(Backend.waitFor { shadowOf(app).peekNextStartedActivity() != null })
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertFalse(FCAccount.mInstance.curAccount!!.shouldSetProfile)
        val me = Ui.profile(account.uid)
        assertEquals("小明", me.name)
        // Choosing 女 in setUp is stored as sex 2, and the one-city region as citycode 010.
        assertEquals(2, me.sex)
        assertEquals("010", me.citycode)
        // Compared byte for byte with what the image URL serves, so the stored file must match the
        // picked one exactly.
        assertArrayEquals(avatar.readBytes(), Ui.fetch(me.img!!))
    }

    @Test
    fun aNewUserWithoutAPhoneGoesOnToBindOne() {
        // A WeChat login stores an account that newLogin did not create, and setup must continue
        // to phone binding instead of MainActivity.
        FCAccount.mInstance.saveAccount(RetrofitService.createService(LoginService::class.java)
            .wechatLogin("app", "tu-wechat-2", "").blockingFirst().body()!!.data!!)
        setUp(Ui.picture("w.jpg"))
        val bind = Ui.started() as FragmentActivity
        assertEquals("PhoneBindingFragment", bind.supportFragmentManager.fragments.single().javaClass.simpleName)
        // The binding screen must be told to offer a skip.
        assertTrue(bind.intent.getBooleanExtra("EXTRA_SHOW_SKIP", false))
    }

    @Test
    fun setupAsksForTheAvatarFirstAndBackLogsOut() {
        Ui.newLogin("13800030002")
        val init = Backend.launch(Intent(app, UserProfileInitActivity::class.java))
        init.findViewById<EditText>(R.id.listViewItemEdit).setText("无头像")
        init.findViewById<TextView>(R.id.user_edit_profile_confirm).performClick()
        // A name alone does not pass: confirming without an avatar shows the select-header toast.
        assertEquals(app.getString(R.string.user_select_header), Ui.toast())
        // Waits a full second on a condition that never holds, so any save that had started has
        // time to clear the flag before it is checked.
        Backend.waitFor(1000) { false }
        assertTrue(FCAccount.mInstance.curAccount!!.shouldSetProfile)
        // Backing out of setup logs the user out.
        init.onBackPressed()
        assertFalse(FCAccount.mInstance.isLogin)
    }

    @Test
    fun editSavesNameBirthdayCityAndAvatar() {
        val me = Backend.signIn("13800030003")
        val edit = Backend.launch(Intent(app, UserProfileEditActivity::class.java))
        // A new user's name is 用户 followed by the phone, so it showing means the profile has
        // loaded.
        assertTrue(Backend.screen(edit), Backend.waitFor { Ui.find(edit.window.decorView, "用户13800030003") != null })

        Ui.tap(edit, "昵称")
        Ui.dialog().findViewById<EditText>(FR.id.dialogEdit).setText("改过的名字")
        Ui.tap(Ui.dialog(), "修改")
        assertTrue(Backend.screen(edit), Backend.waitFor { Ui.find(edit.window.decorView, "改过的名字") != null })

        Ui.tap(edit, "生日")
        Ui.dialog().run {
            findViewById<NumberPicker>(FR.id.dialogYear).value = 1990
            findViewById<NumberPicker>(FR.id.dialogMonth).value = 3
            findViewById<NumberPicker>(FR.id.dialogDay).value = 7
            findViewById<TextView>(FR.id.dialogRight).performClick()
        }
        // The screen shows the date as 1990-03-07, while the server, checked at the end, stores
        // 19900307.
        assertTrue(Backend.screen(edit), Backend.waitFor { Ui.find(edit.window.decorView, "1990-03-07") != null })
        Ui.tap(edit, "生日")
        // The final 19900307 check runs after this cancel.
        Ui.dialog().findViewById<TextView>(FR.id.dialogLeft).performClick()   // cancelling keeps the birthday

        Ui.tap(edit, "所在城市")
        val region = Backend.follow(edit)
        // A province opens a second screen of cities, and each result goes back one level.
        Ui.tap(region, "河北省")                      // a region of several cities lists them
        val city = Backend.follow(region)
        Ui.tap(city, "唐山市")
        Ui.returnResult(city, region)
        // RC_CITY is passed here because Robolectric keys request codes by intent filter, so the
        // city screen's code has replaced the one recorded for the region screen.
        Ui.returnResult(region, edit, UserProfileEditActivity.RC_CITY)
        // Province and city show joined by a space; the server stores citycode 0315.
        assertTrue(Backend.screen(edit), Backend.waitFor { Ui.find(edit.window.decorView, "河北省 唐山市") != null })

        val avatar = Ui.picture("new-avatar.jpg")
        // Ui.click waits out the 600 ms tap guard before clicking.
        Ui.click(edit.findViewById(R.id.user_profile_avatar))
        Ui.pick(edit, avatar.path)
        // Polls until the server's image URL serves the new bytes; runCatching turns a failing
        // fetch into another round of polling instead of an exception.
        assertTrue(Backend.waitFor { Ui.profile(me.uid).img?.let { runCatching { avatar.readBytes().contentEquals(Ui.fetch(it)) }.getOrNull() } == true })

        val saved = Ui.profile(me.uid)
        assertEquals("改过的名字", saved.name)
        assertEquals("19900307", saved.birthday)
        assertEquals("0315", saved.citycode)
        // The locally stored account must carry the new name too, not only the server.
        assertEquals("改过的名字", FCAccount.mInstance.curAccount!!.user!!.name)
    }

    @Test
    fun profileVmSwitchesTheLoveBellAndKeepsIt() {
        Backend.signIn("13800030004")
        val host = Backend.launch(Intent(app, UserProfileEditActivity::class.java)) as FragmentActivity
        // Taken from the edit activity's ViewModelStore, so the VM lives as long as that activity.
        val vm = ViewModelProvider(host).get(UserProfileVM::class.java)
        vm.putUserData(true)
        // Each switch is polled on the stored account because the save lands some time after
        // putUserData returns.
        assertTrue(Backend.waitFor { FCAccount.mInstance.curAccount!!.loveBellEnable == true })
        vm.putUserData(false)
        assertTrue(Backend.waitFor { FCAccount.mInstance.curAccount!!.loveBellEnable == false })
        // After both switches, the last result holds no error.
        assertNull(vm.userDataResult.value!!.error)
    }
}
