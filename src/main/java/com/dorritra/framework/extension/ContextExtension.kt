/*
 * Shorthand helpers that read dimension and color resources from a Context, View or Fragment,
 * launch an Activity by its type, and fetch two system services.
 */
package com.dorritra.framework.extension

import android.app.Activity
import android.app.Fragment
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.WindowManager
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.core.content.ContextCompat

fun Context.getDimensionPixelSize(@DimenRes resId: Int): Int = resources.getDimensionPixelSize(resId)

fun View.getDimensionPixelSize(@DimenRes resId: Int): Int = resources.getDimensionPixelSize(resId)

fun Context.getColorCompat(@ColorRes resId: Int): Int = ContextCompat.getColor(this, resId)

fun View.getColor(@ColorRes resId: Int): Int = ContextCompat.getColor(context, resId)

fun Fragment.getDimensionPixelSize(@DimenRes resId: Int): Int = resources.getDimensionPixelSize(resId)

/**
 * Reified T lets the Intent target be named by type alone; a null receiver skips the launch and
 * returns null.
 */
inline fun <reified T : Activity> Context?.startActivity(): Unit? {
    return this?.run {
        startActivity(Intent(this, T::class.java))
    }
}

/**
 * The cast throws if the service lookup returns null.
 */
fun Context.windowService(): WindowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager

fun Context.notificationManager(): NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
