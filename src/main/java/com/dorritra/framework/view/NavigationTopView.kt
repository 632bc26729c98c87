/*
 * Builds three TextViews in a FrameLayout, each as tall as the bar and placed by layout gravity:
 * left at the start, title in the centre and right at the end. The left one starts with the back
 * text, and the setters change the texts and click listeners.
 */
package com.dorritra.framework.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.dorritra.framework.R

/**
 * A top bar: a back control on the left, the title in the middle and an optional action on the right.
 */
class NavigationTopView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val left = barText(Gravity.START or Gravity.CENTER_VERTICAL).apply { setText(R.string.navigation_back) }
    private val title = barText(Gravity.CENTER)
    private val right = barText(Gravity.END or Gravity.CENTER_VERTICAL)

    private fun barText(gravity: Int) = TextView(context).also {
        // 12 dp in pixels, e.g. 36 px at density 3, used as side padding.
        val padding = (12 * resources.displayMetrics.density).toInt()
        it.setPadding(padding, 0, padding, 0)
        it.gravity = Gravity.CENTER
        addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, gravity))
    }

    fun setTitle(text: String?) {
        title.text = text
    }

    fun setLeftName(name: String?) {
        left.text = name
    }

    fun setRightName(name: String?) {
        right.text = name
    }

    fun setOnLeftClick(listener: OnClickListener?) = left.setOnClickListener(listener)

    fun setOnRightClick(listener: OnClickListener?) = right.setOnClickListener(listener)
}
