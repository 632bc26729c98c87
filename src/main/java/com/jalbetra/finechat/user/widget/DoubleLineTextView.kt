/*
 * A LinearLayout that inflates a two-line settings layout and lets callers set the text and click
 * listener of the top and bottom TextViews separately.
 */
package com.jalbetra.finechat.user.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

import com.dorritra.framework.extension.getDimensionPixelSize
import com.jalbetra.finechat.R

class DoubleLineTextView(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    init {
        // Inflates with this view as the parent, so settings_dl_top and settings_dl_bottom become
        // children here; every setter below finds them by those ids on each call.
        inflate(context, R.layout.settings_double_line_text, this)
        orientation = VERTICAL
        setBackgroundResource(R.color.bg_main)
        // Only the start side is padded; the rows themselves have no vertical padding.
        setPadding(getDimensionPixelSize(R.dimen.padding15), 0, 0, 0)
    }

    fun setTopText(text: String) {
        findViewById<TextView>(R.id.settings_dl_top).text = text
    }

    fun setBottomText(text: String) {
        findViewById<TextView>(R.id.settings_dl_bottom).text = text
    }

    fun setTopListener(listener: OnClickListener) {
        findViewById<TextView>(R.id.settings_dl_top).setOnClickListener(listener)
    }

    fun setBottomListener(listener: OnClickListener) {
        findViewById<TextView>(R.id.settings_dl_bottom).setOnClickListener(listener)
    }
}
