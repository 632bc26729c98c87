/*
 * Holds an optional user, that user's optional blog list and a dis number, and can be sent through
 * an Android Parcel. The Parcel constructor must read fields in the same order writeToParcel
 * writes them: blogs, then user, then dis.
 */
package com.jalbetra.finechat.home.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.find.model.Image
import com.jalbetra.finechat.mine.model.User

@Keep
data class Normal(
    var blogs: List<Blog>?,
    var user: User?,
    var dis: Long = 0
) : Parcelable {

    /**
     * Reading in any other order than writeToParcel would misread the parcel.
     */
    constructor(parcel: Parcel) : this(
        parcel.createTypedArrayList(Blog),
        parcel.readParcelable(User::class.java.classLoader),
        parcel.readLong()
    )

    /**
     * Builds a new flat list of images from all blogs on each read, skipping blogs whose imgs is
     * null; null blogs gives an empty list.
     */
    val imageSize: List<Image>
        get() {
            val imgs: MutableList<Image> = mutableListOf()
            this.blogs?.forEach {
                it.imgs?.let { img -> imgs.addAll(img) }
            }
            return imgs
        }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(blogs)
        parcel.writeParcelable(user, flags)
        parcel.writeLong(dis)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Normal> {
        override fun createFromParcel(parcel: Parcel): Normal {
            return Normal(parcel)
        }

        override fun newArray(size: Int): Array<Normal?> {
            return arrayOfNulls(size)
        }
    }
}
