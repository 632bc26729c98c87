/*
 * Parcelable city with a nullable citycode, and cityname and pname defaulting to empty strings.
 */
package com.jalbetra.finechat.mine.model

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
data class City(val citycode: String? = null, val cityname: String = "", val pname: String = "") : Parcelable
