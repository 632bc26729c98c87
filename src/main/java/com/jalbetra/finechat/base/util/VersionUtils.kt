/*
 * Compares dotted numeric version strings; the four public predicates each map compareVersion's
 * result of -1, 0 or 1 to a boolean.
 */
package com.jalbetra.finechat.base.util

object VersionUtils {
    /**
     * 第一个版本高于第二个版本
     */
    fun versionGT(version1: String, version2: String): Boolean {
        return compareVersion(version1, version2) > 0
    }


    /**
     * 第一个low版本低于第二个high版本
     */
    fun versionLT(version1: String, version2: String): Boolean {
        return compareVersion(version1, version2) < 0
    }
    /**
     * 第一个low版本低于（等于）第二个high版本
     */
    fun versionLTE(version1: String, version2: String): Boolean {
        return compareVersion(version1, version2) <= 0
    }
    /**
     * old版本等于new版本
     */
    fun versionEQ(version1: String, version2: String): Boolean {
        return compareVersion(version1, version2) == 0
    }


    /**
     * 比较版本号的大小
     * @return 0代表相等，1代表左边大，-1代表右边大
     */
    private fun compareVersion(version1: String, version2: String): Int {
        // An empty string ranks below any other, even another empty one: when version1 is empty
        // the result is -1 before version2 is looked at.
        if (version1.isEmpty()) return -1
        if (version2.isEmpty()) return 1
        val lowStrs = version1.split(".")
        val highStrs = version2.split(".")
        val maxLength: Int
        val minLength: Int
        val maxLengthtemp: Int = lowStrs.size
        val minLengthtemp: Int = highStrs.size
        val sb = StringBuilder()
        if (maxLengthtemp < minLengthtemp) {
            maxLength = minLengthtemp
            minLength = maxLengthtemp
            sb.append(lowStrs)
        } else {
            maxLength = maxLengthtemp
            minLength = minLengthtemp
            sb.append(highStrs)
        }
        for (i in 0..maxLength - minLength) {
            sb.append(0)
        }
        // compare only the segments present in both versions
        for (i in 0..minLengthtemp) {
            if (i < lowStrs.size && i < highStrs.size) {
                // Segments are compared as integers, so "2.10" is above "2.9" (10 > 9 gives 1). A
                // segment that is not a number makes toInt throw NumberFormatException.
                val low = lowStrs[i].toInt()
                val high = highStrs[i].toInt()
                if (low < high) {
                    return -1
                } else if (low > high) {
                    return 1
                }
            }
        }
        // All shared segments equal gives 0 even when one version has extra segments: "1.2" and
        // "1.2.5" compare equal.
        return 0
    }

}
