/*
 * When run, starts the activity in the given intent, doing nothing if the context is null.
 * UserCenterActivity.startActivity posts it with a delay.
 */
package com.jalbetra.finechat.user.ui

import android.content.Context
import android.content.Intent

class StartUserCenterRunnable(private val context: Context?, private val intent: Intent):Runnable {
    override fun run() {
        if (context != null) context.startActivity(intent)
    }
}
