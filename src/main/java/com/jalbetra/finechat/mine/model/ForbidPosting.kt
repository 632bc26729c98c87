/*
 * Parcelable start time and duration, both defaulting to zero.
 */
package com.jalbetra.finechat.mine.model

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
data class ForbidPosting(val startAt: Long = 0, val duration: Long = 0) : Parcelable
