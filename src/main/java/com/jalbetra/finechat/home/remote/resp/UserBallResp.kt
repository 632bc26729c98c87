/*
 * Wraps a non-null list of User values, kept intact under code shrinking.
 */
package com.jalbetra.finechat.home.remote.resp

import androidx.annotation.Keep
import com.jalbetra.finechat.mine.model.User

@Keep
data class UserBallResp(
    var users: List<User>
)
