package com.jalbetra.finechat.base.network.response

import androidx.annotation.Keep

/** The backend's reply envelope: code 0 and success true carry data. */
@Keep
class BaseResp<T>(val code: Int?, val success: Boolean?, val msg: String?, val data: T?)
