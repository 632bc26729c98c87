/*
 * Loads an invitation introduction web page for the current user and lets the page trigger
 * sharing. When the page sends the inviteShare action, the fragment stores the title, text and url
 * it carries and opens a two-item dialog. The chosen row then shares those stored values through
 * WXApiManager, either to a chat or to the timeline.
 */
package com.jalbetra.finechat.home.fragment

import android.os.Bundle
import android.view.View
import android.widget.AdapterView

import com.google.gson.JsonObject
import com.dorritra.framework.utils.LogUtils
import com.dorritra.framework.view.DialogView
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.webview.BaseWebViewFragment
import com.jalbetra.finechat.base.wxapi.WXApiManager

/**
 * Description:邀请有奖活动介绍
 */


class InviteIntroduceFragment: BaseWebViewFragment(), BaseWebViewFragment.OnWebViewListener{
    private var mTitle: String = ""
    private var desc: String = ""
    private var url: String = ""

    override fun onAction(action: String, data: JsonObject) { // html页面回调app的事件，比如点击某个分享按钮、jsbridge分享给朋友事件等。其中，action为事件名，data为携带的参数
        LogUtils.i("onAction:$action,data:$data")
        if (action == "inviteShare") {
            // Each key must be present in data, because a missing key makes asString fail.
            mTitle = data["title"].asString
            desc = data["text"].asString
            url = data["url"].asString
            DialogView.createList(context, mutableListOf("分享到微信", "分享到微信朋友圈")).setTitles("邀请好友").setOnItemListener(this).show()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener is registered before loadUrl so that callbacks from the page reach
        // onAction.
        setOnWebViewListener(this)
        loadUrl("https://web.app.example/InviteIntroduce.html?uid=${FCAccount.instance.uid}")
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        super.onItemClick(parent, view, position, id)
        // Position 0 is the first dialog entry (chat) and 1 the timeline entry. Both share the
        // values from the most recent inviteShare.
        if (position == 0) {
            WXApiManager.shareUrlToWx(mTitle, desc, url)
        } else if (position == 1) {
            WXApiManager.shareUrlToTimeline(mTitle, desc, url)
        }
    }
}
