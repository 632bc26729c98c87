/*
 * Channel group passed as a Parcelable written by hand. id and name are written and read in the
 * same order, and a null name reads back as an empty string.
 */
package com.jalbetra.finechat.publish.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

/** A group of channels (a tab of the channel picker). */
@Keep
data class Groups(val id: Int = 0, val name: String = "") : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Groups> {
        override fun createFromParcel(parcel: Parcel) = Groups(parcel.readInt(), parcel.readString() ?: "")

        override fun newArray(size: Int): Array<Groups?> = arrayOfNulls(size)
    }
}
