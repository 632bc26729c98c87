/*
 * Gson-mapped payload holding a query timestamp and a list of contact users; @Keep stops shrinkers
 * from renaming its fields.
 */
package com.jalbetra.finechat.message.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.jalbetra.finechat.mine.model.User

@Keep
data class FriendListContent(
    @SerializedName("queryTime")
    val queryTime: Long,

    @SerializedName("contacts")
    val contacts: List<User>
)
