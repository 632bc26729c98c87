/*
 * Declares one Retrofit GET endpoint that returns an RxJava Observable wrapping the full HTTP
 * Response.
 */
package com.jalbetra.finechat.home.remote

import com.jalbetra.finechat.base.network.response.BaseResp
import com.jalbetra.finechat.home.remote.resp.UserBallResp
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface BallService {
    /**
     * size defaults to 10, and passing null leaves the size query off.
     */
    @GET("/v1/user/ball")
    fun getUserBall(
        @Query("size")
        size: Int? = 10
    ): Observable<Response<BaseResp<UserBallResp>>>
}
