/*
 * Declares a form POST and a GET on one path, both keyed by friendUid. The POST sends friendUid as
 * a form field and the GET sends it as a query parameter.
 */
package com.jalbetra.finechat.message.remote

import com.jalbetra.finechat.base.network.response.BaseResp
import com.jalbetra.finechat.message.remote.resp.FriendsUnreadBlogResp
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface FriendsUnreadService {
    @FormUrlEncoded
    @POST("/v1/user/friends/unread")
    fun readFriendsUnreadBlogs(@Field("friendUid") friendUid: String): Observable<Response<BaseResp<Any>>>

    /**
     * Returns a typed FriendsUnreadBlogResp, whereas the POST yields an untyped BaseResp body.
     */
    @GET("/v1/user/friends/unread")
    fun getFriendsUnreadBlogs(
        // 好友的 ID
        @Query("friendUid")friendUid: String
    ): Observable<Response<BaseResp<FriendsUnreadBlogResp>>>

}
