/*
 * Sets a single left or right compound drawable by resource id and clears the other three sides; 0
 * or null means no drawable.
 */
package com.dorritra.framework.extension

import android.widget.TextView

fun TextView.setDrawableLeft(drawable: Int) {
    setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0)
}

fun TextView.setDrawableLeft(drawable: Int?) {
    setCompoundDrawablesWithIntrinsicBounds(drawable ?: 0, 0, 0, 0)
}

fun TextView.setDrawableRight(drawable: Int) {
    setCompoundDrawablesWithIntrinsicBounds(0, 0, drawable, 0)
}
