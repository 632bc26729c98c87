/*
 * A blog tag's id, name and icon, parcelable for passing between screens.
 */
package com.jalbetra.finechat.find.model

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
data class BlogTag(val id: Int = 0, val name: String = "", val icon: String = "") : Parcelable
