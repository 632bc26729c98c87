package com.jalbetra.finechat.mine.model

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.Parcelize

/** unBlockTime in seconds */
@Keep
@Parcelize
data class Banned(val unBlockTime: Long = 0) : Parcelable
