/*
 * Registers a broadcast receiver for screen on and off as soon as the object is built, and turns
 * each broadcast into a boolean for the callback.
 */
package com.dorritra.framework.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * Tells [onScreenChanged] when the screen turns on (true) or off (false) until unregistered.
 */
class ScreenReceiverListener(private val context: Context, private val onScreenChanged: (Boolean) -> Unit) {
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only the two actions are registered, so anything but screen-on means off.
            onScreenChanged(intent.action == Intent.ACTION_SCREEN_ON)
        }
    }

    init {
        context.registerReceiver(receiver, IntentFilter(Intent.ACTION_SCREEN_ON).apply { addAction(Intent.ACTION_SCREEN_OFF) })
    }

    /**
     * Call this once per instance: unregistering a receiver that is no longer registered throws.
     */
    fun unregisterBroadcastReceiver() = context.unregisterReceiver(receiver)
}
