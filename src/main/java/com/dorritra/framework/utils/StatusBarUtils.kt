/*
 * Applies one of four fixed status bar looks to an activity's window: a colour for the bar plus
 * either light or dark icons. Each method sets window flags first, then the colour, then the decor
 * view's UI flags. Assigning systemUiVisibility replaces every flag set before it, so calling any
 * of these clears other system UI flags on that decor view.
 */
package com.dorritra.framework.utils

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.WindowManager

object StatusBarUtils {
    /**
     * Opaque black bar; SYSTEM_UI_FLAG_VISIBLE is zero, which drops the light-bar flag so icons
     * stay light.
     */
    fun blackStatusBar(activity: Activity) {
        val window = activity.window

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = Color.BLACK
        val decorView = window.decorView
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }

    /**
     * Opaque white bar; LIGHT_STATUS_BAR switches the icons to dark so they stay visible on white.
     */
    fun lightStatusBar(activity: Activity) {
        val window = activity.window

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = Color.WHITE
        val decorView = window.decorView
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    /**
     * Translucent status lets content extend under the bar, while the white colour and dark icons
     * are still requested.
     */
    fun lightNoStatusBar(activity: Activity) {
        val window = activity.window

        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.WHITE
        val decorView = window.decorView
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    /**
     * Translucent status with backgrounds no longer drawn by the window and a transparent colour,
     * keeping light icons.
     */
    fun blackNoStatusBar(activity: Activity) {
        val window = activity.window

        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        val decorView = window.decorView
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }
}
