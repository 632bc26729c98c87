/*
 * Lays out a vertical frame: a fixed-height top bar, an empty-state tips view that takes the
 * remaining height, and a tab bar at the bottom. The top-bar setters forward to NavigationTopView,
 * and the tips setters act on whichever view commTips holds at that moment. Fragments are pushed
 * into the activity's content root, not into this view, and kept on the fragment manager's back
 * stack under their tag.
 */
package com.dorritra.framework.view

import android.app.Activity
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.dorritra.framework.R
import com.dorritra.framework.listener.CusOnClickListener

/**
 * A page frame of an activity: top bar, empty-state tips and bottom tab bar, and the stack of
 * fragments pushed onto the activity's content.
 */
class TabView(private val activity: Activity, private val fragmentManager: FragmentManager) : LinearLayout(activity) {
    private val topView = NavigationTopView(activity)
    /**
     * A var because setCommTips replaces it. It is inflated against this view to get layout
     * params, but inflate does not attach it.
     */
    private var commTips: View = LayoutInflater.from(activity).inflate(R.layout.default_comm_tips, this, false)
    private val tabBar = LinearLayout(activity)

    init {
        orientation = VERTICAL
        addView(topView, LayoutParams(LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.title_bar_height)))
        // A height of 0 with weight 1 makes the tips fill whatever space the top bar and tab bar
        // leave.
        addView(commTips, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(tabBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        commTips.visibility = GONE
    }

    /** Shows [fragment] over the activity's content; Back or [pop] returns to what was there. */
    fun push(fragment: Fragment, tag: String) {
        // The tag names both the fragment and its back-stack entry. commitAllowingStateLoss lets
        // this run after the activity has saved its state, though the change is then not part of
        // that saved state.
        fragmentManager.beginTransaction().add(android.R.id.content, fragment, tag).addToBackStack(tag).commitAllowingStateLoss()
    }

    fun push(fragment: Fragment, bundle: Bundle, tag: String) {
        fragment.arguments = bundle
        push(fragment, tag)
    }

    fun pop() = fragmentManager.popBackStack()

    /**
     * Pops back to the entry named tag; a flag such as FragmentManager.POP_BACK_STACK_INCLUSIVE
     * pops that entry as well.
     */
    fun pop(tag: String, flags: Int) = fragmentManager.popBackStack(tag, flags)

    fun setVisibleTabBar(isVisible: Boolean) {
        tabBar.visibility = if (isVisible) VISIBLE else GONE
    }

    fun setVisibleTop(isVisible: Boolean) {
        topView.visibility = if (isVisible) VISIBLE else GONE
    }

    fun setTitle(title: String?) = topView.setTitle(title)

    fun setTitle(title: Int) = topView.setTitle(activity.getString(title))

    fun getTopView(): NavigationTopView? = topView

    fun setLeftName(name: String?) = topView.setLeftName(name)

    fun setRightName(name: String?) = topView.setRightName(name)

    /**
     * A click listener is set even when listener is null, so the control stays clickable and does
     * nothing.
     */
    fun setOnLeftClick(listener: CusOnClickListener?) = topView.setOnLeftClick { listener?.onClick(it) }

    fun setOnRightClick(listener: CusOnClickListener?) = topView.setOnRightClick { listener?.onClick(it) }

    fun setVisibleCommTips(isVisible: Boolean) {
        commTips.visibility = if (isVisible) VISIBLE else GONE
    }

    /** Replaces the tips with the layout [layout]. */
    fun setCommTips(layout: Int) = setCommTips(LayoutInflater.from(activity).inflate(layout, this, false))

    fun setCommTips(view: View?) {
        view ?: return
        // The new view takes the old one's index and visibility, so the order top bar, tips, tab
        // bar and the shown state survive the swap. A null view leaves the tips as they are.
        val index = indexOfChild(commTips)
        removeView(commTips)
        view.visibility = commTips.visibility
        commTips = view
        addView(view, index, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    /**
     * Null when the current tips layout has no such view; the setters below then do nothing.
     */
    fun getCommTipsImg(): ImageView? = commTips.findViewById(R.id.defaultCommExceptionImg)

    fun setCommTipsImg(image: Int) {
        getCommTipsImg()?.setImageResource(image)
    }

    fun getCommTipsTxt(): TextView? = commTips.findViewById(R.id.defaultCommExceptionTxt)

    fun setCommTipsTxt(text: Int) {
        getCommTipsTxt()?.setText(text)
    }

    fun setCommTipsTxt(text: String?) {
        getCommTipsTxt()?.text = text
    }

    fun setCommTipsTxtColor(@ColorRes color: Int) {
        getCommTipsTxt()?.setTextColor(ContextCompat.getColor(activity, color))
    }

    /** Text size in sp. */
    fun setCommTipsTxtSize(size: Int) {
        getCommTipsTxt()?.setTextSize(TypedValue.COMPLEX_UNIT_SP, size.toFloat())
    }
}
