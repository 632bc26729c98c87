/*
 * Hosts the phone-login flow and keeps its own Stack of shown fragments beside the FragmentManager
 * back stack. goNext reads FCAccount state to choose the next step: phone verification, password
 * setup, profile setup in another activity, or finishing with EVENT_USER_COMPLETE. Back navigation
 * pops that stack, and leaving from its last page logs the account out.
 */
package com.jalbetra.finechat.login.ui

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseActivity
import com.dorritra.framework.base.BaseFragment
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.user.ui.UserProfileInitActivity
import java.util.Stack

class PhoneLoginActivity : BaseActivity() {

    /**
     * goto_ pushes onto this stack, goNext clears it when it restarts at phone verification, and
     * only onBackPressed pops it.
     */
    private val fragmentStack by lazy { Stack<BaseFragment>() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.common_activity_no_title)
        goNext()
    }

    /**
     * Each back-stack entry is named after the fragment's class, which is the name
     * PhoneCodeLoginFragment pops back to.
     */
    fun goto_(fragment: BaseFragment) {
        fragmentStack.push(fragment)
        val f = supportFragmentManager
        val oldFragment = f.findFragmentByTag(fragment.javaClass.name)
        f.beginTransaction()
            .setCustomAnimations(R.anim.right_enter, R.anim.left_exit)
            .replace(R.id.common_frame_layout, fragment)
            .addToBackStack(fragment.javaClass.name)
            .commit()
    }

    fun goNext() {
        val account = FCAccount.mInstance.curAccount
        // The order of checks matters: not logged in or logged out restarts at VerifyPhoneFragment
        // with a cleared stack, and password setup comes before profile setup. Only a complete
        // account finishes with EVENT_USER_COMPLETE.
        if (!FCAccount.mInstance.isLogin || (account != null && account.isLogout)) {
            fragmentStack.clear()
            goto_(VerifyPhoneFragment())
        } else if (account != null && account.shouldSetPwd) {
            goto_(SetPasswordFragment.newInstance())
        } else if (account != null && account.shouldSetProfile) {
            startActivity(Intent(this, UserProfileInitActivity::class.java))
            finish()
        } else {
            finish()
            LiveEventBus.get<Any>("EVENT_USER_COMPLETE").post("EVENT_USER_COMPLETE")
        }
    }

    override fun onBackPressed() {
        // With one page left the default back handling runs, then the account is logged out.
        if (fragmentStack.size == 1) {
            super.onBackPressed()
            FCAccount.mInstance.logout()
        } else {
            // Shows the page below with a replace that is not added to the back stack; with two
            // pages, back returns to the first.
            fragmentStack.pop()
            supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.left_enter, R.anim.right_exit)
                .replace(
                    R.id.common_frame_layout, fragmentStack.peek()
                )
                .commit()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back key closes the screen; on the first page it also logs out.
        if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.repeatCount == 0) {
            if (fragmentStack.size == 1) {
                FCAccount.mInstance.logout()
            }
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    companion object {
        const val KEY_PHONE = "KEY_PHONE"
    }
}
