/*
 * Builds a StateListDrawable from up to four drawables, set through chainable setters that take
 * either a Drawable or a drawable resource id resolved with the stored context. Setters only
 * record the drawable, and nothing is assembled until build. A later call for the same state
 * replaces the earlier one.
 */
package com.jalbetra.finechat.base.util

import android.R
import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

class SelectorBuilder(val context: Context) {

    private var normalDrawable: Drawable? = null
    private var pressedDrawable: Drawable? = null
    private var disabledDrawable: Drawable? = null
    private var selectedDrawable: Drawable? = null

    fun normalDrawable(drawable: Drawable): SelectorBuilder {
        normalDrawable = drawable
        return this
    }

    fun pressedDrawable(drawable: Drawable): SelectorBuilder {
        pressedDrawable = drawable
        return this
    }

    fun disabledDrawable(drawable: Drawable): SelectorBuilder {
        disabledDrawable = drawable
        return this
    }

    fun selectedDrawable(drawable: Drawable): SelectorBuilder {
        selectedDrawable = drawable
        return this
    }

    fun normalDrawableRes(@DrawableRes drawableRes: Int): SelectorBuilder {
        normalDrawable = ContextCompat.getDrawable(context, drawableRes)
        return this
    }

    fun pressedDrawableRes(@DrawableRes drawableRes: Int): SelectorBuilder {
        pressedDrawable = ContextCompat.getDrawable(context, drawableRes)
        return this
    }

    fun disabledDrawableRes(@DrawableRes drawableRes: Int): SelectorBuilder {
        disabledDrawable = ContextCompat.getDrawable(context, drawableRes)
        return this
    }

    fun selectedDrawableRes(@DrawableRes drawableRes: Int): SelectorBuilder {
        selectedDrawable = ContextCompat.getDrawable(context, drawableRes)
        return this
    }

    fun build(): Drawable {
        val stateListDrawable = StateListDrawable()
        // StateListDrawable picks the first added state set that matches, so this order sets the
        // priority: disabled beats selected, and selected beats pressed. For example, an enabled
        // view that is both selected and pressed shows selectedDrawable. An enabled view that is
        // neither selected nor pressed matches the not-pressed entry and shows normalDrawable.
        stateListDrawable.addState(intArrayOf(-R.attr.state_enabled), disabledDrawable)
        stateListDrawable.addState(intArrayOf(R.attr.state_selected), selectedDrawable)
        stateListDrawable.addState(intArrayOf(-R.attr.state_pressed), normalDrawable)
        stateListDrawable.addState(intArrayOf(R.attr.state_pressed), pressedDrawable)
        return stateListDrawable
    }
}
