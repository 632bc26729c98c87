/*
 * Loads and shows one splash ad from one of two ad SDKs, chosen by the source field of the cached
 * splash config, and reports the outcome through ADCallback. The caller constructs ADManager with
 * the activity and views, then calls loadAd. autoAd routes "gdt" to fetchSplashAD and "BUAD" to
 * loadSplashAd, and any other source or a missing config ends in onNoAd. The clicked flag is
 * shared by both paths and the lifecycle hook: after a click, finishing is left to the activity's
 * next resume instead of the SDK's dismiss or time-over callbacks.
 */
package com.jalbetra.finechat.ad

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.MainThread
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.blankj.utilcode.util.ScreenUtils
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTSplashAd
import com.dorritra.framework.utils.LogUtils
import com.jalbetra.finechat.base.util.LogUploadHelper
import com.jalbetra.finechat.base.util.advertising.TTAdManagerHolder
import com.jalbetra.finechat.base.util.advertising.remote.Splash
import com.qq.e.ads.splash.SplashAD
import com.qq.e.ads.splash.SplashADListener
import com.qq.e.comm.util.AdError

class ADManager constructor(
    val activity: AppCompatActivity,
    val splashContainer: ViewGroup,
    val skipView: TextView,
    val adCallback: ADCallback
) : LifecycleObserver {

    companion object {
        private const val AD_TIME_OUT = 3000L
        private const val BUAD = "BUAD"
        private const val GDT = "gdt"
        private const val SKIP_TEXT = "点击跳过 %d"
    }

    /**
     * Registering here lets onResume below run on each resume of the activity for as long as this
     * manager stays observed.
     */
    init {
        activity.lifecycle.addObserver(this)
    }

    /**穿山甲客户端*/
    private var mTTAdNative: TTAdNative? = null

    private var splashAD: SplashAD? = null

    /**
     * This is set by either SDK's click callback. Once it is true, onResume reports onAdFinish and
     * the dismiss and time-over callbacks stay silent, so finishing happens when the user returns
     * to the activity.
     */
    var clicked = false

    private var mSplash: Splash? = null

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume(source: LifecycleOwner) {
        if (clicked) {
            adCallback.onAdFinish()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onPause(source: LifecycleOwner) {
    }

    fun loadAd() {
        //初始化开屏广告
        mSplash = ADConfigManager.getSplash()

        // The TTAdNative client is only created when a splash config exists, which loadSplashAd
        // relies on when it dereferences mTTAdNative.
        if (mSplash != null) {
            //初始化穿山甲广告客户端
            mTTAdNative = TTAdManagerHolder.get().createAdNative(activity.application)
        }

        autoAd(mSplash)
    }

    private fun autoAd(splash: Splash?) {
        if (splash != null) {
            if (splash.source == GDT) {
                // this.mSplash is the same object that loadAd passed in as splash, so the non-null
                // assertion holds here.
                fetchSplashAD(this.mSplash!!)
            } else if (splash.source == BUAD) {
                loadSplashAd(this.mSplash!!)
            } else {
                adCallback.onNoAd()
            }
        } else {
            //没有开屏广告配置
            adCallback.onNoAd()
        }
    }

    private fun loadSplashAd(splash: Splash) {
        //创建开屏广告请求参数AdSlot
        val adSlot = AdSlot.Builder().setCodeId(splash.adId)
            .setSupportDeepLink(true)
            .setImageAcceptedSize(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight())
            .build()

        // Both failure callbacks map to onAdError. The last argument gives the SDK a 3000 ms load
        // timeout.
        mTTAdNative!!.loadSplashAd(adSlot, object : TTAdNative.SplashAdListener {
            @MainThread
            override fun onError(code: Int, message: String) {
                LogUtils.i("开屏广告加载错误:$message")
                adCallback.onAdError()
            }

            @MainThread
            override fun onTimeout() {
                adCallback.onAdError()
            }

            @MainThread
            override fun onSplashAdLoad(ad: TTSplashAd?) {
                LogUtils.i("开屏广告请求成功")
                // With a null ad, the load is reported as an error.
                if (ad == null) {
                    adCallback.onAdError()
                    return
                }

                //获取SplashView
                adCallback.onAdShow(splash.brand == 1)
                // onAdShow has already been called before the ad view is added. showBrand is true
                // only when the config's brand equals 1.
                splashContainer.addView(ad.splashView)
                //设置SplashView的交互监听器
                ad.setSplashInteractionListener(object : TTSplashAd.AdInteractionListener {
                    override fun onAdClicked(view: View, type: Int) {
                        LogUtils.i("onAdClicked")
                        clicked = true
                        //更新广告统计
                        LogUploadHelper.instance.report("ad_click", "", 0, "", "splash")
                    }

                    override fun onAdShow(view: View, type: Int) {
                        LogUtils.i("onAdShow")
                        LogUploadHelper.instance.report("ad_show", "", 0, "", "splash")
                    }

                    override fun onAdSkip() {
                        LogUtils.i("onAdSkip")
                        adCallback.onAdFinish()
                    }

                    override fun onAdTimeOver() {
                        LogUtils.i("onAdTimeOver")
                        // When the ad was clicked, onAdFinish is left to the next onResume
                        // instead.
                        if (!clicked) {
                            adCallback.onAdFinish()
                        }
                    }
                })
            }
        }, AD_TIME_OUT.toInt())
    }

    private fun fetchSplashAD(splash: Splash) {
        // skipView is passed to the SDK as its skip button. onADTick keeps its countdown text
        // current and onADPresent makes it visible.
        splashAD = SplashAD(activity, skipView, splash.appId, splash.adId, object :
            SplashADListener {
            override fun onADExposure() {
                LogUtils.i("广点通:SplashADExposure")
            }

            override fun onADDismissed() {
                LogUtils.i("广点通:SplashADDismissed")
                if (!clicked) {
                    adCallback.onAdFinish()
                }
            }

            override fun onADPresent() {
                skipView.visibility = View.VISIBLE
                if (mSplash != null) {
                    adCallback.onAdShow(mSplash!!.brand == 1)
                }
                LogUtils.i("广点通:SplashADPresent")
                LogUploadHelper.instance.report("ad_show", "", 0, "", "splash")
            }

            override fun onNoAD(p0: AdError?) {
                LogUtils.i(
                    "广点通:" + String.format(
                        "LoadSplashADFail, eCode=%d, errorMsg=%s",
                        p0?.errorCode,
                        p0?.errorMsg
                    )
                )
                // A failed load on this path is reported as onNoAd, whereas the TTAdNative path
                // reports failures as onAdError.
                adCallback.onNoAd()
            }

            override fun onADClicked() {
                LogUtils.i("广点通:SplashADClicked clickUrl: " + if (splashAD?.ext != null) splashAD!!.ext["clickUrl"] else "")
                clicked = true
                //更新广告统计
                LogUploadHelper.instance.report("ad_click", "", 0, "", "splash")
            }

            override fun onADTick(millisUntilFinished: Long) {
                LogUtils.i("广点通:SplashADPresent")
                // This rounds to whole seconds: 2400 ms gives 2.4, which rounds to 2, so the text
                // reads 点击跳过 2. 1600 ms also rounds up to 2.
                skipView.text = String.format(SKIP_TEXT, Math.round(millisUntilFinished / 1000f))
            }

        }, AD_TIME_OUT.toInt())
        // This loads the ad and renders it into splashContainer in a single call.
        splashAD?.fetchAndShowIn(splashContainer)
    }
}
