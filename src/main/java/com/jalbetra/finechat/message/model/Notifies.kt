/*
 * Holds one notification with its sender, related post and optional topic, and makes it Parcelable
 * so it can pass between Android components. The parcel constructor must read fields in exactly
 * the order writeToParcel writes them, and CREATOR sends unparcelling to that constructor.
 */
package com.jalbetra.finechat.message.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.find.model.SubTopic
import com.jalbetra.finechat.mine.model.User

const val TYPE_CHANNEL = "topic.recommend"

@Keep
data class Notifies(
    var srcUser: User,//发送用户信息
    var uid: String?,//用户
    var title: String?,//消息提醒标题
    var text: String?,//消息提醒信息
    var bid: Long?,//动态
    var blog: Blog,//动态信息
    var srcUid: String,//发送人
    var createAt: Long?,//创建时间
    var type: String,//消息提醒的类型
    var status: Int,//notify 状态
    var id: Long?,//消息提醒id
    var topic: SubTopic?,//频道
) : Parcelable {
    /**
     * srcUser, blog, srcUid and type are non-null, so the !! calls throw if the parcel holds null
     * for them. The nullable Longs go through readValue and a safe cast, so an absent value comes
     * back as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(User::class.java.classLoader)!!,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readParcelable(Blog::class.java.classLoader)!!,
        parcel.readString()!!,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readParcelable(SubTopic::class.java.classLoader)
    )

    /**
     * writeValue stores a type tag with each nullable Long, so a null bid, createAt or id survives
     * the round trip. status is non-null, so it uses plain writeInt.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(srcUser, flags)
        parcel.writeString(uid)
        parcel.writeString(title)
        parcel.writeString(text)
        parcel.writeValue(bid)
        parcel.writeParcelable(blog, flags)
        parcel.writeString(srcUid)
        parcel.writeValue(createAt)
        parcel.writeString(type)
        parcel.writeInt(status)
        parcel.writeValue(id)
        parcel.writeParcelable(topic, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds the static CREATOR field by this name to rebuild instances and arrays.
     */
    companion object CREATOR : Parcelable.Creator<Notifies> {
        override fun createFromParcel(parcel: Parcel): Notifies {
            return Notifies(parcel)
        }

        override fun newArray(size: Int): Array<Notifies?> {
            return arrayOfNulls(size)
        }
    }
}
