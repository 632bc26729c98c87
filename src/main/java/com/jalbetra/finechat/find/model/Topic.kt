/*
 * Carries the same fields as SubTopic, but id has no default, and @Parcelize generates the parcel
 * code, so field order needs no hand-kept matching.
 */
package com.jalbetra.finechat.find.model

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
data class Topic(
    val id: Long,
    val name: String = "",
    val text: String = "",
    val cover: String = "",
    var subscribe: Boolean = false,
    val unreadNum: Long = 0,
    val category: Int = 0,
    val createTime: String = "",
    val editable: Boolean = false,
    val intro: String = "",
    val lastBlog: Blog? = null,
    val mode: Int = 0,
    val ownerId: String = "",
    val status: Int = 0,
) : Parcelable
