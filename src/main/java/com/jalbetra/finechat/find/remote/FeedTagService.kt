/*
 * Fetches a tag-filtered product feed through Retrofit, paging with prev and a size that defaults
 * to 10; a null prev is left out of the query.
 */
package com.jalbetra.finechat.find.remote

import com.jalbetra.finechat.base.network.response.BaseResp
import com.jalbetra.finechat.find.remote.resp.OptimalProductResp

import io.reactivex.Observable

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface FeedTagService {
    @GET("/v1/feed/tag")
    fun requestShop(
        @Query("tag") tag: Int,
        @Query("size") size: Int? = 10,
        @Query("prev") prev: Long?
    ): Observable<Response<BaseResp<OptimalProductResp>>>
}
