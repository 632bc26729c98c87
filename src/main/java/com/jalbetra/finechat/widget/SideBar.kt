/*
 * Extends IndexBar so that a TextView tip shows the touched letter. The tip appears when the touch
 * starts, its text follows each letter change, and it hides when the touch ends. Each letter is
 * also passed on to an OnLetterChangedListener.
 */
package com.jalbetra.finechat.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/**
 * 通讯录字母条：选中的字母显示在 letterTip 上
 */
class SideBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : IndexBar(context, attrs) {

    interface OnLetterChangedListener {
        fun onLetterChanged(letter: String?)
    }

    private var letterTip: TextView? = null

    fun setLetterTip(letterTip: TextView) {
        this.letterTip = letterTip
    }

    fun setOnLetterChangedListener(listener: OnLetterChangedListener) {
        // Replaces any listener set earlier. letterTip is read on each callback, so setLetterTip
        // can be called before or after this.
        setOnTouchingLetterChangedListener(object : OnTouchingLetterChangeListener {
            override fun onTouchingLetterChanged(s: String?) {
                letterTip?.text = s
                listener.onLetterChanged(s)
            }

            override fun onTouchingStart(s: String?) {
                letterTip?.visibility = VISIBLE
            }

            override fun onTouchingEnd(s: String?) {
                letterTip?.visibility = GONE
            }
        })
    }
}
