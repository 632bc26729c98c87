package com.jalbetra.finechat.base.account.remote

import com.jalbetra.finechat.base.account.remote.resp.AppConfigResp
import com.jalbetra.finechat.base.network.response.BaseResp
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.GET

/**
 * 应用配置服务类
 */
interface AppConfigService {


    /**
     * 获取应用配置
     */
    @GET("/v1/app/config")
    fun appConfig(): Observable<Response<BaseResp<AppConfigResp>>>
}
