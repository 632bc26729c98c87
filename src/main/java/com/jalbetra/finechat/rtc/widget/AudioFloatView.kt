/*
 * A text view used as the floating audio-call badge: image background, small green text at the
 * bottom centre, drag and edge-snap handling from FloatViewHelper, and the waiting-for-answer text
 * until onTimer replaces it with whatever string the caller passes.
 */
package com.jalbetra.finechat.rtc.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import com.dorritra.framework.extension.getColor
import com.dorritra.framework.extension.getDimensionPixelSize
import com.dorritra.framework.extension.setPaddingBottom
import com.jalbetra.finechat.R

class AudioFloatView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    init {
        setBackgroundResource(R.mipmap.ic_call_audio_float)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getDimensionPixelSize(R.dimen.text_size_least_small).toFloat())
        setTextColor(getColor(R.color.green))
        setPaddingBottom(getDimensionPixelSize(R.dimen.padding15))
        gravity = Gravity.CENTER or Gravity.BOTTOM
        // The helper casts the layout params to WindowManager.LayoutParams on every touch, so this
        // view must be added through a WindowManager before it is touched.
        FloatViewHelper().init(this)
        setText(R.string.call_waiting_answer)
    }

    fun onTimer(time: String) {
        text = time
    }
}
