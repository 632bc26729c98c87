/*
 * Pairs a list of User entries with an index that defaults to zero.
 */
package com.jalbetra.finechat.home.model

import androidx.annotation.Keep
import com.jalbetra.finechat.mine.model.User

@Keep
data class RecommendUsers(
    var index: Int = 0,
    var users: List<User>
)
