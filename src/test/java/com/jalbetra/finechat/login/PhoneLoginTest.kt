/*
 * Takes a never-seen phone number through LoginActivity's phone route. The test opens the phone
 * screen, submits the number, waits for the code fragment, makes sure an SMS went out, then types
 * the code the server sent. The login must register with FCAccount and lead to
 * UserProfileInitActivity with shouldSetProfile set, because the account has no profile yet.
 */
package com.jalbetra.finechat.login

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import com.jalbetra.finechat.Backend
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.login.ui.LoginActivity
import com.jalbetra.finechat.login.ui.PhoneCodeLoginFragment
import com.jalbetra.finechat.login.ui.PhoneLoginActivity
import com.jalbetra.finechat.user.ui.UserProfileInitActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import server.BackendServer

/** A new user logs in through the login screen's phone-code route against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PhoneLoginTest {
    @Test
    fun newUserLogsInWithAPhoneCode() {
        val app = Backend.startApp()
        val phone = "13800060101"
        val login = Backend.launch(Intent(app, LoginActivity::class.java))
        login.findViewById<TextView>(R.id.logonOthen).performClick()
        val phoneScreen = Backend.follow(login) as PhoneLoginActivity
        phoneScreen.findViewById<EditText>(R.id.login_phone).setText(phone)
        phoneScreen.findViewById<TextView>(R.id.login_confirm).performClick()
        // The code fragment must be resumed before the SMS check, since the confirm button now
        // belongs to it.
        assertTrue(Backend.waitFor { phoneScreen.supportFragmentManager.fragments.any { it is PhoneCodeLoginFragment && it.isResumed } })
        // If submitting the number sent no code, confirm on the code screen asks for one; either
        // way a code exists before typing.
        if (BackendServer.LOG.none { it.startsWith("SMS to $phone") }) {
            phoneScreen.findViewById<TextView>(R.id.login_confirm).performClick()   // "获取验证码"
            // LOG is read under its lock, since the server may append while the test reads.
            assertTrue(Backend.waitFor { synchronized(BackendServer.LOG) { BackendServer.LOG.any { it.startsWith("SMS to $phone") } } })
        }
        phoneScreen.findViewById<EditText>(R.id.login_phone_code).setText(Backend.smsCode(phone))
        phoneScreen.findViewById<TextView>(R.id.login_confirm).performClick()
        // The login is awaited first, so the activity followed next is the one opened after the
        // account was saved.
        assertTrue(Backend.waitFor { FCAccount.mInstance.isLogin })
        // a new user goes on to set up the profile
        assertEquals(UserProfileInitActivity::class.java, Backend.follow(phoneScreen).javaClass)
        assertTrue(FCAccount.mInstance.curAccount!!.shouldSetProfile)
    }
}
