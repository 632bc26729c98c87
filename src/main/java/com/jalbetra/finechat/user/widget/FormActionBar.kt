/*
 * A settings-form title bar: a back image, a title and a right-side text action. The back tap goes
 * through a listener field set later, and title and right text take either a string resource or a
 * plain string.
 */
package com.jalbetra.finechat.user.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.StringRes

import com.jalbetra.finechat.R

class FormActionBar(context: Context?, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    interface OnBackClickListener {
        fun onBackClick()
    }

    private var onBackClickListener: OnBackClickListener? = null

    init {
        inflate(context, R.layout.settings_form_actionbar, this)
        setBackgroundResource(R.color.bg_main)
        // The click is wired once here and reads the nullable field at tap time. Taps do nothing
        // until setOnBackClickListener is called, and a later call replaces the earlier handler.
        findViewById<ImageView>(R.id.img_back).setOnClickListener {
            onBackClickListener?.onBackClick()
        }
    }

    fun setTitle(@StringRes titleRes: Int = 0, title: String = "") {
        // A non-zero resource ID takes priority over title. For example, setTitle(title = "Edit")
        // leaves titleRes at 0 and shows "Edit". Calling it with no arguments sets the title to an
        // empty string.
        if (titleRes != 0) {
            findViewById<TextView>(R.id.tv_title).setText(titleRes)
        } else {
            findViewById<TextView>(R.id.tv_title).text = title
        }
    }

    fun setRightText(@StringRes textRes: Int = 0, text: String = "") {
        // Same rule as setTitle: a non-zero textRes wins, otherwise the plain string is shown,
        // empty by default.
        if (textRes != 0) {
            findViewById<TextView>(R.id.tv_right).setText(textRes)
        } else {
            findViewById<TextView>(R.id.tv_right).text = text
        }
    }

    fun enableRightText(enabled: Boolean) {
        findViewById<TextView>(R.id.tv_right).isEnabled = enabled
        // Besides blocking clicks, a disabled right text is dimmed to half opacity so the change
        // can be seen.
        if (enabled) { findViewById<TextView>(R.id.tv_right).alpha = 1f }
        else {
            findViewById<TextView>(R.id.tv_right).alpha = .5f
        }
    }

    fun setOnRightClickListener(listener: OnClickListener) {
        findViewById<TextView>(R.id.tv_right).setOnClickListener(listener)
    }

    fun setOnBackClickListener(onBackClick: () -> Unit) {
        // Wraps the Kotlin lambda in the interface object that the init-time click handler calls.
        onBackClickListener = object : OnBackClickListener {
            override fun onBackClick() {
                onBackClick.invoke()
            }
        }
    }
}
