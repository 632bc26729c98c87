/*
 * Initialises the ad SDK once and hands out its global manager. init builds a fixed configuration
 * from the given appId and calls TTAdSdk.init only on the first call, and get throws a
 * RuntimeException until that has happened, so init must run before any get.
 */
package com.jalbetra.finechat.base.util.advertising

import android.content.Context

import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdConstant
import com.bytedance.sdk.openadsdk.TTAdManager
import com.bytedance.sdk.openadsdk.TTAdSdk

object TTAdManagerHolder {

    /**
     * This is set only after TTAdSdk.init returns and is never reset, so later init calls with a
     * different appId are ignored.
     */
    private var sInit: Boolean = false

    fun get(): TTAdManager {
        if (!sInit) {
            throw RuntimeException("TTAdSdk is not init, please check.")
        }
        return TTAdSdk.getAdManager()
    }

    fun init(context: Context, appId: String) {
        doInit(context, appId)
    }

    private fun doInit(context: Context, appId: String) {
        if (!sInit) {
            TTAdSdk.init(context, buildConfig(context, appId))
            sInit = true
        }
    }

    private fun buildConfig(context: Context, appId: String): TTAdConfig {
        return TTAdConfig.Builder()
            .appId(appId)
            .useTextureView(true)
            .appName("come_Android")
            .titleBarTheme(TTAdConstant.TITLE_BAR_THEME_DARK)
            .allowShowNotify(true)
            .allowShowPageWhenScreenLock(true)
            .debug(true)
            .directDownloadNetworkType(
                TTAdConstant.NETWORK_STATE_WIFI,
                TTAdConstant.NETWORK_STATE_3G
            )
            .supportMultiProcess(false)
            .build()
    }

}
