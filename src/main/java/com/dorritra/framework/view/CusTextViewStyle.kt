/*
 * Builds rounded GradientDrawable backgrounds from hex colour strings given without the leading
 * '#'. A colour such as "FF0000" becomes "#FF0000" before Color.parseColor, which throws
 * IllegalArgumentException on text it cannot read.
 */
package com.dorritra.framework.view

import android.graphics.Color
import android.graphics.drawable.GradientDrawable

object CusTextViewStyle {
    fun getRoundStyle(stroke: String?, color: String?): GradientDrawable {
        val gd = GradientDrawable() //创建drawable
        // Eight values give an x and a y radius for each of the four corners.
        gd.setCornerRadii(floatArrayOf(10f, 10f, 10f, 10f, 10f, 10f, 10f, 10f))
        if (stroke != null) {
            gd.setStroke(1, Color.parseColor("#$stroke"))
        }
        if (color != null) {
            gd.setColor(Color.parseColor("#$color"))
        }
        return gd
    }

    fun getRoundStyle(color: String): GradientDrawable {
        val gd = GradientDrawable() //创建drawable
        // A radius of 360 is large enough to round the short sides fully, giving a pill shape;
        // stroke and fill share the one colour.
        gd.setCornerRadii(floatArrayOf(360f, 360f, 360f, 360f, 360f, 360f, 360f, 360f))
        gd.setStroke(1, Color.parseColor("#$color"))
        gd.setColor(Color.parseColor("#$color"))
        return gd
    }

    /**
     * Each read builds a new drawable with no colour or stroke, so changing one instance leaves
     * the others unchanged.
     */
    val roundStyle: GradientDrawable
        get() {
            val gd = GradientDrawable() //创建drawable
            gd.cornerRadius = 20f
            return gd
        }
}
