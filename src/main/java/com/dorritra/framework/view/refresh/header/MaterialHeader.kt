/*
 * A refresh header that is itself the view: a 40 dp spinner on a white oval, centred in the frame.
 */
package com.dorritra.framework.view.refresh.header

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.dorritra.framework.view.refresh.interfaces.RefreshHeader

/**
 * A round spinner on a white disc.
 */
class MaterialHeader(context: Context) : FrameLayout(context), RefreshHeader {
    override val view: View get() = this

    init {
        val size = (40 * resources.displayMetrics.density).toInt()
        val spinner = ProgressBar(context).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(0xFFFFFFFF.toInt())
            }
            // A fifth of the size on each side leaves a 24 dp spinner inside the 40 dp disc.
            val padding = size / 5
            setPadding(padding, padding, padding, padding)
        }
        addView(spinner, LayoutParams(size, size, Gravity.CENTER))
    }
}
