/*
 * Shows a white playback progress fill over a translucent track and, when playback stalls, a
 * pulsing loading bar instead. onLoading only schedules the loading bar 500 ms ahead, and
 * onProgress cancels that schedule and the pulse, so the bar appears only if no progress arrives
 * within that window.
 */
package com.dorritra.framework.player.nice.view

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import com.dorritra.framework.R
import com.dorritra.framework.extension.resize

/**
 * 抖音短视频进度条
 */
class DouyinVideoProgressView(context: Context, attributeSet: AttributeSet)
    : RelativeLayout(context, attributeSet) {

    private val progressView = View(context)
    private val loadingView = View(context)
    private val animatorSet = AnimatorSet()

    init {
        setBackgroundResource(R.color.transparent_white)
        progressView.setBackgroundResource(R.color.white)
        loadingView.setBackgroundResource(R.color.white)
        progressView.visibility = View.GONE
        loadingView.visibility = View.GONE
        addView(progressView)
        addView(loadingView)

        // Each 500 ms cycle stretches the loading bar to twice its width and fades it to 0.1
        // alpha, repeating until the set is cancelled.
        val loadViewScaleXAnim = ObjectAnimator.ofFloat(loadingView, "scaleX", 2.0f)
        val loadViewAlphaAnim = ObjectAnimator.ofFloat(loadingView, "alpha", 1.0f, 0.1f)
        loadViewScaleXAnim.repeatCount = ValueAnimator.INFINITE
        loadViewScaleXAnim.repeatMode = ValueAnimator.RESTART
        loadViewScaleXAnim.duration = 500L
        loadViewAlphaAnim.repeatCount = ValueAnimator.INFINITE
        loadViewAlphaAnim.repeatMode = ValueAnimator.RESTART
        loadViewAlphaAnim.duration = 500L
        animatorSet.playTogether(loadViewScaleXAnim)
        animatorSet.playTogether(loadViewAlphaAnim)
    }

    fun onProgress(progress: Float) {
        // The fill width scales with the measured width: with a 300 px wide view, progress 0.5
        // gives a 150 px fill.
        progressView.resize((measuredWidth * progress).toInt(), -1)
        loadingView.visibility = View.GONE
        progressView.visibility = View.VISIBLE
        animatorSet.cancel()
        removeCallbacks(onLoadingRunnable)
    }

    private val onLoadingRunnable = Runnable {
        showOnLoading()
    }

    fun onLoading() {
        //清空进度的背后，波动一条加载栏
        postDelayed(onLoadingRunnable, 500)
    }

    private fun showOnLoading(){
        //清空进度的背后，波动一条加载栏
        progressView.visibility = View.GONE
        loadingView.visibility = View.VISIBLE
        // The loading bar is a centred third of the width, for example 100 px on a 300 px view,
        // before scaling.
        loadingView.resize(measuredWidth/3, measuredHeight)
        (loadingView.layoutParams as RelativeLayout.LayoutParams).addRule(CENTER_HORIZONTAL, 1)
        // Keeps repeated calls from restarting a pulse that is already running.
        if(!animatorSet.isRunning)
            animatorSet.start()
    }
}
