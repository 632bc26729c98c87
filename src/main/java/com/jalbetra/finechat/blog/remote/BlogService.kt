/*
 * Declares the Retrofit endpoints for timeline blogs, favorites, likes, recommendations,
 * reporting, blacklisting and goods favorites. Every method returns an RxJava Observable of a
 * Retrofit Response wrapping BaseResp, so callers see both the HTTP status and the parsed body.
 * Paging comes in two styles: the public and music timelines take a beforeBid cursor, while the
 * feed, favorite, like and recommendation lists take prev plus size. Methods marked FormUrlEncoded
 * send their Field values in the request body, and the rest carry everything in the path or the
 * query string.
 */
package com.jalbetra.finechat.blog.remote

import com.jalbetra.finechat.base.network.response.BaseResp
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.find.remote.resp.BlogListResp
import com.jalbetra.finechat.find.remote.resp.BlogStatResp
import com.jalbetra.finechat.find.remote.resp.GoodsResp
import com.jalbetra.finechat.home.remote.resp.DynamicResp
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
 * 动态分享服务接口
 */
interface BlogService {

    /**
     * 获取动态列表
     */
    @GET("/v1/1.1.0/timeline/public")
    fun getPublicBlogs(
        @Query("beforeBid") beforeBid: Long?,
        @Query("subTopicId") subTopicId: Long?,
        @Query("columnId") columnId: Long?,
        @Query("locationId") locationId: Long?,
        @Query("size") size: Int = 20
    ): Observable<Response<BaseResp<BlogListResp>>>

    /**
     * 获取音乐列表
     */
    @GET("/v1/timeline/music")
    fun getMusicBlogs(@Query("beforeBid") beforeBid: Long?,
                      @Query("type") type: String,
                      @Query("size") size: Int = 20): Observable<Response<BaseResp<BlogListResp>>>


    /**
     * 用户话题动态列表
     */
    @GET("/v1/user/{uid}/topics")
    fun follow(@Path("uid") uid: String?): Observable<Response<BaseResp<BlogListResp>>>

    /**
     * 加好友
     */
    @FormUrlEncoded
    @POST("/v1/user/contacts")
    fun addFriend(@Field("friendUid") friendUid: String, @Field("remark") remark: String?): Observable<Response<BaseResp<Any>>>

    /**
     * 动态详情
     */
    @GET("/v1/1.1.0/timeline/public/{blogId}")
    fun getBlogDetail(@Path("blogId") blogId: Long): Observable<Response<BaseResp<Blog>>>

    /**
     * 动态详情
     */
    @GET("/v1/1.1.0/timeline/public/{id}")
    fun blogDetail(@Path("id") id: Long, @Query("uid") uid: String): Observable<Response<BaseResp<Blog>>>


    /**
     * 变更动态权限
     */
    @FormUrlEncoded
    @PUT("/v1/timeline/mine")
    fun blogAction(@Field("action") action: String, @Field("bids") bids: String, @Field("ignore") ignore: Boolean = false, @Field("page") page: String = ""): Observable<Response<BaseResp<Any>>>

    /**
     * Pins or unpins a blog. blogId goes into the path, so a null blogId makes Retrofit reject the
     * call, because path values may not be null. A null uid or isStick is simply left out of the
     * form body.
     */
    @FormUrlEncoded
    @PUT("/v1/blog/{blogId}/stick")
    fun stick(@Path("blogId") blogId: Long?, @Field("uid") uid: String?, @Field("isStick") isStick: Int?): Observable<Response<BaseResp<Any>>>


    /**
     * 推荐动态列表
     */
    @GET("/v1/blog/{id}/recommend")
    fun onDynamicList(@Path("id") id: Long, @Query("uid") uid: String, @Query("prev") prev: Long? = 0, @Query("size") size: Int? = 10): Observable<Response<BaseResp<DynamicResp>>>


    /**
     * Loads the wear feed a page at a time. The caller supplies size and the prev cursor on every
     * call; none of them has a default, so all three always appear in the query.
     */
    @GET("/v1/feed/wear")
    fun blogWear(@Query("uid") uid: String, @Query("size") size: Int, @Query("prev") prev: Long): Observable<Response<BaseResp<DynamicResp>>>


    /**
     * 不喜欢动态
     */
    @FormUrlEncoded
    @POST("/v1/blog/dislike")
    fun onDontLike(@Field("bid") bid: Long): Observable<Response<BaseResp<Any>>>


    /**
     * 折叠动态
     */

    @PUT("/v1/blog/{id}/fold")
    fun onFlodBlog(@Path("id") id: Long, @Query("uid") uid: String): Observable<Response<BaseResp<Any>>>

    /**
     * Unlike the other recommendation lists, prev here is a nullable Int rather than a Long. When
     * it is null, Retrofit leaves it out of the query string entirely.
     */
    @GET("/v1/blog/{id}/recommend/goods")
    fun requestShopRecommend(@Path("id") id: Long,
                             @Query("uid") uid: String,
                             @Query("prev") prev: Int?,
                             @Query("size") size: Int): Observable<Response<BaseResp<GoodsResp>>>


    /**
     * 收藏动态
     */
    @FormUrlEncoded
    @POST("/v1/user/favorite")
    fun favoriteBlog(@Field("bid") bid: Long): Observable<Response<BaseResp<Any>>>


    /**
     * 已收藏的动态
     */
    @GET("/v1/user/favorite")
    fun iFavoriteBlogs(@Query("size") size: Int, @Query("prev") prev: Long, @Query("type") type: String = "all"): Observable<Response<BaseResp<DynamicResp>>>

    /**
     * 我的点赞动态
     */
    @GET("/v1/user/{uid}/likes")
    fun iLoveBlogs(@Path("uid") uid: String, @Query("size") size: Int, @Query("prev") prev: Long): Observable<Response<BaseResp<DynamicResp>>>


    /**
     * 删除收藏动态
     */
    @DELETE("/v1/user/favorite")
    fun unFavoriteBlog(@Query("bid") bid: Long): Observable<Response<BaseResp<Any>>>

    /**
     * Sends a DELETE with no body. The Kotlin parameter blogId goes out under the query name bid.
     */
    @DELETE("/v1/timeline/mine")
    fun deleteBlog(@Query("bid") blogId: Long): Observable<Response<BaseResp<Any>>>

    /**
     * 获取动态状态
     */
    @GET("/v1/blog/{blogId}/stat")
    fun getBlogStat(@Path("blogId") blogId: Long): Observable<Response<BaseResp<BlogStatResp>>>

    /**
     * 举报动态
     */
    @FormUrlEncoded
    @POST("/v1/blog/{blogId}/report")
    fun reportBlog(@Path("blogId") blogId: Long, @Field("reason") reason:String?): Observable<Response<BaseResp<Any>>>

    /**
     * 屏蔽动态
     */
    @FormUrlEncoded
    @POST("/v1/user/blog/blacklist")
    fun noSeaBlog(@Query("blackUid") blackUid: String?, @Field("action") action: Int = 1): Observable<Response<BaseResp<Any>>>

    /**
     * 收藏商品
     */
    @FormUrlEncoded
    @POST("/v1/user/favorite/goods")
    fun favoriteShopWish(@Query("uid") uid: String, @Field("goodsId") goodsId: String): Observable<Response<BaseResp<Any>>>

    /**
     * 取消收藏
     */
    @DELETE("/v1/user/favorite/goods")
    fun deleteFavoriteShop(@Query("uid") uid: String, @Query("goodsId") goodsId: String): Observable<Response<BaseResp<Any>>>


}
