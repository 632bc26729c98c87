/*
 * Declares two Retrofit GET calls that return RxJava Observables: a shopping feed paged by prev
 * and a size that defaults to 10, and a user's favorite goods list paged by prev alone.
 */
package com.jalbetra.finechat.find.remote

import com.jalbetra.finechat.base.network.response.BaseResp
import com.jalbetra.finechat.find.remote.resp.GoodsResp
import com.jalbetra.finechat.find.remote.resp.OptimalProductResp

import io.reactivex.Observable

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface OptimalProductService {
    @GET("/v1/feed/shopping")
    fun requestShop(
        @Query("uid") uid: String,
        @Query("size") size: Int? = 10,
        @Query("prev") prev: Long?
    ): Observable<Response<BaseResp<OptimalProductResp>>>

    /**
     * Sends no size parameter, and a null prev drops out of the query.
     */
    @GET("/v1/user/favorite/goods")
    fun requestCollectionList(
        @Query("uid") uid: String,
        @Query("prev") prev: Long?
    ): Observable<Response<BaseResp<GoodsResp>>>

}
