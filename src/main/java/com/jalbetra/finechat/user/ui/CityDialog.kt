package com.jalbetra.finechat.user.ui

import android.app.Activity
import com.dorritra.framework.utils.JsonUtil

/**
 * Looks city codes up in the bundled region list (assets/citys_result.json).
 */
class CityDialog(activity: Activity) {

    private val regions by lazy { JsonUtil.getFileToCitys(activity, "citys_result.json") }

    /**
     * "province city", or the city alone when both names are the same; "" for an unknown code.
     */
    fun getCity(cityCode: String?): String {
        for (region in regions) {
            val city = region.cities.firstOrNull { it.citycode == cityCode } ?: continue
            return if (region.name == city.name) city.name else "${region.name} ${city.name}"
        }
        return ""
    }
}
