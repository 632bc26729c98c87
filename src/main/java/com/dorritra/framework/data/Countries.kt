/*
 * Carries a country's cn, en and phone_code strings, and lets it be written to and rebuilt from an
 * Android Parcel.
 */
package com.dorritra.framework.data

import androidx.annotation.Keep

@Keep
data class Countries(val cn: String, val en: String, val phone_code: String) : android.os.Parcelable {
    /**
     * Reads the three fields in the same order writeToParcel writes them; a null string read from
     * the parcel throws.
     */
    constructor(parcel: android.os.Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!
    ) {
    }

    override fun writeToParcel(parcel: android.os.Parcel, flags: Int) {
        parcel.writeString(cn)
        parcel.writeString(en)
        parcel.writeString(phone_code)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : android.os.Parcelable.Creator<Countries> {
        override fun createFromParcel(parcel: android.os.Parcel): Countries {
            return Countries(parcel)
        }

        override fun newArray(size: Int): Array<Countries?> {
            return arrayOfNulls(size)
        }
    }
}
