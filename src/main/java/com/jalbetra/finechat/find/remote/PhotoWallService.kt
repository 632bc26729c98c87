/*
 * Declares Retrofit GET calls for the photo wall, photo wall categories, recommended goods and the
 * goods category list, each returning an RxJava Observable of Response and BaseResp. The three
 * list calls page with prev and a size that defaults to 10, and a null prev is omitted from the
 * query.
 */
package com.jalbetra.finechat.find.remote

import com.jalbetra.finechat.base.network.response.BaseResp
import com.jalbetra.finechat.find.remote.resp.CategoriesResp
import com.jalbetra.finechat.find.remote.resp.PhotoWallResp
import com.jalbetra.finechat.home.remote.resp.DynamicResp

import io.reactivex.Observable

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface PhotoWallService {
    @GET("/v1/photo/wall")
    fun requestPhotoWallData(
        @Query("uid") uid: String,
        @Query("size") size: Int? = 10,
        @Query("prev") prev: Long?
    ): Observable<Response<BaseResp<PhotoWallResp>>>

    /**
     * uid goes into the path here rather than the query, and the result uses the same
     * PhotoWallResp type as the photo wall call.
     */
    @GET("/v1/timeline/goods/category/{uid}")
    fun requestPhotoWallCategories(
        @Path("uid") uid: String,
        @Query("size") size: Int? = 10,
        @Query("prev") prev: Long?
    ): Observable<Response<BaseResp<PhotoWallResp>>>

    @GET("/v1/timeline/goods/recommend")
    fun requestGoods(
        @Query("uid") uid: String,
        @Query("size") size: Int? = 10,
        @Query("prev") prev: Long?
    ): Observable<Response<BaseResp<DynamicResp>>>

    @GET("/v1/goods/category")
    fun requestCategory(
        @Query("uid") uid: String
    ): Observable<Response<BaseResp<CategoriesResp>>>
}
