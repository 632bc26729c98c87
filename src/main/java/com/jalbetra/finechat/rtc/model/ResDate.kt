/*
 * Holds an action name with a client timestamp, a server timestamp and a stored delta.
 */
package com.jalbetra.finechat.rtc.model

import androidx.annotation.Keep

@Keep
data class ResDate(
    var action: String, //动作
    var clientTimestamp: Long,//自己的时间戳
    var serverTimestamp: Long//服务器返回的时间戳
    , var timeDelta: Long//差值
)
