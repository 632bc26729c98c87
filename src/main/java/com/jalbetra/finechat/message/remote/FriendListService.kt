/*
 * Declares Retrofit endpoints for mutual-follow, follow and follower lists, contacts,
 * notifications, pinned chats, another user's profile, blogs, album and shop, plus blocking and
 * reporting. Each call returns a cold RxJava Observable of the Retrofit Response, so nothing is
 * sent until subscription, and HTTP error codes arrive as a Response. Paged lists take a prev
 * cursor and a size. Retrofit omits a null query value from the URL, so passing null for size,
 * keywords or prev sends no such parameter.
 */
package com.jalbetra.finechat.message.remote

import com.jalbetra.finechat.base.network.response.BaseResp
import com.jalbetra.finechat.find.remote.resp.GoodsResp
import com.jalbetra.finechat.message.model.UserListContent
import com.jalbetra.finechat.message.remote.resp.FriendListResp
import com.jalbetra.finechat.message.remote.resp.NotifyCenterResp
import com.jalbetra.finechat.message.remote.resp.NotifyResp
import com.jalbetra.finechat.message.remote.resp.PostBlogBlackListResp
import com.jalbetra.finechat.mine.model.PrevBlogList
import com.jalbetra.finechat.mine.remote.resp.UserInfoResp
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
 * seaStatus posts to the same blog-blacklist path as BlacklistService.removeBlogBlack but defaults
 * action to 2. getNotify starts with no prev and size 10. onUserBlogList fills the {uid} path
 * segment from otherSide and a separate uid query parameter from its uid argument, with size
 * defaulting to 20.
 */
interface FriendListService {

    /**
     * This path has no leading slash, unlike the others, so it resolves relative to the base URL's
     * path. visitUid travels in the query string, not in a form body.
     */
    @POST("business/visit/addVisitHomePageRecord")
    fun addVisitHomePageRecord(
        // 访问者uid
        @Query("visitUid")
        visitUid: String
    ): Observable<Response<BaseResp<Any>>>

    // 拉黑帖子
    @FormUrlEncoded
    @POST("/v1/user/blog/blacklist")
    fun seaStatus(@Field("blackUid") blackUid: String?, @Field("action") action: Int = 2): Observable<Response<BaseResp<PostBlogBlackListResp>>>

    //获取联系人列表
    @GET("/v1/user/follow/each")
    fun focusEach(@Query("uid") uid: String, @Query("prev") prev: Long? = 0, @Query("size") size: Int?, @Query("keywords") keywords: String?): Observable<Response<BaseResp<FriendListResp>>>

    //获取我的关注列表
    @GET("/v1/user/follow")
    fun focusOnFriend(@Query("uid") uid: String, @Query("prev") prev: Long? = 0, @Query("size") size: Int?, @Query("keywords") keywords: String?): Observable<Response<BaseResp<FriendListResp>>>

    //获取我的粉丝列表
    @GET("/v1/user/follower")
    fun focusToMy(@Query("uid") uid: String, @Query("prev") prev: Long? = 0, @Query("size") size: Int?, @Query("keywords") keywords: String?): Observable<Response<BaseResp<FriendListResp>>>

    /**
     * remark is nullable, and a null remark is left out of the form.
     */
    @FormUrlEncoded
    @POST("/v1/user/contacts")
    fun addFriend(@Field("friendUid") friendUid: String, @Field("remark") remark: String?): Observable<Response<BaseResp<Any>>>

    /**
     * friendUid is carried only in the path. The request has no body.
     */
    @DELETE("/v1/user/contacts/{friendUid}")
    fun delFriend(@Path("friendUid") friendUid: String): Observable<Response<BaseResp<Any>>>

    /**
     * Sends only remark. friendUid selects the contact through the path.
     */
    @FormUrlEncoded
    @PUT("/v1/user/contacts/{friendUid}")
    fun updateFriend(@Path("friendUid") friendUid: String, @Field("remark") remark: String): Observable<Response<BaseResp<Any>>>

    //获取消息提醒信息
    @GET("/v1/user/friends/notify")
    fun getNotify(@Query("uid") uid: String, @Query("prev") prev: String? = null, @Query("size") size: Int = 10): Observable<Response<BaseResp<NotifyResp>>>

    //获取消息中心
    @GET("/v1/user/notify")
    fun getNotifyCenter(@Query("uid") uid: String, @Query("prev") prev: Long?, @Query("size") size: Int = 10): Observable<Response<BaseResp<NotifyCenterResp>>>

    // 拉取列表
    @FormUrlEncoded
    @POST("/v1/user/friends")
    fun getUserList(@Field("uid") uid: String, @Field("uids") uids: String): Observable<Response<BaseResp<UserListContent>>>

    /**
     * Kotlin callers that omit isStick send 1. A null uid or stickUid is left out of the form.
     */
    @FormUrlEncoded
    @POST("/v1/chat/stick")
    fun stick(@Field("uid") uid: String?, @Field("stickUid") stickUid: String?, @Field("isStick") isStick: Int = 1): Observable<Response<BaseResp<Any>>>

    /**
     * Returns a plain list of strings as the BaseResp payload rather than a response object.
     */
    @GET("/v1/chat/stick")
    fun stickList(@Query("uid") uid: String?): Observable<Response<BaseResp<List<String>>>>

    // 查看他人资料
    @GET("/v1/1.1.2/user/{uid}")
    fun onUserInfo(@Path("uid") otherSide: String?): Observable<Response<BaseResp<UserInfoResp>>>

    // 查看他人帖子
    @GET("/v1/user/{uid}/blogs")
    fun onUserBlogList(@Path("uid") otherSide: String?, @Query("uid") uid: String?, @Query("prev") prev: Int?, @Query("size") size: Int? = 20, @Query("mediaType") mediaType: String?): Observable<Response<BaseResp<PrevBlogList>>>

    // 查看他人相册
    @GET("/v1/user/{uid}/album")
    fun onUserAlbumList(@Path("uid") uid: String, @Query("prev") prev: Int? = 0, @Query("size") size: Int?): Observable<Response<BaseResp<PrevBlogList>>>

    /**
     * Uses the same endpoint and field as BlacklistService.blackOne. report, which follows,
     * defaults reason to an empty string, so Kotlin callers always send that field, unlike
     * ChatService.report with a null reason.
     */
    @FormUrlEncoded
    @POST("/v1/user/blacklist")
    fun blackOne(@Field("friendUid") friendUid: String): Observable<Response<BaseResp<Any>>>

    // 举报
    @FormUrlEncoded
    @POST("/v1/user/{uid}/report")
    fun report(@Path("uid") uid: String, @Field("reason") reason: String = ""): Observable<Response<BaseResp<Any>>>

    /**
     * prev defaults to 0, while size has no default and is dropped when null.
     */
    @GET("/v1/user/{uid}/shopping")
    fun requestUserShopping(@Path("uid") uid: String, @Query("prev") prev: Long? = 0, @Query("size") size: Int?): Observable<Response<BaseResp<GoodsResp>>>

}
