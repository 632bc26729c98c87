/*
 * Describes an upload destination (bucket, endpoint, host) with a list of per-file key and
 * callback pairs, and parcels it. Fields go out and come back in a fixed order with the list
 * third, so changing one side shifts every later value.
 */
package com.jalbetra.finechat.base.upload.oss.mode

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class UploadConfigInfo(
    val bucketName: String? = "",
    val endpoint: String? = "",
    val files: List<UploadKey>? = null,
    val host: String? = ""
) : Parcelable {
    /**
     * createTypedArrayList rebuilds each element through UploadKey's CREATOR; a list written as
     * null reads back as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.createTypedArrayList(UploadKey),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(bucketName)
        parcel.writeString(endpoint)
        parcel.writeTypedList(files)
        parcel.writeString(host)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UploadConfigInfo> {
        override fun createFromParcel(parcel: Parcel): UploadConfigInfo {
            return UploadConfigInfo(parcel)
        }

        override fun newArray(size: Int): Array<UploadConfigInfo?> {
            return arrayOfNulls(size)
        }
    }
}
