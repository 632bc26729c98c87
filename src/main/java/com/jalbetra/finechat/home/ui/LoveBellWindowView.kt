/*
 * Builds the content of the floating card: the user's round avatar and a summary line of age,
 * constellation and distance joined by a dot separator. Tapping close sends the confirmation and
 * dismisses the card. Tapping the button or the avatar does the same and then opens a chat with
 * this user.
 */
package com.jalbetra.finechat.home.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dorritra.framework.extension.loadImageCircle
import com.dorritra.framework.extension.notEmpty
import com.dorritra.framework.view.CusButton
import com.jalbetra.finechat.App
import com.jalbetra.finechat.R
import com.jalbetra.finechat.message.ui.ChatDetailActivity
import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.user.util.UserUtils

@SuppressLint("ViewConstructor")
class LoveBellWindowView(context: Context, val user: User) : ConstraintLayout(context) {

    init {
        View.inflate(App.instance(), R.layout.match_love_bell_window, this)
        setBackgroundResource(R.drawable.bg_corner_white_5)

        findViewById<TextView>(R.id.loveBellClose).setOnClickListener {
            LoveBellWindowManager.confirm()
            LoveBellWindowManager.dismissWindow()
        }

        findViewById<CusButton>(R.id.btnLoveBell).setOnClickListener { gotoChat() }
        findViewById<ImageView>(R.id.loveBellAvatar).setOnClickListener { gotoChat() }

        findViewById<ImageView>(R.id.loveBellAvatar).loadImageCircle(user.smallAvatar)
        val dot = context.getString(R.string.dot)
        var info = ""
        if (user.birthday.notEmpty()) {
            // Age and constellation are added only when a birthday is present, and each is
            // followed by a separator.
            info += "${user.getAge()}$dot${UserUtils.getConstellation(user.birthday!!)}$dot"
        }
        val dis = user.disStr
        if (dis.notEmpty()) {
            // The distance text is added after a fixed label, followed by a separator.
            info += "距我${dis}"
            info += dot
        }
        // Strip the trailing separator
        info = if (info.notEmpty()) {
            // With dot "·", "25·Leo·" becomes "25·Leo". The check keeps an empty string as it is
            // when neither birthday nor distance is present.
            info.dropLast(dot.length)
        } else info
        findViewById<TextView>(R.id.loveBellUser).text = info
    }

    private fun gotoChat() {
        LoveBellWindowManager.confirm()
        LoveBellWindowManager.dismissWindow()
        // The card is confirmed and removed before the chat starts, so it does not stay over the
        // chat screen.
        ChatDetailActivity.startActivity(context, user, null, true, false)
    }
}
