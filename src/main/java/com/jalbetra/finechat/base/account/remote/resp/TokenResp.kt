/*
 * Carries uid, sig and token strings plus an LMQToken, kept from shrinking.
 */
package com.jalbetra.finechat.base.account.remote.resp

import androidx.annotation.Keep
import com.jalbetra.finechat.message.model.LMQToken

@Keep
data class TokenResp(val uid: String, val sig: String, val token: String, val lmqToken: LMQToken)
