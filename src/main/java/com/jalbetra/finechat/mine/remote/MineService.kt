/*
 * Declares the Retrofit endpoints for the user's own profile area: goods checking, owned topics,
 * the update check, logout, visitor counts and lists, custom tags and phone binding. Each call
 * returns an RxJava Observable of the full Retrofit Response around a BaseResp envelope, so
 * callers see the HTTP status as well as the body. The request is sent only when the Observable is
 * subscribed.
 */
package com.jalbetra.finechat.mine.remote

import com.jalbetra.finechat.base.network.response.BaseResp
import com.jalbetra.finechat.mine.model.Mine
import com.jalbetra.finechat.mine.model.VisitorsToday
import com.jalbetra.finechat.mine.remote.resp.CustomTagResp
import com.jalbetra.finechat.mine.remote.resp.GoodsResp
import com.jalbetra.finechat.mine.remote.resp.HaveSeenResp
import com.jalbetra.finechat.mine.remote.resp.UpdateResp

import io.reactivex.Observable

import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface MineService {

    /**智能检测*/
    @POST("/v1/goods/decode")
    fun checkGoods(@Query("uid") uid: String, @Query("content") content: String?): Observable<Response<BaseResp<GoodsResp>>>

    /**将我的频道和自己的id去请求频道数据*/
    @GET("/v1/user/{uid}/own/topics")
    fun channelCheck(@Path("uid") uid: String?,
                     @Query("start") start: Int = 0, @Query("size") size: Int = 20): Observable<Response<BaseResp<Mine>>>

    /**版本更新*/
    @GET("/v1/app/update")
    fun update(@Query("appVersion") appVersion: String, @Query("platform") platform: String? = "Android"): Observable<Response<BaseResp<UpdateResp>>>

    /**
     * Sends no fields or body, and the BaseResp payload is left untyped.
     */
    @POST("/business/user/logout")
    fun cancellation(): Observable<Response<BaseResp<Any>>>

    /**
     * With no leading slash, this path and the two below resolve relative to the base URL path,
     * while the /v1 paths start at the host root.
     */
    @GET("business/visit/getVisitorCount")
    fun visitorsToday(): Observable<Response<BaseResp<VisitorsToday>>>

    /**
     * prev and size page the records, and HaveSeenResp returns its own prev and a more flag.
     */
    @GET("business/visit/getVisitHomePageRecord")
    fun whoSawMe(@Query("prev")prev:Long, @Query("size")size:Int): Observable<Response<BaseResp<HaveSeenResp>>>

    @GET("business/visit/getSeen")
    fun whoHaveSeen(@Query("prev")prev:Long, @Query("size")size:Int): Observable<Response<BaseResp<HaveSeenResp>>>

    //获取是自定义标签的数据
    @GET("/v1/user/tag")
    fun requestCustomTag(@Query("uid") uid:String): Observable<Response<BaseResp<CustomTagResp>>>

    //设置自定义标签数据
    @POST("/v1/user/tag")
    fun setCustomTag(@Query("uid") uid:String,@Query("tag") tag:String,@Query("bg") bg:String): Observable<Response<BaseResp<CustomTagResp>>>

    /**绑定手机号*/
    @FormUrlEncoded
    @POST("/v1/phone/binding")
    fun phoneBinding(@Field("phone")phone: String, @Field("code")vode: String): Observable<Response<BaseResp<Any>>>

    /*获取验证码*/
    @GET("/v1/phone/code")
    fun phoneCode(@Query("phone")phone: String, @Query("action")action: String): Observable<Response<BaseResp<Any>>>

}
