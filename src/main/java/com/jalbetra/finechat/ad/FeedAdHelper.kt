/*
 * Requests feed ads from the ad SDK for one DataFlowPage and keeps every delivered ad in adList.
 * loadAds builds an AdSlot from the page's adId and count. It blocks overlapping requests through
 * isLoadAd. On success it appends the batch and hands the whole accumulated list to the registered
 * FeedAdCallback, so setFeedAdCallback should be called before loadAds for the first batch to be
 * reported.
 */
package com.jalbetra.finechat.ad

import android.app.Activity
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTFeedAd
import com.dorritra.framework.utils.LogUtils
import com.dorritra.framework.utils.ScreenUtil
import com.dorritra.framework.utils.Utils
import com.jalbetra.finechat.App
import com.jalbetra.finechat.base.util.advertising.TTAdManagerHolder
import com.jalbetra.finechat.base.util.advertising.remote.DataFlowPage

class FeedAdHelper(adPage: DataFlowPage) {

    val adPage: DataFlowPage

    private val mTTAdNative: TTAdNative?
    private var feedAdCallback: FeedAdCallback? = null
    private var adList: MutableList<TTFeedAd> = mutableListOf()
    /**
     * Set just before a request and cleared in both listener callbacks, so a loadAds call made
     * while a request is in flight does nothing.
     */
    private var isLoadAd = false

    init {
        this.adPage = adPage
        mTTAdNative = TTAdManagerHolder.get().createAdNative(App.instance())
    }

    interface FeedAdCallback {
        fun onFeedAdLoad(adList: MutableList<TTFeedAd>)
    }

    fun setFeedAdCallback(feedAdCallback: FeedAdCallback) {
        this.feedAdCallback = feedAdCallback
    }

    fun loadAds() {
        // Without an ad unit id nothing is requested and the callback is never invoked.
        if (adPage.adId == null) return

        // adList is only appended to, so once it holds getCount() ads no further request is made.
        if (adList.size >= adPage.getCount()) return

        if (isLoadAd) return

        val topActivityOrApp = Utils.getTopActivityOrApp()
        val width = if (topActivityOrApp is Activity) {
            640
        } else {
            ScreenUtil.getScreenWidth(topActivityOrApp)
        }
        // The requested image size is always 2:1; with an Activity on top the width is 640, giving
        // 640 by 320.
        val height = width / 2

        val adSlot = AdSlot.Builder().setCodeId(adPage.adId) //广告位id
            .setSupportDeepLink(true)
            .setImageAcceptedSize(width, height)
            .setAdCount(adPage.getCount())
            .build()

        isLoadAd = true
        mTTAdNative?.loadFeedAd(adSlot, object : TTAdNative.FeedAdListener {
            override fun onError(code: Int, message: String?) {
                isLoadAd = false
                LogUtils.e("loadFeedAd onError, code:" + code + ", msg:" + message)
            }

            override fun onFeedAdLoad(ads: MutableList<TTFeedAd>?) {
                isLoadAd = false
                if (ads != null) {

                    // A null result only clears the flag: nothing is added and the callback is not
                    // notified.
                    this@FeedAdHelper.adList.addAll(ads)

                    // The callback gets the accumulated list, not just this batch; two batches of
                    // 3 ads deliver 6 ads on the second call.
                    feedAdCallback?.onFeedAdLoad(adList)
                }
            }
        })
    }
}
