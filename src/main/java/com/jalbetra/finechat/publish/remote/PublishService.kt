/*
 * Retrofit interface for the publish feature: posting a timeline entry, searching and browsing
 * topics, and checking or doing one-tap phone binding. Every call returns an RxJava Observable of
 * the raw Retrofit Response. The Response wraps BaseResp, so callers can inspect the HTTP status
 * before reading the payload.
 */
package com.jalbetra.finechat.publish.remote

import com.jalbetra.finechat.base.network.response.BaseResp
import com.jalbetra.finechat.find.remote.resp.PublishBlogResp
import com.jalbetra.finechat.publish.remote.resp.PublishCheckBindRes
import com.jalbetra.finechat.publish.remote.resp.PublishTelevisionGroup
import com.jalbetra.finechat.publish.remote.resp.PublishTelevisionResp

import io.reactivex.Observable

import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface PublishService {

    /**
     * 发布
     */
    @POST("/v1/timeline/mine")
    @FormUrlEncoded
    fun publishBlog(
        @Field("timestamp") timestamp: Long,
        @Field("type") type: Int,
        @Field("imgs") imgs: String?,
        @Field("location") location: String?,
        @Field("videoId") videoId: String?,
        @Field("subTopicId") subTopicId: Long?,
        @Field("topicName") topicName: String?,
        @Field("desc") desc: String = "",
        @Field("coordinate") coordinate: String?,
        @Field("audioPath") audioPath: String?,
        @Field("audioWave") audioWave: String?,
        @Field("musicName") musicName: String?,
        @Field("title") title: String?,
        @Field("goodsId") goodsId: String?,
        @Field("goodsIds") goodsIds: String? = "",
        @Field("linkId") linkId: Long? = 0L,
    ): Observable<Response<BaseResp<PublishBlogResp>>>

    /**
     * Returns the same PublishTelevisionResp shape as channelTopicOptions, so one topic-list
     * handler can serve both search and group browsing.
     */
    @GET("/v1/publish/topic/search")
    fun channelSearch(
        @Query("keywords") keywords: String
    ): Observable<Response<BaseResp<PublishTelevisionResp>>>

    /**
     * 发布话题-获取分组
     */
    @GET("/v1/publish/topic/group")
    fun channelTopicGroup(): Observable<Response<BaseResp<PublishTelevisionGroup>>>

    /**
     * 发布话题-获取分组话题
     */
    @GET("/v1/publish/topics")
    fun channelTopicOptions(
        @Query("uid") uid: String,
        @Query("groupId") groupId: String
    ): Observable<Response<BaseResp<PublishTelevisionResp>>>

    /**
     * 手机绑定 - 校验是否有绑定手机
     */
    @GET("/v1/publish/condition")
    fun checkBindPhone(): Observable<Response<BaseResp<PublishCheckBindRes>>>


    @POST("/v1/phone/binding/onekey")
    @FormUrlEncoded
    fun fastBinding(@Field("accessToken") accessToken: String?): Observable<Response<BaseResp<Any>>>
}
