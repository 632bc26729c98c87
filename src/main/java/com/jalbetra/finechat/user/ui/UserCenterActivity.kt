/*
 * Hosts UserCenterFragment. The companion's startActivity builds an Intent with an optional User
 * and user type and posts its launch 100 ms later on a shared Handler. onCreate then passes the
 * intent's extras to the fragment as its arguments.
 */
package com.jalbetra.finechat.user.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import com.dorritra.framework.base.BaseActivity
import com.jalbetra.finechat.R
import com.jalbetra.finechat.mine.model.User

class UserCenterActivity: BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_center)
        // Only on first creation; after recreation the fragment manager restores the fragment
        // itself.
        if (savedInstanceState == null) {
            val f = UserCenterFragment()
            val intent = intent
            if (intent != null) {
                val args = intent.extras
                // When startActivity was called with both user and userType null, the intent has
                // no extras and no fragment is added.
                if (args != null) {
                    f.arguments = args
                    supportFragmentManager.beginTransaction().replace(com.dorritra.framework.R.id.container, f).commit()
                }
            }
        }
    }
    companion object {
        const val EXTRA_ACCOUNT = "account"
        const val EXTRA_USER_TYPE = "EXTRA_USER_TYPE"

        /**
         * Created on first use of the companion and bound to the Looper of the thread doing that.
         */
        val handler = Handler()

        // 延迟100毫秒后启动用户中心
        fun startActivity(context: Context?, user: User?, userType:Int?) {
            // A null context returns before anything is posted.
            val intent = Intent(context ?: return, UserCenterActivity::class.java)
            if (user != null) intent.putExtra(EXTRA_ACCOUNT, user)
            if (userType != null) intent.putExtra(EXTRA_USER_TYPE, userType)
            handler.postDelayed(StartUserCenterRunnable(context, intent), 100)
        }
    }
}
