/*
 * Drives a simpler overlay from its own layout. Playback state callbacks hide the cover image,
 * start or cancel the inherited progress timer and put the progress view into its loading display.
 * updateProgress feeds the progress view position over duration as a fraction. There is no tap
 * handling: restart_or_pause is only ever hidden here and is exposed through getRestartButton for
 * callers to manage.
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
open class DouyinVideoPlayerController(context: Context) : NiceVideoPlayerController(context) {
    private val mContext: Context = context

    init {
        LayoutInflater.from(mContext).inflate(R.layout.video_palyer_controller_dy, this, true)
       }

    override fun imageView(): ImageView {
        return findViewById<View>(R.id.image) as ImageView
    }


    /**
     * The cast throws ClassCastException if the layout's restart_or_pause view is not an
     * ImageView.
     */
    fun getRestartButton(): ImageView {
        return findViewById<View>(R.id.restart_or_pause) as ImageView
    }


    /**
     * Unlike the blog controller, reset also hides restart_or_pause, so a reused controller starts
     * with only the cover image showing.
     */
    override fun reset() {
        findViewById<View>(R.id.image).setVisibility(View.VISIBLE)
        findViewById<View>(R.id.restart_or_pause).setVisibility(View.GONE)

        cancelUpdateProgressTimer()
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

    override fun onPlayStateChanged(playState: Int) {
        if (playState == 6) {
            this.findViewById<DouyinVideoProgressView>(R.id.progress).onLoading()
        }

        // States 1 and 6 switch the progress view to loading; states not listed change nothing.
        when (playState) {
            -1 -> cancelUpdateProgressTimer()
            0 -> {
                findViewById<View>(R.id.image).setVisibility(View.GONE)
            }
            1 -> {
                 this.findViewById<DouyinVideoProgressView>(R.id.progress).onLoading()
            }
            2 -> startUpdateProgressTimer()
            3 -> {
                findViewById<View>(R.id.image).setVisibility(View.GONE)
                findViewById<View>(R.id.restart_or_pause).setVisibility(View.GONE)

            }
            6 -> {
                this.findViewById<DouyinVideoProgressView>(R.id.progress).onLoading()
            }
            7 -> cancelUpdateProgressTimer()
        }
    }

    override fun onPlayModeChanged(playMode: Int) {

    }

    override fun setLenght(length: Long) {
    }


    override fun updateProgress() {
        val position = mNiceVideoPlayer.getCurrentPosition()
        // Example: 45000 ms of 90000 ms gives 0.5; a zero duration gives NaN or Infinity rather
        // than an exception.
        val progress = position.toFloat() / mNiceVideoPlayer.getDuration().toFloat()

        val seekBar = findViewById<DouyinVideoProgressView>(R.id.progress)

        seekBar.onProgress(progress)
    }
}
