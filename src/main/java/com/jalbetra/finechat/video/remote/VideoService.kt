/*
 * Declares the Retrofit endpoints for the video feed: a GET that pages by the optional prev
 * cursor, which Retrofit leaves out of the URL when null, and a form-encoded POST that records a
 * play for one blog id.
 */
package com.jalbetra.finechat.video.remote

import com.jalbetra.finechat.base.network.response.BaseResp
import com.jalbetra.finechat.find.remote.resp.BlogListResp
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface VideoService {

    /**
     * 获取视频列表
     */
    @GET("/v1/feed/video")
    fun getVideos(@Query("prev") prev: Long?): Observable<Response<BaseResp<BlogListResp>>>

    /**
     * 播放记录
     */
    @POST("/v1/blog/play/record")
    @FormUrlEncoded
    fun playRecord(@Field("blogId") blogId: Long): Observable<Response<BaseResp<Any>>>

}
