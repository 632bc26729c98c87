/*
 * Posts a URL as the form field url, even though the Kotlin parameter is named uid, and returns
 * the decoded Link.
 */
package com.jalbetra.finechat.find.remote

import com.jalbetra.finechat.base.network.response.BaseResp
import com.jalbetra.finechat.find.model.Link

import io.reactivex.Observable

import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ShareLinkService {
    @FormUrlEncoded
    @POST("/business/share/analysisUrl")
    fun analysisUrl(@Field("url") uid: String): Observable<Response<BaseResp<Link>>>
}
