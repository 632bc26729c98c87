package com.jalbetra.finechat.blog.remote

import com.jalbetra.finechat.base.network.response.BaseResp
import com.jalbetra.finechat.home.remote.resp.DynamicResp
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 动态分享服务接口
 */
interface PostService {

    /**
     * 获取动态列表
     */
    @GET("/v1/blog/{id}/recommend")
    fun onDynamicList(@Path("id") id: Long, @Query("uid") uid: String, @Query("prev") prev: Int? = 0,
                      @Query("size") size:Int? = 20): Observable<Response<BaseResp<DynamicResp>>>
}
