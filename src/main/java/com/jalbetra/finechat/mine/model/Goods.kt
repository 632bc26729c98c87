/*
 * Goods item passed between screens as a Parcelable written by hand, so isFavorite, declared
 * outside the constructor, travels with it. writeToParcel and createFromParcel must keep the same
 * field order. Nullable numbers go through writeValue/readValue so a null comes back as null, and
 * isFavorite is written last as one byte.
 */
package com.jalbetra.finechat.mine.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

/** A goods item: origin 1 Taobao, 2 JD; price in fen. */
@Keep
data class Goods(
    val origin: Int? = null,
    val price: Int? = null,
    val pic: String? = null,
    val shareUrl: String? = null,
    val id: Int? = null,
    val title: String? = null,
    val targetId: String? = null,
    val blogId: Long? = null
) : Parcelable {
    /**
     * Not a constructor property, so the data class's equals, hashCode and copy ignore it; only
     * the parcel code carries it.
     */
    var isFavorite: Boolean = false

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(origin)
        parcel.writeValue(price)
        parcel.writeString(pic)
        parcel.writeString(shareUrl)
        parcel.writeValue(id)
        parcel.writeString(title)
        parcel.writeString(targetId)
        parcel.writeValue(blogId)
        parcel.writeByte(if (isFavorite) 1 else 0)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Goods> {
        override fun createFromParcel(parcel: Parcel) = Goods(
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.readString(),
            parcel.readString(),
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.readString(),
            parcel.readString(),
            parcel.readValue(Long::class.java.classLoader) as? Long
        ).apply { isFavorite = parcel.readByte() != 0.toByte() }

        override fun newArray(size: Int): Array<Goods?> = arrayOfNulls(size)
    }
}
