/*
 * Callback pair delivering a POI search result, or an Error on failure.
 */
package com.jalbetra.finechat.base.location

import com.amap.api.services.poisearch.PoiResult

interface OnPoiSearchCallback {
    /**
     * 获取POI检索回调
     */
    fun onPoiResult(poiResult: PoiResult)

    /**
     * POI检索错误回调
     */
    fun onError(error: Error)
}
