/*
 * Builds an audio row from three child views and refreshes it from the owner's playback position.
 * Play and pause clicks go to the Callback, and the owner then calls onStart, onPause or
 * onComplete. While playing, a ticker reads getProgress every 200 ms and redraws. showProgress
 * turns a position into the waveform's played fraction and the remaining time. The duration comes
 * from whichever of updateMusic and updateWave ran last.
 */
package com.jalbetra.finechat.base.widget.music

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.jalbetra.finechat.find.model.Music

/** An audio row: play/pause button, waveform (the played part highlighted) and the time left. */
class MusicPlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    interface Callback {
        fun onPlayClick()
        fun onPauseClick()
        /** position in ms */
        fun getProgress(): Int
    }

    private val playView = ImageView(context)
    private val waveView = WaveView(context)
    private val timeView = TextView(context)
    private var callback: Callback? = null
    private var durationMs = 0L
    /**
     * Decides what a button click asks for and whether the ticker re-posts itself.
     */
    private var playing = false

    private val ticker = object : Runnable {
        override fun run() {
            showProgress(callback?.getProgress() ?: 0)
            // Stops re-posting once onPause clears playing; the removeCallbacks there also drops a
            // run already pending.
            if (playing) postDelayed(this, 200)
        }
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        playView.setImageResource(android.R.drawable.ic_media_play)
        // The click only asks the callback; the icon and playing change when the owner calls
        // onStart or onPause.
        playView.setOnClickListener { if (playing) callback?.onPauseClick() else callback?.onPlayClick() }
        addView(playView)
        addView(waveView, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        addView(timeView)
        showProgress(0)
    }

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    fun updateMusic(music: Music?) {
        durationMs = music?.duration ?: 0
        showProgress(0)
    }

    /** wave: one level 0..255 per sample */
    fun updateWave(wave: List<Int>, durationMs: Long) {
        // Copied, so later changes to the caller's list do not alter the drawing.
        waveView.wave = wave.toList()
        this.durationMs = durationMs
        showProgress(0)
    }

    fun enableClick(enable: Boolean) {
        playView.isEnabled = enable
    }

    fun onStart() {
        playing = true
        playView.setImageResource(android.R.drawable.ic_media_pause)
        // Removing first keeps a repeated onStart from running two tickers at once.
        removeCallbacks(ticker)
        post(ticker)
    }

    fun onPause() {
        playing = false
        playView.setImageResource(android.R.drawable.ic_media_play)
        removeCallbacks(ticker)
    }

    fun onComplete() {
        onPause()
        showProgress(0)
    }

    private fun showProgress(progressMs: Int) {
        // Played fraction, e.g. 30000 of 120000 ms gives 0.25; a zero duration shows nothing as
        // played.
        waveView.progress = if (durationMs > 0) progressMs.toFloat() / durationMs else 0f
        waveView.invalidate()
        // Remaining whole seconds, rounded up: 120000 - 30500 = 89500 ms gives (89500 + 999) /
        // 1000 = 90, shown as 1:30. A position past the end shows 0:00.
        val left = ((durationMs - progressMs).coerceAtLeast(0) + 999) / 1000
        timeView.text = String.format("%d:%02d", left / 60, left % 60)
    }

    private class WaveView(context: Context) : View(context) {
        var wave: List<Int> = emptyList()
        var progress = 0f
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        override fun onDraw(canvas: Canvas) {
            val played = Color.parseColor("#FF5A5F")
            if (wave.isEmpty()) { // no levels: a plain progress line
                paint.color = Color.LTGRAY
                canvas.drawRect(0f, height * 0.45f, width.toFloat(), height * 0.55f, paint)
                paint.color = played
                canvas.drawRect(0f, height * 0.45f, width * progress, height * 0.55f, paint)
                return
            }
            // Each level gets an equal slot, and its bar fills 80% of that slot, leaving a gap.
            val barWidth = width.toFloat() / wave.size
            wave.forEachIndexed { i, level ->
                paint.color = if (i < wave.size * progress) played else Color.LTGRAY
                // Level 0 still draws 10% of the height and 255 draws all of it, centred
                // vertically.
                val h = height * (0.1f + 0.9f * level / 255f)
                canvas.drawRect(i * barWidth, (height - h) / 2, (i + 0.8f) * barWidth, (height + h) / 2, paint)
            }
        }
    }
}
