/*
 * Callback pair reporting a city location result, or an Error on failure.
 */
package com.jalbetra.finechat.base.location

import com.amap.api.location.AMapLocation

interface OnGetLocation {


    /**
     * 获取定位错误回调
     *
     */
    fun onError(error: Error)

    /**
     * 获取定位回调
     *
     */
    fun onGetCityLocation(location: AMapLocation)
}
