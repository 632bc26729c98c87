package com.jalbetra.finechat.base.util

object CountUtils {
    // Shortens counts: "w" suffix for ten-thousands, "k" suffix for thousands
    fun getShortCount(count: Int, decimals: Int = 1): String {
        return when {
            count >= 10000 -> "%.${decimals}fw".format(count / 10000f)
            // Rounding can overshoot: 9999 formats as 10.0k, not 1.0w.
            count >= 1000 -> "%.${decimals}fk".format(count / 1000f)
            else -> count.toString()
        }
    }
}
