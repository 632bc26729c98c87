/*
 * Drives a blog-style video overlay inflated from its own layout. Playback state callbacks show or
 * hide the cover image and restart_or_pause, and start or cancel the inherited progress timer.
 * updateProgress turns position over duration into a fraction for the progress view. A tap starts
 * or restarts playback through NiceVideoPlayerManager and briefly shows the mute icon. Whether the
 * tap toggles or clears mute depends on whether restart_or_pause was visible, so
 * onPlayStateChanged and the click handler share that view's visibility as state.
 */
package com.dorritra.framework.player.nice

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import com.dorritra.framework.R
import com.dorritra.framework.player.nice.view.DouyinVideoProgressView

/**
 * 普通视频播放控制器
 */
open class BlogVideoPlayerController(context: Context) : NiceVideoPlayerController(context) {
    private val mContext: Context = context

    init {
        // Attaching to this with attachToRoot true makes the layout's views children of the
        // controller, so every later findViewById here resolves against them.
        LayoutInflater.from(mContext).inflate(R.layout.video_palyer_controller_blog, this, true)

        val seekBar = findViewById<DouyinVideoProgressView>(R.id.progress)
        // Clears the progress view's background so only what the view draws itself shows.
        seekBar.setBackground(null)

        setOnClickListener {
            // Read before any playback call, so it records whether restart_or_pause was showing at
            // the moment of the tap; the mute branch below uses this snapshot.
            var selected: Boolean = findViewById<View>(R.id.restart_or_pause).visibility == View.VISIBLE
            if (mNiceVideoPlayer != null) {
                // Completed and paused both restart and idle starts, each after resumeStop on the
                // manager; any other state leaves playback alone.
                if (mNiceVideoPlayer.isCompleted()) {
                    NiceVideoPlayerManager.instance().resumeStop()
                    mNiceVideoPlayer.restart()
                } else if (mNiceVideoPlayer.isPaused()) {
                    NiceVideoPlayerManager.instance().resumeStop()
                    mNiceVideoPlayer.restart()
                } else if (mNiceVideoPlayer.isIdle()) {

                    NiceVideoPlayerManager.instance().resumeStop()
                    mNiceVideoPlayer.start()

                }
            }

            // Removing the pending hide before reposting restarts the 3000 ms countdown, so rapid
            // taps keep the icon visible until 3 s after the last one.
            handler.removeCallbacks(hideMuteRunnable)
            findViewById<View>(R.id.mute).visibility = View.VISIBLE
            handler.postDelayed(hideMuteRunnable, 3000)

            if (mNiceVideoPlayer == null) return@setOnClickListener
            // Example: with restart_or_pause gone, a tap flips mute and swaps the icon; with it
            // visible, the tap forces sound on and shows the open icon.
            if (!selected) {

                if (mNiceVideoPlayer.isMute()) {
                    mNiceVideoPlayer.setMute(false)
                    findViewById<ImageView>(R.id.mute).setImageResource(R.mipmap.ic_video_muted_open)
                } else {
                    mNiceVideoPlayer.setMute(true)
                    findViewById<ImageView>(R.id.mute).setImageResource(R.mipmap.ic_video_muted_close)

                }
            } else {
                mNiceVideoPlayer.setMute(false)
                findViewById<ImageView>(R.id.mute).setImageResource(R.mipmap.ic_video_muted_open)
            }
        }
    }

    private val hideMuteRunnable = Runnable { findViewById<View>(R.id.mute).visibility = View.GONE }

    /**
     * Returns early when the view has no handler, as before it is attached to a window; otherwise
     * shows the icon matching the player's current mute state and schedules the same 3000 ms hide
     * as a tap.
     */
    fun showMute() {
        if (handler == null) {
            return
        }
        handler.removeCallbacks(hideMuteRunnable)
        findViewById<View>(R.id.mute).visibility = View.VISIBLE
        if (mNiceVideoPlayer.isMute()) {
            findViewById<ImageView>(R.id.mute).setImageResource(R.mipmap.ic_video_muted_close)
        } else {
            findViewById<ImageView>(R.id.mute).setImageResource(R.mipmap.ic_video_muted_open)

        }
        handler.postDelayed(hideMuteRunnable, 3000)


    }

    override fun imageView(): ImageView {
        return findViewById<View>(R.id.image) as ImageView
    }

    /**
     * Brings the cover image back and stops progress updates; restart_or_pause keeps whatever
     * visibility it had.
     */
    override fun reset() {
        findViewById<View>(R.id.image).setVisibility(View.VISIBLE)
        cancelUpdateProgressTimer()
    }
    override fun setNiceVideoPlayer(niceVideoPlayer: INiceVideoPlayer?) {
        super.setNiceVideoPlayer(niceVideoPlayer)
    }
    override fun setTitle(title: String?) {

    }

    override fun showChangePosition(duration: Long, newPositionProgress: Int) {

    }

    override fun hideChangePosition() {
    }

    override fun showChangeVolume(newVolumeProgress: Int) {
    }

    override fun hideChangeVolume() {
    }

    override fun showChangeBrightness(newBrightnessProgress: Int) {
    }

    override fun hideChangeBrightness() {
    }

    override fun setImage(resId: Int) {
    }

    /**
     * States not listed change nothing. Example: state 4 shows restart_or_pause, so the next tap
     * takes the unmute branch; state 3 hides it and the cover, so the next tap toggles mute
     * instead.
     */
    override fun onPlayStateChanged(playState: Int) {
        when (playState) {
            -1 -> cancelUpdateProgressTimer()
            0 -> {
                findViewById<View>(R.id.image).setVisibility(View.GONE)
            }
            2 -> startUpdateProgressTimer()
            3 -> {
                findViewById<View>(R.id.image).setVisibility(View.GONE)
                findViewById<View>(R.id.restart_or_pause).setVisibility(View.GONE)

            }
            4 -> findViewById<View>(R.id.restart_or_pause).setVisibility(View.VISIBLE)
            7 -> cancelUpdateProgressTimer()
            8 -> {
                findViewById<View>(R.id.restart_or_pause).setVisibility(View.VISIBLE)
                findViewById<View>(R.id.image).setVisibility(View.VISIBLE)
            }
        }
    }

    override fun onPlayModeChanged(playMode: Int) {

    }

    override fun setLenght(length: Long) {
    }


    override fun updateProgress() {
        val position = mNiceVideoPlayer.getCurrentPosition()
        // Example: position 30000 and duration 120000 give 0.25. Float division means a zero
        // duration yields NaN or Infinity rather than throwing.
        val progress = position.toFloat() / mNiceVideoPlayer.getDuration().toFloat()

        val seekBar = findViewById<DouyinVideoProgressView>(R.id.progress)

        seekBar.onProgress(progress)
    }
}
