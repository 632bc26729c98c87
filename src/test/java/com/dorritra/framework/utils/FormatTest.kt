/*
 * Plain JUnit tests of the formatting helpers: DateUtils' relative times, chat timestamps,
 * durations and ages, AmountUtils turning hundredths into a two-decimal string, and
 * TextPinyinUtil's initials and script checks. Most inputs are built from the current clock, so
 * expected strings depend on running now in the default locale and time zone.
 */
package com.dorritra.framework.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class FormatTest {
    /**
     * One minute in milliseconds.
     */
    private val minute = 60_000L

    @Test
    fun timeAgo() {
        val now = System.currentTimeMillis()
        assertEquals("刚刚", DateUtils.getAfterTimeStr(now))
        assertEquals("5分钟前", DateUtils.getAfterTimeStr(now - 5 * minute))
        // 180 minutes is reported as 3 hours.
        assertEquals("3小时前", DateUtils.getAfterTimeStr(now - 180 * minute))
        assertEquals("2天前", DateUtils.getAfterTimeStr(now - 2 * 1440 * minute))
        // 400 days back is past the relative range, so a plain date is expected instead.
        val old = now - 400 * 1440 * minute
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(old), DateUtils.getAfterTimeStr(old))
    }

    @Test
    fun chatTime() {
        // 00:05 on today's date; fields left unset keep their current values.
        val today = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 5) }
        // getChatTimeStr takes seconds, hence the division by 1000.
        assertEquals("00:05", DateUtils.getChatTimeStr(today.timeInMillis / 1000))
        val lastYear = Calendar.getInstance().apply { set(2020, Calendar.MARCH, 7, 9, 30) }
        // A date in an earlier year is shown with the full date before the time.
        assertEquals("2020年03月07日 09:30", DateUtils.getChatTimeStr(lastYear.timeInMillis / 1000))
    }

    @Test
    fun durations() {
        assertEquals("02:05", DateUtils.generateShortTime(125))
        // An hour or more adds an unpadded hours field: 3725 s is 1 h 2 min 5 s.
        assertEquals("1:02:05", DateUtils.generateShortTime(3725))
        assertEquals("00:59", DateUtils.formatSeconds(59))
        val nowSeconds = System.currentTimeMillis() / 1000
        assertEquals("0秒", DateUtils.getDiffTime(nowSeconds - 10, 5))
        // 3730 s is 1 h 2 min 10 s; only the start is checked, so a seconds part may follow.
        assertTrue(DateUtils.getDiffTime(nowSeconds, 3730).startsWith("1小时2分钟"))
    }

    @Test
    fun age() {
        val format = SimpleDateFormat("yyyyMMdd", Locale.US)
        // Born exactly 20 years ago today counts as 20; moving the birth a day later, so the
        // birthday is tomorrow, gives 19.
        val born = Calendar.getInstance().apply { add(Calendar.YEAR, -20) }
        assertEquals(20, DateUtils.getCurrentAge(format.format(born.time)))
        born.add(Calendar.DAY_OF_MONTH, 1)
        assertEquals(19, DateUtils.getCurrentAge(format.format(born.time)))
        assertEquals(0, DateUtils.getCurrentAge(""))
    }

    @Test
    fun amountsInYuan() {
        assertEquals("19.90", AmountUtils.changeF2Y(1990))
        assertEquals("0.05", AmountUtils.changeF2Y(5))
        assertEquals("1.00", AmountUtils.changeF2Y(100))
    }

    @Test
    fun pinyinInitials() {
        assertEquals("zs", TextPinyinUtil.getInstance().convert("张三"))
        assertEquals("a", TextPinyinUtil.getInstance().convert("阿"))
        // Latin text passes through unchanged, case kept.
        assertEquals("Ok", TextPinyinUtil.getInstance().convert("Ok"))
        assertTrue(TextPinyinUtil.isChinaString("李四"))
        assertFalse(TextPinyinUtil.isChinaString("Li"))
        assertTrue(TextPinyinUtil.isEnglishString("Li"))
        // A leading digit makes the text not count as English.
        assertFalse(TextPinyinUtil.isEnglishString("1i"))
    }
}
