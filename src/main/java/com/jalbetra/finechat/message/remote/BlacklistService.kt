/*
 * Declares Retrofit endpoints for the user blacklist and the blog blacklist. Each returns an
 * RxJava Observable of the Retrofit Response, so HTTP error codes reach the subscriber as a
 * Response rather than as onError.
 */
package com.jalbetra.finechat.message.remote

import com.jalbetra.finechat.base.network.response.BaseResp
import com.jalbetra.finechat.message.remote.resp.BlacklistResp
import com.jalbetra.finechat.message.remote.resp.BlogBlackListResp
import com.jalbetra.finechat.message.remote.resp.PostBlogBlackListResp
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * getBlogBlacklist sends prev=0 by default and drops it from the query when it is null.
 * removeBlogBlack posts action=-2 unless a caller passes another value.
 */
interface BlacklistService {

    //获取黑名单
    @GET("/v1/user/blacklist")
    fun getBlacklist(): Observable<Response<BaseResp<BlacklistResp>>>

    // 拉黑帖子
    @FormUrlEncoded
    @POST("/v1/user/blog/blacklist")
    fun removeBlogBlack(
        @Field("blackUid")
        blackUid: String?, @Field("action")
        action: Int = -2
    ):
            Observable<Response<BaseResp<PostBlogBlackListResp>>>

    // 获取被拉黑的帖子
    @GET("/v1/user/blog/blacklist")
    fun getBlogBlacklist(
        @Query("prev")
        prev: Int? = 0,
        @Query(
            "type"
        )
        type: String
    ): Observable<Response<BaseResp<BlogBlackListResp>>>

    /**
     * Posts friendUid as a form field to the same path that getBlacklist reads.
     */
    @FormUrlEncoded
    @POST("/v1/user/blacklist")
    fun blackOne(
        @Field(
            "friendUid"
        )
        friendUid: String
    ): Observable<Response<BaseResp<Any>>>

    /**
     * friendUid goes into the URL path, and Kotlin callers that omit permanent send 0.
     */
    @DELETE("/v1/user/blacklist/{friendUid}")
    fun removeBlack(
        @Path("friendUid") friendUid: String,
        @Query("permanent") permanent: Int = 0
    ): Observable<Response<BaseResp<Any>>>

}
