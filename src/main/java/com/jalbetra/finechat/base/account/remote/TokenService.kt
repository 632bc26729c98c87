package com.jalbetra.finechat.base.account.remote

import com.jalbetra.finechat.base.network.response.BaseResp
import com.jalbetra.finechat.mine.model.Account
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.GET

/**
 * Returned inside Response so callers see the HTTP status as well as the body.
 */
interface TokenService {

    /**
     * 刷新token
     */
    @GET("passport/login/refreshToken")
    fun refreshToken(): Observable<Response<BaseResp<Account>>>
}
