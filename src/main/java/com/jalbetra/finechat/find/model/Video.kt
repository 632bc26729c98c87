package com.jalbetra.finechat.find.model

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
data class Video(
    val coverUrl: String? = null,
    val fileUrl: String? = null,
    val width: Int = 0,
    val height: Int = 0,
    val rotate: Int = 0
) : Parcelable
