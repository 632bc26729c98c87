/*
 * Declares the Retrofit endpoints that MainData calls, each returning an Observable of a Response
 * wrapping a BaseResp. userRecord puts its four values in the query string of a PUT. userLocation
 * sends its coordinate as a form field, which is why it needs FormUrlEncoded. The paths start with
 * a slash, so Retrofit resolves them from the root of the base URL's host.
 */
package com.jalbetra.finechat.main.vm

import com.jalbetra.finechat.base.network.response.BaseResp
import com.jalbetra.finechat.main.remote.request.DirtyListResp

import io.reactivex.Observable

import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

interface MainService {

    /**
     * 用户在线时长，几分钟发送一次
     */
    @POST("/v1/user/online")
    fun userOnline(): Observable<Response<BaseResp<Any>>>

    /**
     * 用户设备记录
     */
    @PUT("/v1/user/record")
    fun userRecord(
            @Query("deviceModel") deviceModel: String,
            @Query("brand") brand: String,
            @Query("channel") channel: String,
            @Query("osVersion") osVersion: String
    ): Observable<Response<BaseResp<Any>>>


    /**
     * 获取脏词
     */
    @GET("/v1/chat/dirty")
    fun getDirtyWords(): Observable<Response<BaseResp<DirtyListResp>>>

    /**
     * 上传用户经纬度
     */
    @FormUrlEncoded
    @POST("/v1/user/location")
    fun userLocation(
        @Field("coordinate") coordinate: String
    ): Observable<Response<BaseResp<Any>>>
}
