package com.jalbetra.finechat.user.remote.resp

import androidx.annotation.Keep

import com.jalbetra.finechat.user.entity.UserAd

/**
 * 用户广告数据
 */
@Keep
data class UserAdDataResp(
    //总计
    val total: UserAd?,
    //列表
    val list: MutableList<UserAd>?,
    //分页标记
    val prev: Int?,
    //是否还有更多
    val more: Boolean
)
