/*
 * Builds a GradientDrawable with all eight corner radii at 10 pixels, a 1-pixel stroke and a solid
 * fill, with both colors given as hex strings that lack the leading hash.
 */
package com.dorritra.framework.view.font

import android.graphics.Color
import android.graphics.drawable.GradientDrawable

object TextViewStyleSpan {

    fun setTextViewStrokeOrColor(colorStroke: String, backgroundColor: String): GradientDrawable {
        val drawable = GradientDrawable()
        val radii = floatArrayOf(10f, 10f, 10f, 10f, 10f, 10f, 10f, 10f)
        drawable.cornerRadii = radii
        drawable.setStroke(1, Color.parseColor("#$colorStroke"))
        drawable.setColor(Color.parseColor("#$backgroundColor"))
        return drawable
    }
}
