/*
 * Carries followed Topics, recommended Topic items, prev and more.
 */
package com.jalbetra.finechat.find.remote.resp

import android.os.Parcelable

import androidx.annotation.Keep

import com.jalbetra.finechat.find.model.Topic
import com.jalbetra.finechat.publish.model.Topics

import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
data class ChannelFollowResp (
    val topics: List<Topics>,
    var recommendTopics: List<Topic>,
    val prev: Long,
    val more: Boolean
): Parcelable
