/*
 * Holds a recommended user and their blogs and can be sent through an Android Parcel, writing
 * blogs before user. Equality and hashing look only at the user's uid.
 */
package com.jalbetra.finechat.home.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.mine.model.User

/**
 * Desc 推荐用户
 */
@Keep
data class RecommendUser(
    var blogs: ArrayList<Blog>?,
    var user: User?
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.createTypedArrayList(Blog.CREATOR),
        parcel.readParcelable(User::class.java.classLoader)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(blogs)
        parcel.writeParcelable(user, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RecommendUser> {
        override fun createFromParcel(parcel: Parcel): RecommendUser {
            return RecommendUser(parcel)
        }

        override fun newArray(size: Int): Array<RecommendUser?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * The same instance is equal; otherwise entries match on user uid alone, ignoring blogs, so
     * two entries whose users or uids are null also count as equal.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            super.equals(other) -> true
            other is RecommendUser
                    && user?.uid == other.user?.uid
            -> true
            else -> false
        }
    }

    /**
     * Uses only the uid, or 0 when it is null, so it agrees with equals.
     */
    override fun hashCode(): Int {
        return user?.uid?.hashCode() ?: 0
    }
}
