/*
 * Overrides the JavaScript alert and prompt hooks but passes each straight to the default
 * implementation, so dialogs behave as in a plain client.
 */
package com.jalbetra.finechat.base.webview

import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView

class ComeWebChromeClient : WebChromeClient() {

    override fun onJsAlert(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean {
        // Returning true would instead mean the app shows the dialog itself and must confirm or
        // cancel result.
        return super.onJsAlert(view, url, message, result)
    }

    override fun onJsPrompt(
        view: WebView?,
        url: String?,
        message: String?,
        defaultValue: String?,
        result: JsPromptResult?
    ): Boolean {
        return super.onJsPrompt(view, url, message, defaultValue, result)
    }

}
