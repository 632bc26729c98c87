/*
 * Holds an image's url, waterUrl and size, parceled by hand. writeToParcel and createFromParcel
 * must keep the same field order, and a null string read back becomes empty.
 */
package com.jalbetra.finechat.find.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class Image(val url: String = "", val waterUrl: String = "", val width: Float = 0f, val height: Float = 0f) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeString(waterUrl)
        parcel.writeFloat(width)
        parcel.writeFloat(height)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Image> {
        override fun createFromParcel(parcel: Parcel) =
            Image(parcel.readString() ?: "", parcel.readString() ?: "", parcel.readFloat(), parcel.readFloat())

        override fun newArray(size: Int): Array<Image?> = arrayOfNulls(size)
    }
}
