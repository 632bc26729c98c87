/*
 * Declares the Retrofit endpoints for channel (topic) and blog-timeline screens: blog lists
 * (recommended, recent, public, per-user, per-topic, daily-hot, local), channel listing, creation,
 * update, deletion and follow actions, search, reporting and topic details. Every method returns
 * an RxJava Observable of a Retrofit Response wrapping BaseResp, so callers get the HTTP status
 * and headers along with the decoded body. No request is sent until the Observable is subscribed.
 * The list calls page with a cursor (beforeBid or prev) plus a size.
 */
package com.jalbetra.finechat.find.remote

import com.jalbetra.finechat.base.network.response.BaseResp
import com.jalbetra.finechat.find.model.TopicDetail
import com.jalbetra.finechat.find.remote.resp.BlogListResp
import com.jalbetra.finechat.find.remote.resp.ChannelConditionResp
import com.jalbetra.finechat.find.remote.resp.ChannelFollowResp
import com.jalbetra.finechat.find.remote.resp.ChannelListResp
import com.jalbetra.finechat.find.remote.resp.ChannelSearchResp
import com.jalbetra.finechat.find.remote.resp.ChannelTypeResp
import com.jalbetra.finechat.find.remote.resp.FollowTopicsResp
import com.jalbetra.finechat.find.remote.resp.GroupResp
import com.jalbetra.finechat.find.remote.resp.PrivacyPolicyResp
import com.jalbetra.finechat.find.remote.resp.TopicOnlineUserResp
import com.jalbetra.finechat.find.remote.resp.TopicResp

import io.reactivex.Observable

import retrofit2.Response
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Paths that start with a slash replace any path on the Retrofit base URL, so with a base path of
 * /api/ the search call goes to /v1/search at the host root.
 */
interface ChannelInterface {
    @GET("/v1/1.1.0/topic/recommend")
    fun getRecommendTopics(): Observable<Response<BaseResp<PrivacyPolicyResp>>>

    /**
     * Retrofit leaves a null beforeBid out of the query string instead of sending it empty, and
     * Kotlin defaults send mediaType 0 and size 20 when the caller omits them.
     */
    @GET("/v1/1.1.0/timeline/recommend")
    fun getRecommendBlogs(
        @Query("uid") uid: String,
        @Query("mediaType") mediaType: Int = 0,
        @Query("beforeBid") beforeBid: Long?,
        @Query("size") size: Int = 20
    ): Observable<Response<BaseResp<BlogListResp>>>

    @GET("/v1/1.1.0/timeline/recent")
    fun getRecentBlogs(
        @Query("uid") uid: String,
        @Query("mediaType") mediaType: Int = 0,
        @Query("beforeBid") beforeBid: Long?,
        @Query("size") size: Int = 20
    ): Observable<Response<BaseResp<BlogListResp>>>

    /**
     * Unlike the other timeline calls, size has no default here, so every caller must pass it;
     * targetId fills the path and uid goes in the query.
     */
    @GET("/v1/1.1.1/user/{targetId}")
    fun getUserCenterBlogs(
        @Path("targetId") targetId: String,
        @Query("uid") uid: String,
        @Query("mediaType") mediaType: Int = 0,
        @Query("beforeBid") beforeBid: Long?,
        @Query("size") size: Int
    ): Observable<Response<BaseResp<BlogListResp>>>

    /**
     * mediaType and size are nullable, so passing null drops them from the request, while omitting
     * them sends 0 and 20; subTopicId is always sent and defaults to 0.
     */
    @GET("/v1/1.1.0/timeline/public")
    fun blogs(
        @Query("uid") uid: String,
        @Query("subTopicId") subTopicId: Long = 0,
        @Query("mediaType") mediaType: Int? = 0,
        @Query("beforeBid") beforeBid: Long?,
        @Query("size") size: Int? = 20
    ): Observable<Response<BaseResp<BlogListResp>>>

    @GET("/v1/topic/{topicId}/blogs")
    fun blogsList(
        @Path("topicId") topicId: Long?,
        @Query("uid") uid: String?,
        @Query("prev") prev: Long?
    ): Observable<Response<BaseResp<BlogListResp>>>

    @GET("/v1/topic/recommend")
    fun channel(@Query("uid") uid: String?)
            : Observable<Response<BaseResp<ChannelListResp>>>

    @GET("/v1/topic/create/condition")
    fun channelCondition(@Query("uid") uid: String?)
            : Observable<Response<BaseResp<ChannelConditionResp>>>

    @GET("/v1/topic/category")
    fun channelType(@Query("uid") uid: String?)
            : Observable<Response<BaseResp<ChannelTypeResp>>>

    /**
     * Form-encoded POST that keeps uid in the query and puts name, intro, category and mode in the
     * body; the Kotlin parameter type is sent as the field category, and null fields are left out.
     */
    @POST("/v1/topic/create")
	@FormUrlEncoded
    fun createChannel(@Query("uid") uid: String?, @Field("name") name: String?, 
					  @Field("intro") intro: String?, @Field("category") type: Int?, 
					  @Field("mode") mode:Int)
            : Observable<Response<BaseResp<TopicResp>>>

    @GET("/v1/topic/{id}/daily_hot")
    fun dayHot(
        @Path("id") id: Long,
        @Query("uid") uid: String?,
        @Query("prev") prev: Long?,
        @Query("size") size: Int?,
        @Query("mediaType") mediaType: Int? = 0
    )
            : Observable<Response<BaseResp<BlogListResp>>>

    /**
     * topicId and action both fill path segments, and Retrofit percent-encodes their values, so a
     * slash inside either does not add a segment; BaseResp<Any> leaves the data part untyped.
     */
    @PUT("/v1/topic/{topicId}/{action}")
    fun follow(
        @Path("topicId") topicId: String,
        @Path("action") action: String,
        @Query("uid") uid: String
    )
            : Observable<Response<BaseResp<Any>>>

    @GET("/v1/topic/subscribe")
    fun followChannel(@Query("prev") prev: Long,
                      @Query("size") size: Int)
            : Observable<Response<BaseResp<ChannelFollowResp>>>

    @GET("/v1/topic/subscribe/cover")
    fun iFocusOnTheChannel(@Query("uid") uid: String?)
            : Observable<Response<BaseResp<FollowTopicsResp>>>

    @GET("/v1/topic/{id}/local/blogs")
    fun local(
        @Path("id") id: Long, 
        @Query("uid") uid: String?, 
        @Query("prev") prev: Long?, 
        @Query("size") size: Int?,
        @Query("mediaType") mediaType: Int? = 0
    )
            : Observable<Response<BaseResp<BlogListResp>>>

    @DELETE("/v1/topic/delete")
    fun onDeleteChannel(@Query("id") id: String)
            : Observable<Response<BaseResp<Any>>>

    @FormUrlEncoded
    @POST("/v1/blog/{blogId}/report")
    fun reportBlog(
        @Path("blogId") blogId: Long,
        @Field("reason") reason: String?
    ): Observable<Response<BaseResp<Any>>>

    @GET("/v1/search")
    fun search(@Query("keywords") keywords: String?)
            : Observable<Response<BaseResp<ChannelSearchResp>>>

    /**
     * Without a leading slash this path resolves against the base URL's path, so a base path of
     * /api/ yields /api/business/topic/topicDetail, unlike the /v1 calls.
     */
    @GET("business/topic/topicDetail")
    fun topicDetail(@Query("topicId") topicId: String)
            : Observable<Response<BaseResp<TopicDetail>>>

    @GET("/v1/topic/discover")
    fun topicDiscover()
            : Observable<Response<BaseResp<GroupResp>>>

    @GET("business/topic/topicOnlineUser")
    fun topicOnlineUser(
        @Query("prev") prev: Long,
        @Query("size") size: Int,
        @Query("topicId") topicId: String
    ): Observable<Response<BaseResp<TopicOnlineUserResp>>>

    @GET("/v1/topic/recent")
    fun update(@Query("uid") uid: String?, @Query("prev") prev: Long?,
               @Query("size") size: Int? = 20)
            : Observable<Response<BaseResp<ChannelListResp>>>

    /**
     * Form-encoded PUT: id is always sent as a body field, intro only when non-null, and uid stays
     * in the query.
     */
    @PUT("/v1/topic/update")
	@FormUrlEncoded
    fun updateChannel(@Query("uid") uid: String?, @Field("id") id: Int,
                      @Field("intro") intro: String?)
            : Observable<Response<BaseResp<TopicResp>>>
}
