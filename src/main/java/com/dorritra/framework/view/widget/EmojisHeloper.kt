/*
 * Holds one shared, lazily created list of emoji strings read from an app string array and padded
 * with six empty entries, and wraps text in a span that sizes it to 34 dp.
 */
package com.dorritra.framework.view.widget

import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan

import com.dorritra.framework.BaseApplication
import com.dorritra.framework.R

import java.util.ArrayList

open class EmojisHeloper {
    var emojiList: MutableList<String> = ArrayList()

    companion object {
        const val EMOJI_DELETE_NAME = "EMOJI_DELETE_NAME"
        val instance: EmojisHeloper
            get() = Instance.holder
    }

    /**
     * The nested object delays building the single instance, and so reading the resource array,
     * until instance is first read.
     */
    private object Instance {
        val holder = EmojisHeloper()
    }

    init {
        initEmoji()
    }

    fun initEmoji() {
        val arr = BaseApplication.mApplication.resources.getStringArray(R.array.emoji_array);
        var newArr = ArrayList<String>()
        for (s in arr) {
            newArr.add(s)
        }
        // The real emojis are followed by six empty strings, so emojiList.size is the array length
        // plus six.
        val needAdd = 6
        for (i in 0 until needAdd) {
            newArr.add("")
        }
        emojiList.addAll(newArr)
    }

     fun addEmoji(text: String): SpannableString? {
        // Returns null for null or empty text instead of an empty span.
        if (TextUtils.isEmpty(text)) {
            return null
        }
        val emojiSpan = SpannableString(text)
        // The true flag makes 34 density-independent pixels, and the span covers the whole text.
        emojiSpan.setSpan(
            AbsoluteSizeSpan(34, true), 0, text.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return emojiSpan
    }
}
