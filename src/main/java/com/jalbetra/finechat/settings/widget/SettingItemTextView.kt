/*
 * Defines a settings row that inflates its layout into itself and shows a title and a value text.
 * The title comes from an XML attribute when the view is inflated, and the value is read and
 * written directly through its TextView.
 */
package com.jalbetra.finechat.settings.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.dorritra.framework.extension.getDimensionPixelSize
import com.jalbetra.finechat.R

class SettingItemTextView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    init {
        View.inflate(context, R.layout.settings_item_text_layout, this)
        setPadding(getDimensionPixelSize(R.dimen.padding10), 0, 0, 0)
        minimumHeight = getDimensionPixelSize(R.dimen.setting_item_height)

        val array = context.obtainStyledAttributes(attrs, R.styleable.SettingItemTextView)
        // Index 0 is the first attribute in the SettingItemTextView styleable; an unset attribute
        // gives null and an empty title.
        val title = array.getString(0)
        array.recycle()

        setBackgroundResource(R.color.white)
        setTitle(title)
    }

    fun setTitle(title: String?) {
        val titleView = findViewById<TextView>(R.id.setting_item_title)
        titleView.text = title
    }

    var value: String?
        get() = findViewById<TextView>(R.id.setting_item_value).text.toString()
        set(value) {
            val valueView = findViewById<TextView>(R.id.setting_item_value)
            valueView.text = value
        }
}
