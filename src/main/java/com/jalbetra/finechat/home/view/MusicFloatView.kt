/*
 * A floating image view that shows an animated drawable and swaps its background as
 * FloatViewHelper reports it resting on the left, resting on the right or being dragged. The
 * companion counter is shared by every instance, so callers balance show() and hide() and check
 * shouldShow() before displaying the view.
 */
package com.jalbetra.finechat.home.view

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.dorritra.framework.extension.getDimensionPixelSize
import com.jalbetra.finechat.R
import com.jalbetra.finechat.rtc.widget.FloatViewHelper

class MusicFloatView @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null) :
    AppCompatImageView(
        context!!,
        attrs
    ), FloatViewHelper.OnLocationListener {

    companion object {
        // Balance of show() and hide() calls; the view may be shown while it is not negative
        private var showCount = 0

        /**
         * The counter starts at zero, so this is true until hide() outnumbers show(); for example,
         * one show and two hides leave -1, which gives false.
         */
        fun shouldShow() = showCount >= 0

        fun hide() {
            --showCount
        }

        fun show() {
            ++showCount
        }
    }

    init {
        setImageResource(R.drawable.anim_audio_control)
        // Uses the right-side background until the first location callback arrives.
        onLocateRight()
        val padding = getDimensionPixelSize(R.dimen.padding15)
        setPadding(padding, padding, padding, padding)

        // The view is passed as both target and listener, so location callbacks come back to the
        // overrides below.
        FloatViewHelper().init(this, this)
    }

    override fun onLocateLeft() {
        setBackgroundResource(R.mipmap.ic_audio_control_bg_left)
    }

    override fun onLocateRight() {
        setBackgroundResource(R.mipmap.ic_audio_control_bg_right)
    }

    override fun onStartMove() {
        setBackgroundResource(R.mipmap.ic_audio_control_bg_center)
    }

    fun play() {
        (drawable as AnimationDrawable).start()
    }

    fun stop() {
        (drawable as AnimationDrawable).stop()
    }
}
