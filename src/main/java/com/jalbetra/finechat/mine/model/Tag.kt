package com.jalbetra.finechat.mine.model

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.Parcelize

/** bg: colour hex without '#' */
@Keep
@Parcelize
data class Tag(var tag: String = "", var bg: String? = null) : Parcelable
