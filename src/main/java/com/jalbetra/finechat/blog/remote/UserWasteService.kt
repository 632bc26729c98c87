package com.jalbetra.finechat.blog.remote

import com.jalbetra.finechat.base.network.response.BaseResp
import com.jalbetra.finechat.find.remote.resp.BlogListResp
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 回收站
 */
interface UserWasteService {

    /**
     * 回收站
     */
    @GET("/v1/user/waste")
    fun getRecycleBlogs(@Query("beforeBid") beforeBid: Long?, @Query("size") size: Int = 20): Observable<Response<BaseResp<BlogListResp>>>

    /**
     * 清空回收站
     */
    @DELETE("/v1/user/waste")
    fun clearWaste(): Observable<Response<BaseResp<Any>>>

    /**
     * 回收站-执行操作
     */
    @FormUrlEncoded
    @PUT("/v1/user/waste/{blogId}")
    fun wasteAction(@Path("blogId") blogId:Long, @Field("action") action: Int): Observable<Response<BaseResp<Any>>>
}
