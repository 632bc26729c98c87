package com.jalbetra.finechat.publish.adapter

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager

/**
 * Pager of the channel picker's group tabs; its adapter also follows the page changes.
 */
class TelevisionFragmentViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {

    private var customTouchListener: ((View, MotionEvent) -> Boolean)? = null

    fun create(fm: FragmentManager): TelevisionFragmentAdapter {
        val adapter = TelevisionFragmentAdapter(fm)
        addOnPageChangeListener(adapter)
        return adapter
    }

    /**
     * Sees every touch before the pager; returning true consumes it.
     */
    fun setOnCustomTouchListener(listener: (View, MotionEvent) -> Boolean) {
        customTouchListener = listener
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return customTouchListener?.invoke(this, ev) == true || super.dispatchTouchEvent(ev)
    }
}
