package com.jalbetra.finechat.login.ui

import android.os.Bundle
import android.view.View
import com.jalbetra.finechat.base.webview.BaseWebViewFragment

class PrivacyPolicyFragment : BaseWebViewFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadUrl("file:///android_asset/privacy_policy.html")
    }
}
