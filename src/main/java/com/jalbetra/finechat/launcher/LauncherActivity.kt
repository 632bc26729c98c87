/*
 * Routes the app's entry screen. A launch that carries the chat-content notification action and an
 * author opens that chat directly. Any other launch schedules a message for two seconds later that
 * picks the main or login screen. Before that choice, an account flagged for phone binding,
 * profile setup or password setup is logged out, and only then is the session checked. The handler
 * is kept in a field so onDestroy can drop the pending message.
 */
package com.jalbetra.finechat.launcher

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.BaseSupportActivity
import com.jalbetra.finechat.base.account.AccountStore
import com.jalbetra.finechat.login.ui.LoginActivity
import com.jalbetra.finechat.main.ui.MainActivity
import com.jalbetra.finechat.message.model.ImAuthor
import com.jalbetra.finechat.message.ui.ChatDetailActivity

class LauncherActivity : BaseSupportActivity() {

  private var splashHandler: Handler? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_launcher)

    val intent = intent
    // Both extras must be present; a notification without a parcelable author takes the splash
    // path instead.
    if (intent != null
        && intent.getStringExtra("notification_action_key") == "ac_chat_content"
        && intent.getParcelableExtra<ImAuthor>("author") != null) {
      val author = intent.getParcelableExtra<ImAuthor>("author")
      openChatDetail(author)
    } else {
      val splashHandler = Handler(Handler.Callback {
        if (needsAccountSetup()) {
          AccountStore.instance.logout()
        }
        if (hasSession()) {
          navigateToMain()
        } else {
          navigateToLogin()
        }
        true
      })
      // The callback never reads the message code; 2000 ms is the splash delay.
      splashHandler.sendEmptyMessageDelayed(0, 2000)
      this.splashHandler = splashHandler
    }
  }

  override fun onDestroy() {
    // Clearing every pending message stops the callback from starting another screen after this
    // activity is gone.
    splashHandler?.removeCallbacksAndMessages(null)
    super.onDestroy()
  }

  private fun openChatDetail(author: ImAuthor?) {
    if (author != null) {
      val intent = Intent(this, ChatDetailActivity::class.java)
      intent.putExtra(ChatDetailActivity.KEY_IM_AUTHOR, author)
      startActivity(intent)
      finish()
    }
  }

  private fun hasSession(): Boolean {
    return AccountStore.instance.isLoggedIn()
  }

  private fun needsAccountSetup(): Boolean {
    val account = AccountStore.instance.account
    // A null account counts as needing no setup.
    return account != null && (account!!.shouldBindPhone || account!!.shouldSetProfile || account!!.shouldSetPwd)
  }

  private fun navigateToMain() {
    val intent = Intent(this, MainActivity::class.java)
    // Extras from the launch intent, such as notification data, are passed on to the main screen.
    if (this.intent.extras != null) {
      intent.putExtras(this.intent.extras)
    }
    startActivity(intent)
    finish()
  }

  fun navigateToLogin() {
    startActivity(Intent(this, LoginActivity::class.java))
    finish()
  }
}
