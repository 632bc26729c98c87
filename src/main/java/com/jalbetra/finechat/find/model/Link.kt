package com.jalbetra.finechat.find.model

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.Parcelize

/** a shared link (e.g. a song page) */
@Keep
@Parcelize
data class Link(val id: Long? = null, val img: String? = null, val music: Music? = null) : Parcelable
