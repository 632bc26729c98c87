package com.jalbetra.finechat.login.remote

import com.jalbetra.finechat.base.network.response.BaseResp
import com.jalbetra.finechat.login.remote.resp.VerifyPhoneResp
import com.jalbetra.finechat.mine.model.Account

import io.reactivex.Observable

import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

interface LoginService {

    /**微信登录*/
    @FormUrlEncoded
    @POST("/passport/login/wechat")
    fun wechatLogin(@Field("appId") appId: String, @Field("code") code: String,
                    @Field("inviteUid") inviteUid: String): Observable<Response<BaseResp<Account>>>

    /**QQ登录*/
    @FormUrlEncoded
    @POST("/passport/login/qq")
    fun qqLogin(@Field("appId") appId: String, @Field("access_token") access_token: String,
                @Field("openId") openId: String): Observable<Response<BaseResp<Account>>>

    /**手机号登录, a null code is left out of the form*/
    @FormUrlEncoded
    @POST("/passport/login/phone")
    fun phoneLogin(@Field("phone") phone: String, @Field("code") code: String?): Observable<Response<BaseResp<Account>>>

    /**获取验证码*/
    @GET("/v1/phone/code")
    fun phoneCode(@Query("phone") phone: String, @Query("action") action: String): Observable<Response<BaseResp<Any>>>

    /**手机号是否已注册: action "login" or "register"*/
    @FormUrlEncoded
    @POST("/passport/login/verifyPhone")
    fun verifyPhone(@Field("phone") phone: String): Observable<Response<BaseResp<VerifyPhoneResp>>>

    /**设置密码*/
    @FormUrlEncoded
    @PUT("/v1/user/password")
    fun setPassword(@Field("password") password: String): Observable<Response<BaseResp<Any>>>

    /**绑定手机号*/
    @FormUrlEncoded
    @POST("/v1/phone/binding")
    fun phoneBinding(@Field("phone") phone: String, @Field("code") code: String): Observable<Response<BaseResp<Any>>>

    /**撤销注销*/
    @POST("/business/user/logout/cancel")
    fun isConfirmQuitOrLogout(): Observable<Response<BaseResp<Any>>>
}
