/*
 * Forwards any click to the App's logout; a null App instance does nothing.
 */
package com.jalbetra.finechat.settings.ui

import android.view.View

import com.jalbetra.finechat.App

internal object LogoutClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        App.instance()?.logout()
    }
}
