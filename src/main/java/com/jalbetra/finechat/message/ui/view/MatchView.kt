/*
 * Shows a centred white card for a chat match: the peer's circular avatar, a place label and a sex
 * icon. The constructor inflates the layout into the view itself, and bindUser fills it from a
 * User. addTime can then put a time label above everything else.
 */
package com.jalbetra.finechat.message.ui.view

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.dorritra.framework.extension.getDimensionPixelSize
import com.dorritra.framework.extension.loadImageCircle
import com.dorritra.framework.extension.setDrawableLeft
import com.dorritra.framework.utils.DateUtils
import com.jalbetra.finechat.R
import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.user.ui.UserCenterActivity

class MatchView : LinearLayout {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        View.inflate(context, R.layout.list_im_chat_match, this)
        setBackgroundResource(R.color.white)
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
    }

    fun bindUser(user: User) {
        findViewById<ImageView>(R.id.chatMatchAvatar).loadImageCircle(user.smallAvatar)

        // The city name is preferred; when it is null or empty the user's name is shown in its
        // place.
        var city = user.city?.cityname
        if (city.isNullOrEmpty()) {
            city = user.name
        }
        findViewById<TextView>(R.id.chatMatchCity).text = city
        if (user.isMale) {
            findViewById<TextView>(R.id.chatMatchDot).setDrawableLeft(R.mipmap.sex_man)
        } else {
            findViewById<TextView>(R.id.chatMatchDot).setDrawableLeft(R.mipmap.sex_women)
        }
        // Tapping the avatar opens the user centre with this user and their user type.
        findViewById<ImageView>(R.id.chatMatchAvatar).setOnClickListener {
            UserCenterActivity.startActivity(context, user, user.userType)
        }
    }

    /**
     * Each call inserts another label at index 0, so repeated calls stack labels at the top; the
     * time shown is the current time in seconds.
     */
    fun addTime() {
        val timeTv = TextView(context).apply {
            // The date text style is applied only on M and up; older devices keep the default
            // TextView look.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setTextAppearance(R.style.chat_text_date_style)
            }
        }
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            bottomMargin = getDimensionPixelSize(R.dimen.margin10)
        }

        timeTv.text = DateUtils.getChatTimeStr(System.currentTimeMillis() / 1000)

        addView(timeTv, 0, params)
    }


}
