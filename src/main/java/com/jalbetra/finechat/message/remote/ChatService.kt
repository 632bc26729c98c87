/*
 * Declares Retrofit endpoints that look up or act on a single user or blog by id, each returning
 * an RxJava Observable of the Retrofit Response.
 */
package com.jalbetra.finechat.message.remote

import com.jalbetra.finechat.base.network.response.BaseResp
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.message.remote.resp.UserReverseResp
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface ChatService {

    @GET("/v1/user/{uid}/reverse")
    fun getUserReverse(
        @Path("uid") uid: String
    ): Observable<Response<BaseResp<UserReverseResp>>>

    /**
     * Has the same response type as getUserReverse but reads the /ad sub-path.
     */
    @GET("/v1/user/{uid}/reverse/ad")
    fun getUserReverseAd(
        @Path("uid") uid: String
    ): Observable<Response<BaseResp<UserReverseResp>>>

    @FormUrlEncoded
    @POST("/v1/chat/keywords")
    fun revokeDirty(
        @Field("keywords") keywords: String
    ): Observable<Response<BaseResp<Any>>>

    /**
     * reason is nullable, and Retrofit leaves a null form field out of the body, so only the path
     * uid identifies the request then.
     */
    @FormUrlEncoded
    @POST("/v1/user/{uid}/report")
    fun report(
        @Path("uid") uid: String,
        @Field("reason") reason: String?
    ): Observable<Response<BaseResp<Any>>>

    /**
     * blogId is a Long placed directly into the path segment.
     */
    @GET("/v1/1.1.0/timeline/public/{blogId}")
    fun getBlogDetail(
        @Path("blogId") blogId: Long
    ): Observable<Response<BaseResp<Blog>>>
}
