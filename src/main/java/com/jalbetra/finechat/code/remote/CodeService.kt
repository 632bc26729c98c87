/*
 * Declares a Retrofit endpoint that posts a code as a form field and yields the decoded result
 * inside the HTTP response and the base wrapper.
 */
package com.jalbetra.finechat.code.remote

import com.jalbetra.finechat.base.network.response.BaseResp
import com.jalbetra.finechat.code.remote.resp.DecodeResp

import io.reactivex.Observable

import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface CodeService {

    @FormUrlEncoded
    @POST("/v1/code/decode")
    fun decode(@Field("code") code: String): Observable<Response<BaseResp<DecodeResp>>>

}
