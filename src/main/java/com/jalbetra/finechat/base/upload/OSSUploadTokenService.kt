/*
 * Retrofit API that asks the app server for upload permissions: single-file, multi-file, STS
 * credentials and log-file uploads, plus reporting a failed log upload. The form-encoded calls
 * return RxJava Observables that wrap the full Retrofit Response, so callers can check the HTTP
 * status as well as the BaseResp body. getSTSToken is instead a suspending coroutine call
 * returning the token directly.
 */
package com.jalbetra.finechat.base.upload

import com.jalbetra.finechat.base.network.response.BaseResp
import com.jalbetra.finechat.base.upload.oss.mode.UploadConfigInfo
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT

interface OSSUploadTokenService {

    /**
     * 资源上传STS
     */
    @FormUrlEncoded
    @POST("/v1/oss/upload/request")
    fun getUploadToken(@Field("fileName") fileName: String,
                       @Field("fileSize") fileSize: Long,
                       @Field("uploadType") uploadType: String,
                       @Field("width") width: Int = 0,//文件宽
                       @Field("height") height: Int = 0,//文件高
                       @Field("duration") duration: Int = 0)//文件时长 如果是视频使用
            : Observable<Response<BaseResp<OSSUploadResp>>>


    /**
     * 申请上传多个文件
     */
    @FormUrlEncoded
    @POST("/v1/oss/upload/multi/request")
    fun getMultiUploadToken(@Field("files") files: String):
            Observable<Response<BaseResp<UploadConfigInfo>>>


    /**
     * Suspends until the token arrives; it uses the same path that the credentials provider in
     * OSSUploadFile fetches from.
     */
    @GET("/v1/oss/sts/token")
    suspend fun getSTSToken(): StsToken?


    /**
     * 患者申请上传日志文件
     */
    @FormUrlEncoded
    @POST("/v1/log/upload/request")
    fun getLogUploadToken(@Field("taskId") taskId: Long,
                          @Field("fileSize") fileSize: Long):
            Observable<Response<BaseResp<OSSUploadResp>>>


    /**
     * 上传日志文件反馈接口
     */
    @FormUrlEncoded
    @PUT("/v1/log/upload/error")
    fun logUploadError(@Field("taskId") taskId: Long,
                       @Field("errorCode") errorCode: Int):
            Observable<Response<BaseResp<Any>>>
}
