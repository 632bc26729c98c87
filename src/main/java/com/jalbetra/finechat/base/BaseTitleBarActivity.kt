/*
 * Wraps each screen's layout in a RelativeLayout root that holds a BaseTitleBar. onCreate installs
 * that root as the content view, and the layout-resource setContentView then inserts the subclass
 * layout into it. The inserted layout can be placed below the title bar, and the bar can be pushed
 * down by the status bar height. initTitleBar stores those two flags and shows the bar, so it must
 * run before setContentView(layoutResID) for the flags to apply. statusBarColorSameActionBar tints
 * the status bar with the title bar's background color.
 */
package com.jalbetra.finechat.base

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.dorritra.framework.base.BaseActivity
import com.dorritra.framework.utils.SystemUtils
import com.jalbetra.finechat.R
import com.jalbetra.finechat.widget.BaseTitleBar

abstract class BaseTitleBarActivity : BaseActivity() {

    private var mRootView: RelativeLayout? = null
    private var mBelowTitleBar = true
    private var mTitleBarMarginTopByFitsSystemWindows = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mRootView =
            LayoutInflater.from(mContext).inflate(R.layout.activity_base_title_bar, null, false) as RelativeLayout
        setContentView(mRootView)
    }

    override fun setContentView(layoutResID: Int) {

        // -1 is MATCH_PARENT for both width and height.
        val layoutParams = RelativeLayout.LayoutParams(-1, -1)
        if (mBelowTitleBar) {
            layoutParams.addRule(RelativeLayout.BELOW, R.id.baseTitleBar)
        }

        // Index 0 makes the page layout the first child, so the title bar, already in the inflated
        // root, is drawn over it when the page is not placed below it.
        mRootView?.addView(LayoutInflater.from(mContext).inflate(layoutResID, null, false), 0, layoutParams)

        if (mTitleBarMarginTopByFitsSystemWindows) {
            //当设置了fitsSystemWindows后设置titleBar上边距=状态栏高度
            val baseTitleBar = findViewById<BaseTitleBar>(R.id.baseTitleBar)
            val params = baseTitleBar.layoutParams as RelativeLayout.LayoutParams
            params.setMargins(0, SystemUtils.getStatusBarHeight(mContext as Activity), 0, 0)
        }
    }

    protected fun initTitleBar(): BaseTitleBar {
        return initTitleBar(true)
    }

    protected fun initTitleBar(belowTitleBar: Boolean): BaseTitleBar {
        return initTitleBar(belowTitleBar, false)
    }

    protected fun initTitleBar(
        belowTitleBar: Boolean,
        titleBarMarginByFitsSystemWindows: Boolean
    ): BaseTitleBar {

        // These flags are read only by setContentView(layoutResID), so changing them does not move
        // content that was already added.
        mBelowTitleBar = belowTitleBar
        mTitleBarMarginTopByFitsSystemWindows = titleBarMarginByFitsSystemWindows

        findViewById<BaseTitleBar>(R.id.baseTitleBar).visibility = View.VISIBLE

        return findViewById(R.id.baseTitleBar)
    }

    fun statusBarColorSameActionBar() {
        // From API 21 the window colors the status bar directly. Older versions instead get a
        // translucent status bar with a colored view of status bar height added behind it.
        if (Build.VERSION.SDK_INT >= 21) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor =
                ContextCompat.getColor(
                    mContext ?: throw NullPointerException(),
                    findViewById<BaseTitleBar>(R.id.baseTitleBar).getTitleBackgroundColor()
                )

        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            val decorView = findViewById<ViewGroup>(android.R.id.content)
            val statusBarView = View(this)
            val statusBarParams = ViewGroup.LayoutParams(
                -1, SystemUtils.getStatusBarHeight(
                    mContext as Activity
                )
            )
            statusBarView.setBackgroundColor(
                ContextCompat.getColor(
                    mContext ?: throw NullPointerException(),
                    findViewById<BaseTitleBar>(R.id.baseTitleBar).getTitleBackgroundColor()
                )
            )

            // The first child of the content frame is the root installed in onCreate.
            // fitsSystemWindows makes it leave room for the translucent status bar, while the
            // colored view inserted at index 0 fills that strip.
            val childContainer = decorView.getChildAt(0)
            childContainer.fitsSystemWindows = true
            decorView.addView(statusBarView, 0, statusBarParams)
        }
    }
}
