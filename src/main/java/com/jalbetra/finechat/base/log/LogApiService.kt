/*
 * Declares a Retrofit GET for the log token that emits the full HTTP response wrapping BaseResp.
 */
package com.jalbetra.finechat.base.log

import com.jalbetra.finechat.base.network.response.BaseResp

import io.reactivex.Observable

import retrofit2.Response
import retrofit2.http.GET

interface LogApiService {

    @GET("/v1/log/token")
    fun getLogToken(): Observable<Response<BaseResp<LogTokenResp>>>
}
