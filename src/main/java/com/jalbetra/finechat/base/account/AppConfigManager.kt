/*
 * Keeps the app's remote feature switches in memory and mirrors them to local storage as JSON. On
 * first use of the object, the last stored response is loaded, so the flag checks work before any
 * network call finishes. Calling init() fetches a fresh response, applies it and saves it. Each
 * flag check returns false until some config is present.
 */
package com.jalbetra.finechat.base.account

import android.text.TextUtils
import com.dorritra.framework.utils.JsonUtil
import com.dorritra.framework.utils.SPUtils
import com.jalbetra.finechat.base.account.remote.AppConfigService
import com.jalbetra.finechat.base.account.remote.resp.AppConfigResp
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * 应用相关配置管理, 比如判断哪些功能是否需要屏蔽
 *
 */
object AppConfigManager {

    private const val KEY_APP_CONFIG = "APP_CONFIG"

    /**
     * Stays null until a stored or fetched response exists. While it is null, every flag check
     * returns false.
     */
    private var appConfigResp: AppConfigResp? = null

    /**
     * Runs once, when the object is first accessed. An empty stored string leaves appConfigResp
     * null.
     */
    init {
        val string = SPUtils.getInstance().getString(KEY_APP_CONFIG)
        if (!TextUtils.isEmpty(string)) {
            appConfigResp = JsonUtil.fromJson(string, AppConfigResp::class.java)
        }
    }

    fun init() {
        RetrofitService
                .createService(AppConfigService::class.java)
                .appConfig()
                .compose(CommonTransformer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<AppConfigResp>(null) {
                    // Runs on the main thread because of observeOn. The new response replaces the
                    // in-memory config, and its JSON overwrites the stored copy.
                    override fun onNext(t: AppConfigResp) {
                        super.onNext(t)
                        updateAppConfig(t)
                    }

                    // A failed fetch leaves the previously loaded config in place.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                    }
                })
    }

    private fun updateAppConfig(appConfigResp: AppConfigResp) {
        this.appConfigResp = appConfigResp
        SPUtils.getInstance().put(KEY_APP_CONFIG, JsonUtil.toJson(appConfigResp))
    }

    fun isRtcEnable(): Boolean {
        val config = appConfigResp?.config ?: return false
        // Only a value equal to Boolean true turns the feature on. A missing key, a null, or a
        // value such as the string "true" gives false.
        return config["rtcCall"] == true
    }

    fun isGlobalEnable(): Boolean {
        val config = appConfigResp?.config ?: return false
        return config["globe"] == true
    }

    fun isCreatorAdBtnEnable(): Boolean {
        val config = appConfigResp?.config ?: return false
        return config["creatorADBtn"] == true
    }
}
