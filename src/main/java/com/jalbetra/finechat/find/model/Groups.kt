/*
 * A named group of topics, parcelable; topics may be null, and Group aliases the same type.
 */
package com.jalbetra.finechat.find.model

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
data class Groups(val name: String = "", val topics: List<com.jalbetra.finechat.publish.model.Topics>? = null) : Parcelable

typealias Group = Groups
