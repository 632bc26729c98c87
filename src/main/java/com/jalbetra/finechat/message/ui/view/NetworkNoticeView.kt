/*
 * Shows a fixed pink notice saying the network is unavailable, with a send-failure icon on its
 * left. Everything is set in the constructor.
 */
package com.jalbetra.finechat.message.ui.view

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import com.dorritra.framework.extension.getColorCompat
import com.dorritra.framework.extension.getDimensionPixelSize
import com.jalbetra.finechat.R

class NetworkNoticeView : AppCompatTextView {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setTextColor(context.getColorCompat(R.color.text_3))
        text = "当前网络不可用，请检查网络设置"
        setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_chat_send_fail, 0, 0, 0)
        compoundDrawablePadding = getDimensionPixelSize(R.dimen.padding20)
        // Side padding equals the icon gap, and top and bottom padding are half of it.
        setPadding(
            compoundDrawablePadding,
            compoundDrawablePadding / 2,
            compoundDrawablePadding,
            compoundDrawablePadding / 2
        )
        setBackgroundResource(R.color.pink)
    }
}
