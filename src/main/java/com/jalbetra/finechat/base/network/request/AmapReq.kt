/*
 * Holds one Amap point of interest as a flat record: coordinates, category, province, city and
 * district codes and names, and an address. The companion builds a record by copying fields from
 * an Amap PoiItem, and toJSONString turns a record into JSON text through JsonUtil.
 */
package com.jalbetra.finechat.base.network.request

import androidx.annotation.Keep

import com.amap.api.services.core.PoiItem
import com.dorritra.framework.utils.JsonUtil

/**
 * 高德地图POI信息模型
 * 用于存储地址的详细信息，包括坐标、名称、类型等
 */
@Keep
data class AmapReq(
    // POI唯一标识ID
    val uid: String,
    // POI名称
    val name: String,
    // 纬度坐标
    val latitude: Double,
    // 经度坐标
    val longitude: Double,
    // POI类型编码
    val typecode: String = "",
    // POI类型描述
    val type: String = "",
    // 省级行政区划代码
    val pcode: String = "",
    // 省级行政区划名称
    val pname: String = "",
    // 城市代码
    val citycode: String = "",
    // 城市名称
    val cityname: String = "",
    // 区县级行政区划代码
    val adcode: String = "",
    // 区县级行政区划名称
    val adname: String = "",
    // 详细地址信息
    val address: String = ""
) {
    /**
     * Serializes this instance with JsonUtil's non-strict conversion and returns its string form.
     */
    fun toJSONString(): String {
        return JsonUtil.toJsonNoStrict(this).toString()
    }

    companion object {
        /**
         * 从高德地图PoiItem对象创建AmapReq实例
         */
        fun createFromPOI(poiItem: PoiItem): AmapReq {
            // Field names differ between the two types: typeDes becomes type and snippet becomes
            // address. Both coordinates are read from latLonPoint, so a null latLonPoint throws
            // here.
            return AmapReq(
                uid = poiItem.poiId,
                name = poiItem.title,
                latitude = poiItem.latLonPoint.latitude,
                longitude = poiItem.latLonPoint.longitude,
                typecode = poiItem.typeCode,
                type = poiItem.typeDes,
                pcode = poiItem.provinceCode,
                pname = poiItem.provinceName,
                citycode = poiItem.cityCode,
                cityname = poiItem.cityName,
                adcode = poiItem.adCode,
                adname = poiItem.adName,
                address = poiItem.snippet
            )
        }
    }
}
