/*
 * Ad page settings with nullable fields, whose getters supply defaults: 0 for start and count, 5
 * for interval.
 */
package com.jalbetra.finechat.base.util.advertising.remote

import androidx.annotation.Keep

@Keep
data class DataFlowPage(
    val count : Int?,
    val start : Int?,
    val interval : Int?,
    val appId : String?,
    val adId : String?,
    val page : String?
){
    /**
     * Declared in the class body, so it is left out of equals, hashCode, copy and toString.
     */
    var uid = ""
    fun getStart() = start?:0
    fun getInterval() = interval?:5
    fun getCount() = count?:0
}
