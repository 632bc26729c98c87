/*
 * Wraps a single non-null User, kept intact by code shrinking.
 */
package com.jalbetra.finechat.user.remote.resp

import androidx.annotation.Keep

import com.jalbetra.finechat.mine.model.User

@Keep
data class UserDataResp(val user: User)
