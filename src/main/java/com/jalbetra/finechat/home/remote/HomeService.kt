/*
 * Declares Retrofit endpoints for the home screen: followed topics, the recommended timeline,
 * location upload, user recommendations and music recommendations. Each returns an RxJava
 * Observable of the full Response with a BaseResp body.
 */
package com.jalbetra.finechat.home.remote

import com.jalbetra.finechat.base.network.response.BaseResp
import com.jalbetra.finechat.home.remote.resp.FollowResp
import com.jalbetra.finechat.home.remote.resp.RecommendResp
import com.jalbetra.finechat.home.remote.resp.WorldRespV2
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface HomeService {
    /**
     * A null uid makes Retrofit throw when it builds the request, because path values must not be
     * null; start and size page the topics.
     */
    @GET("/v1/user/{uid}/topics")
    fun follow(
        @Path("uid") uid: String?,
        @Query("start")
        start: Int? = 0,
        @Query("size")
        size: Int = 10
    ): Observable<Response<BaseResp<FollowResp>>>

    /**
     * Retrofit leaves null query arguments off, so an explicit null drops that parameter.
     */
    @GET("/v1/1.1.0/timeline/recommend")
    fun recommend(
        @Query("beforeBid")
        beforeBid: Long? = 0,
        @Query("newSession")
        newSession: Boolean? = false,
        @Query("mediaType")
        mediaType: Int? = 0,
        @Query("size")
        size: Int? = 10
    ): Observable<Response<BaseResp<RecommendResp>>>

    /**
     * coordinate goes in a form-encoded body, not in the query.
     */
    @FormUrlEncoded
    @POST("/v1/user/location")
    fun userLocation(
        @Field("coordinate")
        coordinate: String
    ): Observable<Response<BaseResp<Any>>>

     /**
      * prev, city and coordinate have no defaults, so every caller must pass them, even if only
      * null.
      */
     @GET("/v1/1.1.0/user/recommend")
    fun world(
        @Query("prev")
        prev: String?,
        @Query("size")
        size: Int? = 10,
        @Query("city")
        city: String?,
        @Query("coordinate")
        coordinate: String?
    ): Observable<Response<BaseResp<WorldRespV2>>>


    @GET("/v1/music/recommend")
    fun musicRecommend(
        @Query("size")
        size: Int? = 10
    ): Observable<Response<BaseResp<RecommendResp>>>
}
