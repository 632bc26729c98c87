/*
 * Retrofit endpoint that fetches an upload signature for a bitrate, emitted as the full HTTP
 * Response wrapping BaseResp.
 */
package com.jalbetra.finechat.base.videoupload.signature

import com.jalbetra.finechat.base.network.response.BaseResp
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface SignatureService {

    @GET("/v1/video/signature")
    fun getUploadSig(@Query("bitrate") bitrate: Int): Observable<Response<BaseResp<SignatureResp>>>
}
