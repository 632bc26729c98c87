/*
 * Gives the COS SDK fixed temporary credentials. The id, key, session token and validity window
 * passed at construction are wrapped as SessionQCloudCredentials.
 */
package com.jalbetra.finechat.base.videoupload.impl

import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials
import com.tencent.qcloud.core.auth.SessionQCloudCredentials

/**
 * COS API 临时密钥实现
 */
class TVCDirectCredentialProvider(
        private val secretId: String,
        private val secretKey: String,
        private val token: String,
        private val startTime: Long,
        private val expiredTime: Long
) : BasicLifecycleCredentialProvider() {

    /**
     * Returns the same values on every call, so a refresh after expiredTime still yields the
     * expired credentials.
     */
    override fun fetchNewCredentials(): QCloudLifecycleCredentials {
        return SessionQCloudCredentials(secretId, secretKey, token, startTime, expiredTime)
    }
}
