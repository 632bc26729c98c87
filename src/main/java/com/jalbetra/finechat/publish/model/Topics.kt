/*
 * Channel topic passed between screens as a Parcelable written by hand. Fields are written and
 * read in the same order. The nullable unreadNum and subscribe go through writeValue/readValue so
 * a null comes back as null. id and blogCount use fixed-width writes, and a null name reads back
 * as empty.
 */
package com.jalbetra.finechat.publish.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

/** A channel a blog can be published in. */
@Keep
data class Topics(
    val id: Long = 0,
    val name: String = "",
    val cover: String? = null,
    val text: String? = null,
    val unreadNum: Long? = null,
    var subscribe: Boolean? = null,
    val blogCount: Int = 0
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(name)
        parcel.writeString(cover)
        parcel.writeString(text)
        parcel.writeValue(unreadNum)
        // subscribe is a var, so its current value is the one written.
        parcel.writeValue(subscribe)
        parcel.writeInt(blogCount)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Topics> {
        override fun createFromParcel(parcel: Parcel) = Topics(
            parcel.readLong(),
            parcel.readString() ?: "",
            parcel.readString(),
            parcel.readString(),
            parcel.readValue(Long::class.java.classLoader) as? Long,
            parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
            parcel.readInt()
        )

        override fun newArray(size: Int): Array<Topics?> = arrayOfNulls(size)
    }
}
