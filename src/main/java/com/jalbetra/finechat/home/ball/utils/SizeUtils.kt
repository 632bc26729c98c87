package com.jalbetra.finechat.home.ball.utils

import android.content.Context
import android.content.res.Resources

object SizeUtils {
    fun dp2px(context: Context?, dp: Float): Int =
        (dp * (context?.resources ?: Resources.getSystem()).displayMetrics.density + 0.5f).toInt()
}
