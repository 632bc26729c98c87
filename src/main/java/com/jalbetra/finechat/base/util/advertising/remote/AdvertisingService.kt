/*
 * Retrofit endpoint for splash ad data; wrapping the body in Response gives access to the HTTP
 * status alongside the BaseResp body.
 */
package com.jalbetra.finechat.base.util.advertising.remote

import com.jalbetra.finechat.base.network.response.BaseResp
import com.jalbetra.finechat.base.util.advertising.remote.resp.SplashResp

import io.reactivex.Observable

import retrofit2.Response
import retrofit2.http.GET

interface AdvertisingService {
    @GET("/v1/ad")
    fun requestAdvertising(): Observable<Response<BaseResp<SplashResp>>>
}
