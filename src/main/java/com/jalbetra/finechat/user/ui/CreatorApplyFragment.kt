/*
 * Web screen that loads the creator application page, with the signed-in account's uid placed in
 * the URL's query.
 */
package com.jalbetra.finechat.user.ui

import android.os.Bundle
import android.view.View
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.webview.BaseWebViewFragment

class CreatorApplyFragment : BaseWebViewFragment() {
    companion object {
        const val ApplyH5Url = "http://web.creator.example/creator_share_plan.html?uid=%s"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The uid fills the single %s placeholder in ApplyH5Url.
        val formatUrl = String.format(ApplyH5Url, FCAccount.getInstance().uid)
        loadUrl(formatUrl)
    }
}
