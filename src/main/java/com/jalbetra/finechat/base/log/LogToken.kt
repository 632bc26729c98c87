/*
 * Holds temporary log-upload credentials and reports expiry by comparing the stored timestamp with
 * the clock.
 */
package com.jalbetra.finechat.base.log

import androidx.annotation.Keep

@Keep
class LogToken(
    val AccessKeyId: String,
    val AccessKeySecret: String,
    val Expiration: String,
    val ExpirationTimeStamp: Long,
    val SecurityToken: String,
) {

    fun isExpire(): Boolean = ExpirationTimeStamp < System.currentTimeMillis()
}
