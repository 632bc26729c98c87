/*
 * Declares Retrofit GET endpoints that fetch a match, confirm a match by user id and confirm a
 * love bell.
 */
package com.jalbetra.finechat.home.remote

import com.jalbetra.finechat.base.network.response.BaseResp
import com.jalbetra.finechat.home.remote.resp.MatchResp
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface MatchService {
    @GET("/business/match/matchUser")
    fun matchUser(): Observable<Response<BaseResp<MatchResp>>>

    @GET("/business/match/confirmMatch")
    fun confirmMatch(
        @Query("matchUid")
        matchUid: String
    ): Observable<Response<BaseResp<Any>>>

    @GET("/v1/user/lovebell/confirm")
    fun confirmLoveBell(): Observable<Response<BaseResp<Any>>>
}
