/*
 * Holds the single User returned in a user-info response; @Keep keeps it from being removed or
 * renamed by code shrinking.
 */
package com.jalbetra.finechat.mine.remote.resp

import androidx.annotation.Keep

import com.jalbetra.finechat.mine.model.User

@Keep
data class UserInfoResp(
    val user: User)
