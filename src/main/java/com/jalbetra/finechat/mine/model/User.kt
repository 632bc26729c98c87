/*
 * Holds a chat user's profile and turns its raw fields into display values: an index letter for
 * sorting by name, avatar URLs, sex text, age, a rounded distance label and client platform or
 * version checks. The index letter is worked out lazily in two cached steps, getPinyin and then
 * letter, and both are kept in private fields that are also carried through the parcel. Instances
 * pass between Android components as a Parcelable. The Parcel constructor must read values in
 * exactly the order writeToParcel writes them: first the constructor arguments, then the five body
 * properties.
 */
package com.jalbetra.finechat.mine.model

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import androidx.annotation.Keep
import com.dorritra.framework.image.ImageLoadUtil
import com.dorritra.framework.utils.DateUtils
import com.dorritra.framework.utils.TextPinyinUtil
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.util.VersionUtils
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.find.model.Image
import com.jalbetra.finechat.find.model.Location
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Keep stops the code shrinker from removing or renaming this class and its members.
 */
@Keep
open class User(
    var tag: Tag? = null,
    var blogs: List<Blog>? = null,
    var albumBlogCount: Int = 0,
    var isOpenMenu: Boolean = false,
    var stickBid: Long = 0,
    var birthday: String? = "",
    var citycode: String? = "",
    var city: City? = null,
    var uid: String? = "",
    var name: String? = "",
    var img: String? = "",
    var phone: String? = "",
    var sex: Int = 0,
    var createTime: Long = 0,
    var fcid: String? = "",
    var remark: String? = "",
    var isContact: Boolean = false,
    var isFollowMe: Boolean? = false,
    var isVip: Int = 0,
    var blogCount: Int = 0,
    var location: Location? = null,
    var gLocation: GLocation? = null,
    val imgs: List<Image>? = null,
    //距离
    var dis: Int = 0,
    var blogBlackStatus: Int = 0,
    //商品数
    var goodsCount: Int = 0,
    //是否有新商品上架
    val hasNewGoods: Boolean = false,
    var userType: Int = 0,
    //访问时间
    val visitTime: Long = 0,
    //行业
    val industry: String = "",
    //访问数
    var visitCount: Int = 0,
    var noSpeaking: NoSpeaking? = null,
    var showBirthday: Int = 0,
    var forbidPosting: ForbidPosting? = null,
    //自我介绍
    var intro: String = "",
    var sexEditable: Int = 0
) : Parcelable {

    //客户端平台，如 iOS、Android
    var platform: String? = ""

    //客户端版本号
    var appVersion: String? = ""

    var remarkForMe: String? = ""

    /**
     * 首字母
     */
    private var firstLetter: String? = ""

    /**
     * 首字母拼音
     * 类似 z
     */
    private var pinyin: String? = ""

    /**
     * Returns the cached value when it is set; otherwise works it out from the first character of
     * name. A Chinese first character is converted through TextPinyinUtil on every call and never
     * cached, and it falls back to "#" when the conversion is empty. An English first character is
     * cached as it is, so "Bob" gives "B". An empty name, or any other first character, caches
     * "#".
     */
    fun getPinyin(): String {
        if (!TextUtils.isEmpty(pinyin)) {
            return pinyin!!
        }
        var pinyin = "#"

        // 获取首字母
        if (!TextUtils.isEmpty(this.name)) {
            when {
                TextPinyinUtil.isChinaString(this.name) -> {
                    // 中文处理，结果不缓存
                    val convert = TextPinyinUtil.getInstance().convert(this.name!!.substring(0, 1))
                    // Returning here skips the write to the field, so a Chinese name is converted
                    // again on every call.
                    return if (TextUtils.isEmpty(convert)) "#" else convert
                }
                TextPinyinUtil.isEnglishString(this.name) -> {
                    // 英文处理
                    pinyin = this.name!!.substring(0, 1)
                }
                else -> {
                    // 其他情况
                    pinyin = "#"
                }
            }
        }

        // Reached for English, other and empty names. The non-empty result makes later calls
        // return at the top.
        this.pinyin = pinyin
        return this.pinyin!!
    }

    /**
     * 字母
     * @return [a-z] 或 #
     */
    val letter: String
        get() {
            // Caches the lowercased first character of getPinyin when it falls in a-z, and "#"
            // otherwise; for "Bob", "B" becomes "b". Lowercasing uses the device's default locale.
            if (!TextUtils.isEmpty(firstLetter)) {
                return firstLetter!!
            }
            // 首字母
            val first = getPinyin().substring(0, 1).lowercase(Locale.getDefault())
            // 不是字母
            firstLetter = if (!first.matches(Regex("[a-z]"))) {
                "#"
            } else {
                first
            }
            return firstLetter!!
        }

    /**
     * True only when the avatar path ends with default.jpg; img must be non-null here.
     */
    fun isDefaultAvatar(): Boolean {
        return img!!.endsWith("default.jpg")
    }

    val bigAvatar: String
        get() = ImageLoadUtil.aliAvatarBig(img)

    val smallAvatar: String
        get() = ImageLoadUtil.aliAvatarSm(img)

    /**
     * Prefers a non-empty remark and otherwise falls back to name, which must then be non-null.
     */
    val remarkOrName: String
        get() = when {
            !TextUtils.isEmpty(remark) -> remark!!
            else -> name!!
        }

    /**
     * Sex codes: 1 reads 男, 2 reads 女, and every other value, including the default 0, reads 未知.
     */
    fun getSexText(): String {
        return when (sex) {
            2 -> "女"
            1 -> "男"
            else -> "未知"
        }
    }

    /**
     * Age is computed by DateUtils from the birthday string.
     */
    fun getAge(): Int {
        return DateUtils.getCurrentAge(birthday)
    }

    fun isIOS(): Boolean {
        return "iOS" == platform
    }

    fun isAndroid(): Boolean {
        return "Android" == platform
    }

    /**
     * @param gtVersion 需要比较的目标版本号
     * @return  true: 这个User终端平台为 IOS 且 版本号 大于 目标版本号
     */
    fun isIOSGT(gtVersion: String): Boolean {
        // A null version gives false before the comparison, which needs a non-null string.
        if (appVersion == null) {
            return false
        }
        // Both checks must hold: platform must equal "iOS" exactly, and VersionUtils must rank
        // appVersion above gtVersion.
        return isIOS() && VersionUtils.versionGT(appVersion!!, gtVersion)
    }

    /**
     * @param gtVersion 需要比较的目标版本号
     * @return true: 这个User终端平台为 Android 且 版本号 大于 目标版本号
     */
    fun isAndroidGT(gtVersion: String): Boolean {
        if (appVersion == null) {
            return false
        }
        // Same rule as isIOSGT, with the platform string "Android".
        return isAndroid() && VersionUtils.versionGT(appVersion!!, gtVersion)
    }

    val isMale: Boolean
        get() = sex == 1

    /**
     * Turns dis into a label. -1 and 0 give an empty string, 1 to 99 give "100m以内", and 100 to 999
     * show whole metres, such as "350m".
     */
    val disStr: String
        get() = when {
            -1 <= dis && dis <= 0 -> {
                ""
            }
            1 <= dis && 99 >= dis -> {
                // 1-99米统一为<=100米
                "100m以内"
            }
            100 <= dis && 999 >= dis -> {
                "${dis}m"
            }
            else -> {
                // Larger values are rounded to one decimal of a kilometre. For example, 1234
                // becomes 12.34, rounds to 12 and shows "1.2km"; 1250 becomes 12.5, rounds to 13
                // and shows "1.3km".
                val disKM = (dis / 100f).roundToInt() / 10f
                "${disKM}km"
            }
        }

    /**
     * Compares this uid with the uid held by FCAccount.mInstance.
     */
    fun isSelf(): Boolean {
        return FCAccount.mInstance.uid == this.uid
    }

    /**
     * Android uses this Parcelable.Creator to rebuild User objects and arrays from a parcel;
     * newArray returns an array of nulls of the requested size.
     */
    companion object CREATOR : Parcelable.Creator<User> {
        override fun createFromParcel(parcel: Parcel): User {
            return User(parcel)
        }

        override fun newArray(size: Int): Array<User?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Reads values in the same order that writeToParcel writes them. Adding, removing or
     * reordering a field on one side without the other shifts every later read. Booleans travel as
     * a byte, where any nonzero value means true, and the two lists are rebuilt through the Blog
     * and Image creators.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(Tag::class.java.classLoader),
        parcel.createTypedArrayList(Blog),
        parcel.readInt(),
        parcel.readByte() != 0.toByte(),
        parcel.readLong(),
        parcel.readString(),
        parcel.readString(),
        parcel.readParcelable(City::class.java.classLoader),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readLong(),
        parcel.readString(),
        parcel.readString(),
        parcel.readByte() != 0.toByte(),
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readParcelable(Location::class.java.classLoader),
        parcel.readParcelable(GLocation::class.java.classLoader),
        parcel.createTypedArrayList(Image),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readByte() != 0.toByte(),
        parcel.readInt(),
        parcel.readLong(),
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readParcelable(NoSpeaking::class.java.classLoader),
        parcel.readInt(),
        parcel.readParcelable(ForbidPosting::class.java.classLoader),
        parcel.readString()!!,
        parcel.readInt()
    ) {
        // The five body properties come last, matching the tail of writeToParcel, so the cached
        // pinyin and letter arrive already filled in.
        parcel.readString().apply {
            this@User.pinyin = this
        }
        parcel.readString().apply {
            this@User.firstLetter = this
        }
        parcel.readString().apply {
            this@User.platform = this
        }
        parcel.readString().apply {
            this@User.appVersion = this
        }
        parcel.readString().apply {
            this@User.remarkForMe = this
        }
    }

    /**
     * Writes the constructor fields in declaration order, then the five body properties. industry
     * and intro are non-null types, which the reader's !! on those strings relies on.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(tag, flags)
        parcel.writeTypedList(blogs)
        parcel.writeInt(albumBlogCount)
        parcel.writeByte(if (isOpenMenu) 1 else 0)
        parcel.writeLong(stickBid)
        parcel.writeString(birthday)
        parcel.writeString(citycode)
        parcel.writeParcelable(city, flags)
        parcel.writeString(uid)
        parcel.writeString(name)
        parcel.writeString(img)
        parcel.writeString(phone)
        parcel.writeInt(sex)
        parcel.writeLong(createTime)
        parcel.writeString(fcid)
        parcel.writeString(remark)
        parcel.writeByte(if (isContact) 1 else 0)
        // isFollowMe goes through writeValue, so a null is kept and read back as null by
        // readValue.
        parcel.writeValue(isFollowMe)
        parcel.writeInt(isVip)
        parcel.writeInt(blogCount)
        parcel.writeParcelable(location, flags)
        parcel.writeParcelable(gLocation, flags)
        parcel.writeTypedList(imgs)
        parcel.writeInt(dis)
        parcel.writeInt(blogBlackStatus)
        parcel.writeInt(goodsCount)
        parcel.writeByte(if (hasNewGoods) 1 else 0)
        parcel.writeInt(userType)
        parcel.writeLong(visitTime)
        parcel.writeString(industry)
        parcel.writeInt(visitCount)
        parcel.writeParcelable(noSpeaking, flags)
        parcel.writeInt(showBirthday)
        parcel.writeParcelable(forbidPosting, flags)
        parcel.writeString(intro)
        parcel.writeInt(sexEditable)
        parcel.writeString(pinyin)
        parcel.writeString(firstLetter)
        parcel.writeString(platform)
        parcel.writeString(appVersion)
        parcel.writeString(remarkForMe)
    }

    /**
     * Zero declares that the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }
}
