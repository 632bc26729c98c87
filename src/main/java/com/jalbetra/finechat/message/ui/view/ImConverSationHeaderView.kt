package com.jalbetra.finechat.message.ui.view

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.dorritra.framework.utils.DateUtils
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.widget.user.UserAvatarView

/**
 * The header for the notice entry reuses the conversation list item layout, with a fixed name and
 * icon. All three constructors perform the same setup.
 */
class ImConverSationHeaderView : LinearLayout {


    private var mSendTime: TextView? = null
    private var mLastMessage: TextView? = null
    private var mUnreadNum: TextView? = null

    constructor(context: Context) : super(context) {
        orientation = LinearLayout.VERTICAL
        View.inflate(getContext(), R.layout.list_item_conversation, this)
        var nick_name = findViewById<TextView>(R.id.tv_msg_name)
        mSendTime = findViewById(R.id.tv_msg_time)
        mLastMessage = findViewById(R.id.tv_msg_content)
        mUnreadNum = findViewById(R.id.tv_msg_unread_num)

        nick_name.setText(R.string.action_notice)
        var img = findViewById<UserAvatarView>(R.id.rlAvatarLayout)
        img.getImageView().setImageResource(R.mipmap.ic_message_notice)


    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        orientation = LinearLayout.VERTICAL
        View.inflate(getContext(), R.layout.list_item_conversation, this)
        var nick_name = findViewById<TextView>(R.id.tv_msg_name)
        mSendTime = findViewById(R.id.tv_msg_time)
        mLastMessage = findViewById(R.id.tv_msg_content)
        mUnreadNum = findViewById(R.id.tv_msg_unread_num)

        nick_name.setText(R.string.action_notice)
        var img = findViewById<UserAvatarView>(R.id.rlAvatarLayout)
        img.getImageView().setImageResource(R.mipmap.ic_message_notice)


    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        orientation = LinearLayout.VERTICAL
        View.inflate(getContext(), R.layout.list_item_conversation, this)
        var nick_name = findViewById<TextView>(R.id.tv_msg_name)
        mSendTime = findViewById(R.id.tv_msg_time)
        mLastMessage = findViewById(R.id.tv_msg_content)
        mUnreadNum = findViewById(R.id.tv_msg_unread_num)

        nick_name.setText(R.string.action_notice)
        var img = findViewById<UserAvatarView>(R.id.rlAvatarLayout)
        img.getImageView().setImageResource(R.mipmap.ic_message_notice)


    }


    fun setMsgTextAndTime(text: String?, time: Long?) {
        // A null text leaves the last-message line empty.
        mLastMessage?.setText(text)
        // The time is in seconds and converted to milliseconds, for example 90 becomes 90000. A
        // null time keeps the previous time text.
        if (time != null)
            mSendTime?.setText(DateUtils.getAfterTimeStr(time * 1000))
    }

    /**
     * A count of zero or below hides and clears the badge. Counts above 99 display "99+", for
     * example 150 shows "99+" with the two-digit padding. The !! calls assume the layout contains
     * tv_msg_unread_num.
     */
    fun updateApplyCount(applyCount: Int) {
        if (applyCount > 0) {
            mUnreadNum!!.visibility = View.VISIBLE
            mUnreadNum!!.text = if (applyCount > 99) "99+" else applyCount.toString()
            // Padding is in raw pixels. Counts of 10 or more get vertical padding of 10, and
            // single digits get 5.
            if (applyCount >= 10) {
                mUnreadNum!!.setPadding(15, 10, 15, 10)
            } else if (applyCount in 1..9) {
                mUnreadNum!!.setPadding(15, 5, 15, 5)
            } else {
                mUnreadNum!!.setPadding(13, 5, 13, 5)
            }
        } else {
            mUnreadNum!!.visibility = View.GONE
            mUnreadNum!!.text = ""
        }
    }
}
