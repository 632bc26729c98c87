/*
 * Gson-mapped page of users, with a flag telling whether more results follow.
 */
package com.jalbetra.finechat.search.model

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName
import com.jalbetra.finechat.mine.model.User

@Keep
data class GalacticListContent(
        @SerializedName("more")
        val more: Boolean,
        @SerializedName("users")
        val users: List<User>)
