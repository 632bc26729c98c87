/*
 * Loads and shows a full-screen video ad from the ad SDK inside a chat screen. showAd sets the
 * message text and, when ADConfigManager has a chat ad config, requests an ad. Once the ad loads,
 * it is stored in videoAd, and the watch button plays it. setChatVM must be called before the ad
 * is shown, because onAdShow calls chatVM.watchAd. Show and click events are also logged with the
 * config's page. Closing the ad posts a delayed event asking for the keyboard.
 */
package com.jalbetra.finechat.message.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdConstant
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseFragment
import com.jalbetra.finechat.App
import com.jalbetra.finechat.R
import com.jalbetra.finechat.ad.ADConfigManager
import com.jalbetra.finechat.base.util.LogUploadHelper
import com.jalbetra.finechat.base.util.advertising.TTAdManagerHolder
import com.jalbetra.finechat.message.vm.ChatVM
import kotlinx.android.synthetic.main.fragment_chat_ad.view.*

class ChatAdFragment : BaseFragment() {

    private var mTTAdNative: TTAdNative? = null
    var videoAd: TTFullScreenVideoAd? = null

    private lateinit var chatVM: ChatVM

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // One ad loader is created per fragment instance, using the application context.
        mTTAdNative = TTAdManagerHolder.get().createAdNative(App.instance())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_chat_ad, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Until an ad has loaded, videoAd is null and a tap does nothing.
        requireView().chat_watch_ad.setOnClickListener {
            videoAd?.showFullScreenVideoAd(activity)
        }
    }

    fun setChatVM(chatVM: ChatVM) {
        this.chatVM = chatVM
    }

    // Uses requireView, so it may only be called after the view exists.
    fun showAd(adMsg: String?) {
        requireView().chat_ad_text.text = adMsg

        val adInfo = ADConfigManager.chatAd

        // Without an ad config only the text changes, and videoAd keeps whatever it held before.
        adInfo?.let { it ->
            val adSlot = AdSlot.Builder()
                .setCodeId(it.adId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)
                .setOrientation(TTAdConstant.VERTICAL)
                .build()
            mTTAdNative?.loadFullScreenVideoAd(adSlot, object : TTAdNative.FullScreenVideoAdListener {
                // Load errors are ignored, so the button keeps showing the previous ad, or
                // nothing.
                override fun onError(code: Int, message: String) {}
                override fun onFullScreenVideoCached() {}
                override fun onFullScreenVideoAdLoad(ad: TTFullScreenVideoAd) {
                    // Each successful load replaces the stored ad.
                    videoAd = ad
                    ad.setFullScreenVideoAdInteractionListener(object : TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
                        override fun onAdShow() {
                            chatVM.watchAd()
                            // The page comes from the ad config; it is an empty string when the
                            // config has none.
                            LogUploadHelper.instance.report("ad_show", "", 0, page = it.page ?: "")
                        }

                        override fun onAdVideoBarClick() {
                            LogUploadHelper.instance.report("ad_click", "", 0, page = it.page ?: "")
                        }

                        override fun onAdClose() {
                            // The event is delivered 500 ms after closing, using its own key as
                            // the payload.
                            LiveEventBus.get<Any>("EVENT_CHAT_SHOW_KEY_BOARD")
                                    .postDelay("EVENT_CHAT_SHOW_KEY_BOARD", 500L)
                        }

                        override fun onVideoComplete() {}
                        override fun onSkippedVideo() {}
                    })
                }
            })
        }
    }
}
