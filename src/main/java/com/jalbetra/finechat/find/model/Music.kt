package com.jalbetra.finechat.find.model

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.Parcelize

/** duration in ms */
@Keep
@Parcelize
data class Music(val name: String? = null, val url: String? = null, val artist: String? = null, val duration: Long = 0) : Parcelable
