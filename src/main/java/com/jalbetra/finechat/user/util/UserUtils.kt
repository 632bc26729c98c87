package com.jalbetra.finechat.user.util

import android.content.Context
import com.dorritra.framework.utils.DateUtils
import com.dorritra.framework.view.DialogView
import com.jalbetra.finechat.base.account.FCAccount

/**
 * Birthdays are kept on the server as "yyyyMMdd" and shown as "yyyy-MM-dd".
 */
object UserUtils {

    private val constellations = arrayOf(
        "摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座", "巨蟹座",
        "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座"
    )

    /** The day of each month on which the next sign begins. */
    private val edgeDays = intArrayOf(20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22)

    fun getConstellation(birthday: String): String {
        val digits = birthday.filter { it.isDigit() }
        if (digits.length < 8) return ""
        val month = digits.substring(4, 6).toInt()
        val day = digits.substring(6, 8).toInt()
        if (month !in 1..12) return ""
        return if (day < edgeDays[month - 1]) constellations[month - 1] else constellations[month]
    }

    fun birthdayShort2Long(birthday: String): String {
        val digits = birthday.filter { it.isDigit() }
        if (digits.length != 8) return birthday
        return "${digits.substring(0, 4)}-${digits.substring(4, 6)}-${digits.substring(6, 8)}"
    }

    fun birthdayLong2Short(birthday: String): String = birthday.replace("-", "")

    /**
     * True while the current account may not post; the dialog tells until when.
     */
    @JvmOverloads
    fun checkForbidPosting(context: Context, showDialog: Boolean = true): Boolean {
        val forbid = FCAccount.mInstance.curAccount?.forbidPosting ?: return false
        val diffTime = DateUtils.getDiffTime(forbid.startAt, forbid.duration)
        if (diffTime == "0秒") return false
        if (showDialog) {
            DialogView.create(context)
                .setContent("你已被禁止发帖,将在${diffTime}后解除")
                .setOnlySure()
                .show()
        }
        return true
    }
}
