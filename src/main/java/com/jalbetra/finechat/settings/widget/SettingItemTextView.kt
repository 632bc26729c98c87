package com.jalbetra.finechat.settings.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.jalbetra.finechat.AppIds
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.d.ViewUtils

class SettingItemTextView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    init {
        // The layout must be inflated first, since the setters look up views from it.
        View.inflate(context, R.layout.settings_item_text_layout, this)
        setPadding(ViewUtils.dimenPx(this, R.dimen.padding10), 0, 0, 0)
        minimumHeight = ViewUtils.dimenPx(this, R.dimen.setting_item_height)

        // Index 0 is the title attribute; it is null when the attribute is not set.
        val array = context.obtainStyledAttributes(attrs, AppIds.StyleableIds.SettingItemTextView)
        val title = array.getString(0)
        array.recycle()

        setBackgroundResource(R.color.white)
        setTitle(title)
    }

    fun setTitle(title: String?) {
        val titleView = findViewById<TextView>(AppIds.Ids.setting_item_title)
        titleView.text = title
    }

    fun setValue(value: String?) {
        val valueView = findViewById<TextView>(AppIds.Ids.setting_item_value)
        valueView.text = value
    }
}
