/*
 * A parcelable column that holds only its name.
 */
package com.jalbetra.finechat.find.model

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
data class Column(val name: String = "") : Parcelable
