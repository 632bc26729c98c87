package com.jalbetra.finechat.login.ui

import android.os.Bundle
import android.view.View
import com.jalbetra.finechat.base.webview.BaseWebViewFragment

class ServiceAgreementFragment : BaseWebViewFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadUrl("file:///android_asset/service_agreement.html")
    }
}
