/*
 * Pairs an upload key with its callback value and parcels the two as strings, callback first.
 */
package com.jalbetra.finechat.base.upload.oss.mode

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class UploadKey(
    val callback: String? = "",
    val key: String? = ""
) : Parcelable {
    /**
     * Reads callback and then key, matching writeToParcel; swapping either order would swap the
     * two values.
     */
    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(callback)
        parcel.writeString(key)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * UploadConfigInfo hands this CREATOR to createTypedArrayList to rebuild its files list.
     */
    companion object CREATOR : Parcelable.Creator<UploadKey> {
        override fun createFromParcel(parcel: Parcel): UploadKey {
            return UploadKey(parcel)
        }

        override fun newArray(size: Int): Array<UploadKey?> {
            return arrayOfNulls(size)
        }
    }
}
