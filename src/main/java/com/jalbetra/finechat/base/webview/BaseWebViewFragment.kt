/*
 * Hosts a WebView from the fragment layout with JavaScript and web storage enabled, and exposes a
 * bridge named androidJS through which page scripts post JSON actions to native code. All setup
 * runs in onViewCreated, so loadUrl works only while the view exists. Page loads, resource
 * requests and console output are logged. Each action is parsed and handed to the listener from
 * setOnWebViewListener, or dropped if none is set.
 */
package com.jalbetra.finechat.base.webview

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.gson.JsonObject
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.utils.JsonUtil
import com.dorritra.framework.utils.LogUtils
import com.jalbetra.finechat.R

open class BaseWebViewFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return setView(R.layout.fragment_base_webview, container)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered before any URL is loaded, because the bridge object only appears in the
        // page's window after the next load.
        view.findViewById<WebView>(R.id.webview).addJavascriptInterface(
            JSInterface(
                this
            ), "androidJS"
        )
        // Wide viewport with overview mode lets pages honor their viewport meta tag and open
        // zoomed out to the screen width; DOM storage gives scripts localStorage.
        view.findViewById<WebView>(R.id.webview).settings.apply {
            javaScriptEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            setAppCacheEnabled(true)
            databaseEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT

        }
        view.findViewById<WebView>(R.id.webview).apply {
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    LogUtils.i("webview page finished:" + url)

                }

                override fun onLoadResource(view: WebView?, url: String?) {
                    super.onLoadResource(view, url)
                    LogUtils.d("webview onload resource:" + url)
                }
            }
        }

        view.findViewById<WebView>(R.id.webview).apply {
            webChromeClient = object : WebChromeClient() {
                override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                    LogUtils.i(consoleMessage?.message())
                    return super.onConsoleMessage(consoleMessage)
                }
            }
        }
    }

    /**
     * Uses view!!, so it throws if called before onCreateView or after the view is destroyed.
     */
    fun loadUrl(url: String) {
        view!!.findViewById<WebView>(R.id.webview).loadUrl(url)
    }

    private var onWebViewListener: OnWebViewListener? = null

    fun setOnWebViewListener(onWebViewListener: OnWebViewListener) {
        this.onWebViewListener = onWebViewListener
    }

    class JSInterface(val baseWebViewFragment: BaseWebViewFragment) {

        @JavascriptInterface
        fun doAction(data: String) {
            // Expects data to be a JSON object with a string action member; the whole object is
            // passed on so the listener can read other fields.
            val obj = JsonUtil.fromJson(data)
            val action = obj.get("action").asString
            baseWebViewFragment.onWebViewListener?.onAction(action, obj)
        }

        @JavascriptInterface
        fun getUserData(): String {

            return "UserData"
        }

    }

    interface OnWebViewListener {
        fun onAction(action: String, data: JsonObject)
    }
}
