/*
 * Parcelable wrapper around a single name that defaults to empty.
 */
package com.jalbetra.finechat.mine.model

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
data class GLocation(val name: String = "") : Parcelable
