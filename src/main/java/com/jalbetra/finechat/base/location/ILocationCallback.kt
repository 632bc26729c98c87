/*
 * Receives one location fix on success, or an Error value on failure.
 */
package com.jalbetra.finechat.base.location

import com.amap.api.location.AMapLocation

interface ILocationCallback {
    /**
     * 定位成功回调
     */
    fun onGetLocation(location: AMapLocation)

    /**
     * 定位失败回调
     */
    fun onError(error: Error)
}
