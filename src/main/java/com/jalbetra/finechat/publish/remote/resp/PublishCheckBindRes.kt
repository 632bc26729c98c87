/*
 * Payload with one flag telling whether a phone must be bound before publishing. It is Parcelable
 * so it can travel in a Bundle; the flag is stored as a single byte.
 */
package com.jalbetra.finechat.publish.remote.resp

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class PublishCheckBindRes(
    val shouldBindPhone: Boolean = false
) : Parcelable {
    /**
     * Reads the byte written by writeToParcel. Any non-zero value becomes true, so 1 maps to true
     * and 0 to false.
     */
    constructor(parcel: Parcel) : this(
        parcel.readByte() != 0.toByte()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (shouldBindPhone) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR, which the platform looks up by name to rebuild instances
     * from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<PublishCheckBindRes> {
        override fun createFromParcel(parcel: Parcel): PublishCheckBindRes {
            return PublishCheckBindRes(parcel)
        }

        override fun newArray(size: Int): Array<PublishCheckBindRes?> {
            return arrayOfNulls(size)
        }
    }
}
