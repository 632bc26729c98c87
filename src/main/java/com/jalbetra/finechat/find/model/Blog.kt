/*
 * Blog holds one feed post: its counts, author, media, location, goods and link fields, plus UI
 * state kept in body properties. It crosses Android component boundaries as a Parcelable.
 * writeToParcel and the Parcel constructor must walk the same fields in the same order, so adding,
 * removing or reordering a field means changing both together. Equality and hashing are keyed on
 * id rather than on every field, so a list can match a refreshed copy of a post to the post it
 * replaces.
 */
package com.jalbetra.finechat.find.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.bytedance.sdk.openadsdk.TTFeedAd
import com.google.gson.annotations.Expose
import com.jalbetra.finechat.mine.model.GLocation
import com.jalbetra.finechat.mine.model.Goods
import com.jalbetra.finechat.mine.model.User

/**
 * Keep stops R8 or ProGuard shrinking from removing or renaming this class and its members, which
 * reflection-based JSON mapping depends on.
 */
@Keep
data class Blog(
        val isRecommend: Int = 0,
        val subTopicId: Long = 0,
        val columnId: Long = 0,
        val videoId: Long = 0,
        val video: Video? = null,
        var isFavorite: Boolean = false,
        var likeCount: Int = 0,
        val cityId: Long = 0,
        val title: String? = "",
        val type: Int = 0,
        var uid: String? = "",
        val music: Music? = null,
        val musicId: Long = 0,
        var viewTime: Long = 0,
        val locationId: Long = 0,
        var viewCount: Int = 0,
        var id: Long = 0,
        val subTopic: SubTopic? = null,
        var author: User? = null,
        val musicRecommend: Int = 0,
        val createTime: Long = 0,
        val isSelection: Int = 0,
        val topic: Int = 0,
        var likeTime: Long = 0,
        val desc: String? = "",
        val imgs: List<Image>? = null,
        val location: Location? = null,
        val gLocation: GLocation? = null,
        val column: Column? = null,
        val img: String? = null,
        val imgWidth: Int? = 0,
        val imgHeight: Int? = 0,
        var isStick: Boolean = false,
        var goods: Goods? = null,
        var goodsId: Int? = 0,
        var goodsList: List<Goods>? = null,
        var link: Link? = null,
        var showAd: Boolean? = false,
) : Parcelable {
    /**
     * writeToParcel never writes isAd, isDelete, ad, playRecorded or childTypes, so a copy rebuilt
     * through CREATOR gets their defaults. isAd also changes equals from an id check to a
     * reference check.
     */
    var isAd: Boolean = false
    var isDelete = false  //是否是已经删除的动态
    var ad: TTFeedAd? = null
    var isFold: Boolean = true//true折叠,false展开
    var foldText: CharSequence? = null
    var blogType = 0
    var isSpokes:Boolean = false //是否是转发文章
    var isShop:Boolean = false //是否是橱窗文章
    var isCarefullyPrepared = false//是否是精心准备的
    var playRecorded = false      //视频是否已经记录过播放量（防止反复记录）
    @Expose(deserialize = false,serialize = false)
    var childTypes:MutableList<Int>? = null


    /**
     * Reads the primary constructor arguments in exactly the order writeToParcel writes them. A
     * single mismatch would shift every later read onto the wrong bytes. Booleans travel as a
     * byte, where 1 means true. Nullable Int and Boolean values use readValue, so a written null
     * comes back as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readParcelable(Video::class.java.classLoader),
        parcel.readByte() != 0.toByte(),
        parcel.readInt(),
        parcel.readLong(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readParcelable(Music::class.java.classLoader),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readInt(),
        parcel.readLong(),
        parcel.readParcelable(SubTopic::class.java.classLoader),
        parcel.readParcelable(User::class.java.classLoader),
        parcel.readInt(),
        parcel.readLong(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readLong(),
        parcel.readString(),
        parcel.createTypedArrayList(Image.CREATOR),
        parcel.readParcelable(Location::class.java.classLoader),
        parcel.readParcelable(GLocation::class.java.classLoader),
        parcel.readParcelable(Column::class.java.classLoader),
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readByte() != 0.toByte(),
        parcel.readParcelable(Goods::class.java.classLoader),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.createTypedArrayList(Goods.CREATOR),
        parcel.readParcelable(Link::class.java.classLoader),
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean
    ) {
        // These six body properties come after the constructor arguments in the stream, matching
        // the tail of writeToParcel, and overwrite their declared defaults.
        isFold = parcel.readByte() != 0.toByte()
        foldText = parcel.readString()
        blogType = parcel.readInt()
        isSpokes = parcel.readByte() != 0.toByte()
        isShop = parcel.readByte() != 0.toByte()
        isCarefullyPrepared = parcel.readByte() != 0.toByte()
    }

    /**
     * Two different instances are equal when neither is an ad and both carry the same id; an
     * ad only equals itself, because super is Any's reference check.
     */
    override fun equals(other: Any?): Boolean {
        val equal = super.equals(other)
        if(!equal &&!isAd && other!=null && other is Blog && !other.isAd){
            return other.id == this.id
        }
        return equal
    }

    /**
     * Uses only the low 32 bits of id. For example, id 4294967297 hashes to 1, the same as id 1.
     * That is allowed because equal non-ad posts share an id, and an ad is equal only to itself.
     */
    override fun hashCode(): Int {
        return id.toInt()
    }

    /**
     * The order here defines the parcel layout that the Parcel constructor reads back. Nullable
     * parcelables and typed lists go through calls that record null, so the reader gets null back
     * instead of an empty object.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(isRecommend)
        parcel.writeLong(subTopicId)
        parcel.writeLong(columnId)
        parcel.writeLong(videoId)
        parcel.writeParcelable(video, flags)
        parcel.writeByte(if (isFavorite) 1 else 0)
        parcel.writeInt(likeCount)
        parcel.writeLong(cityId)
        parcel.writeString(title)
        parcel.writeInt(type)
        parcel.writeString(uid)
        parcel.writeParcelable(music, flags)
        parcel.writeLong(musicId)
        parcel.writeLong(viewTime)
        parcel.writeLong(locationId)
        parcel.writeInt(viewCount)
        parcel.writeLong(id)
        parcel.writeParcelable(subTopic, flags)
        parcel.writeParcelable(author, flags)
        parcel.writeInt(musicRecommend)
        parcel.writeLong(createTime)
        parcel.writeInt(isSelection)
        parcel.writeInt(topic)
        parcel.writeLong(likeTime)
        parcel.writeString(desc)
        parcel.writeTypedList(imgs)
        parcel.writeParcelable(location, flags)
        parcel.writeParcelable(gLocation, flags)
        parcel.writeParcelable(column, flags)
        parcel.writeString(img)
        // writeValue writes a type tag before the value, so a null imgWidth, imgHeight, goodsId or
        // showAd survives the round trip. The reader casts it back with as?.
        parcel.writeValue(imgWidth)
        parcel.writeValue(imgHeight)
        parcel.writeByte(if (isStick) 1 else 0)
        parcel.writeParcelable(goods, flags)
        parcel.writeValue(goodsId)
        parcel.writeTypedList(goodsList)
        parcel.writeParcelable(link, flags)
        parcel.writeValue(showAd)
        parcel.writeByte(if (isFold) 1 else 0)
        // Only the plain text is written, so any spans on foldText are lost after parcelling. A
        // null stays null.
        parcel.writeString(foldText?.toString())
        parcel.writeInt(blogType)
        parcel.writeByte(if (isSpokes) 1 else 0)
        parcel.writeByte(if (isShop) 1 else 0)
        parcel.writeByte(if (isCarefullyPrepared) 1 else 0)
    }

    /**
     * Returns 0 because no field carries a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up a static field named CREATOR, so the companion must keep that name to
     * rebuild Blog instances from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<Blog> {
        override fun createFromParcel(parcel: Parcel): Blog {
            return Blog(parcel)
        }

        /**
         * The array starts full of nulls, and the framework fills it by calling createFromParcel.
         */
        override fun newArray(size: Int): Array<Blog?> {
            return arrayOfNulls(size)
        }
    }


}
