package com.jalbetra.finechat.message.ui.view

import android.app.Activity
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.Gravity
import android.widget.PopupWindow
import android.widget.TextView
import com.dorritra.framework.extension.getColorCompat
import com.dorritra.framework.extension.getDimensionPixelSize
import com.jalbetra.finechat.R

class AudioCancelPopwindow(context: Context) : PopupWindow(context) {

    init {
        val padding10 = context.getDimensionPixelSize(R.dimen.padding10)
        val textView = TextView(context)
        textView.apply {
            textSize = 16f
            setBackgroundResource(R.color.text_E)
            setTextColor(context.getColorCompat(R.color.text_3))
            setPadding(padding10, padding10, padding10, padding10)
            text = context.getString(R.string.chat_audio_cancel_tip)
        }
        contentView = textView
        // An empty drawable still gives the popup a non-null background, which older platform
        // releases need before outside touches and the back key can dismiss it.
        setBackgroundDrawable(BitmapDrawable())
    }

    /**
     * Centred on the activity's decor view with no offset, so the activity's window must already
     * be attached when this is called.
     */
    fun show(activity: Activity) {
        this@AudioCancelPopwindow.showAtLocation(
            activity.window.decorView,
            Gravity.CENTER,
            0,
            0
        )
    }
}
