package com.jalbetra.finechat.base.taobao

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.alibaba.baichuan.android.trade.AlibcTradeSDK

/** Opens Taobao goods pages (by their share URL) and releases the Baichuan trade SDK. */
object TaoBaoHelper {

    fun goGoodsDetail(activity: Activity, url: String?) {
        if (url.isNullOrEmpty()) return
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    fun AlibcTradeSDKDestroy() {
        AlibcTradeSDK.destroy()
    }
}
