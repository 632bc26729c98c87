package com.jalbetra.finechat.user.remote

import com.jalbetra.finechat.base.network.response.BaseResp
import com.jalbetra.finechat.user.entity.RefreshUserInfo
import com.jalbetra.finechat.user.remote.resp.UserAdDataResp

import io.reactivex.Observable

import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

//用户服务
interface UserService {

    /**
     * 设置用户信息
     */
    @FormUrlEncoded
    @PUT("/v1/user/{uid}")
    fun setUser(
        @Path("uid") uid: String,
        @Field("name") name: String?,
        @Field("img") img: String?,
        @Field("birthday") birthday: String?,
        @Field("citycode") citycode: String?,
        @Field("sex") sex: Int?,
        @Field("fcid") fcid: String?,
        @Field("intro") intro: String?
    ): Observable<Response<BaseResp<Any>>>


    /**
     * 填写/修改 用户基本信息
     */
    @FormUrlEncoded
    @POST("/v1/user/basicinfo")
    fun setUserProfile(
        @Field("uid") uid: String,
        @Field("name") name: String?,
        @Field("img") img: String?,
        @Field("birthday") birthday: String,
        @Field("citycode") citycode: String?,
        @Field("sex") sex: Int
    ): Observable<Response<BaseResp<Any>>>

    /**
     * 获取个人信息
     */
    @GET("/v1/user/data")
    fun getUserData():Observable<Response<BaseResp<RefreshUserInfo>>>

    /**
     * 修改个人深度属性
     */
    @FormUrlEncoded
    @PUT("/v1/user/data")
    fun editUserData(
        // 是否展示生日
        @Field("showBirthday") showBirthday: Boolean? = null,
        @Field("loveBellEnable") loveBellEnable: Boolean? = null,
        //是否开启匹配状态
        @Field("matchEnable") matchEnable: Boolean? = null
    ):Observable<Response<BaseResp<RefreshUserInfo>>>


    /**
     * 获取个人广告数据
     * prev 不传的话就是最新的数据
     */
    @GET("/v1/user/ad/data")
    fun getUserAdData(
        @Query("prev") prev: Int? = null
    ): Observable<Response<BaseResp<UserAdDataResp>>>


}
