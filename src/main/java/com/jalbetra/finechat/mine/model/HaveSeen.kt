/*
 * Parcelable record of a visit time and a user, both nullable.
 */
package com.jalbetra.finechat.mine.model

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
data class HaveSeen(val visitTime: Long? = null, val user: User? = null) : Parcelable
