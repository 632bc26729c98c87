/*
 * Holds the server's ad configuration. requestConfig fetches it over the network and saves it as
 * JSON in shared preferences, while adConfig is parsed from that saved JSON once, when the object
 * is first initialized. The getters then pick the splash entry or a data-flow page by its page
 * key, so a config fetched during this run is only read on a later initialization.
 */
package com.jalbetra.finechat.ad

import com.blankj.utilcode.util.SPUtils
import com.dorritra.framework.utils.JsonUtil
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.base.util.advertising.remote.AdvertisingService
import com.jalbetra.finechat.base.util.advertising.remote.DataFlowPage
import com.jalbetra.finechat.base.util.advertising.remote.Splash
import com.jalbetra.finechat.base.util.advertising.remote.resp.SplashResp
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**广告配置管理*/
object ADConfigManager {
    val advertisingService: AdvertisingService by lazy {
        RetrofitService.createService(AdvertisingService::class.java)
    }

    const val SP_AD_CONFIG = "SP_AD_CONFIG"

    /**
     * When fromJson yields null, each getter below returns null.
     */
    private var adConfig: SplashResp? = JsonUtil.fromJson(SPUtils.getInstance().getString(SP_AD_CONFIG), SplashResp::class.java)

    /**请求广告配置并缓存*/
    fun requestConfig() {
        advertisingService.requestAdvertising()
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<SplashResp>() {
                override fun onNext(t: SplashResp) {
                    // This only persists the response. adConfig above is not reassigned here, so
                    // the getters keep returning the previously loaded values.
                    SPUtils.getInstance().put(SP_AD_CONFIG, JsonUtil.toJson(t))
                }
                override fun onError(t: Throwable) {
                    super.onError(t)
                }
            })
    }

    /**获取开屏广告*/
    fun getSplash(): Splash? {
        return adConfig?.splash
    }

    /**获取推荐页-广告*/
    // Takes the first entry whose page matches. Null when config, dataFlow or pages is missing.
    val recommendAd: DataFlowPage?
        get() = adConfig?.dataFlow?.pages?.firstOrNull { it.page == "recommend" }

    /**获取博客详情页-广告*/
    fun getBlogDetailAd(): DataFlowPage? {
        return adConfig?.dataFlow?.pages?.firstOrNull { it.page == "blog_detail" }
    }

    /**获取用户列表-未读广告*/
    fun getUnreadAd(): DataFlowPage? {
        // Unlike the other page getters, this returns the result of copy() rather than the cached
        // entry itself.
        return adConfig?.dataFlow?.pages?.firstOrNull { it.page == "user_unread" }?.copy()
    }

    /**获取私聊-广告*/
    val chatAd: DataFlowPage?
        get() = adConfig?.dataFlow?.pages?.firstOrNull { it.page == "chat_video" }
}
