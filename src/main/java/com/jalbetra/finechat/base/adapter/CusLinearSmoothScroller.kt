/*
 * Smooth-scrolls a RecyclerView so that the target view ends with its decorated start at the start
 * of the layout. Once the target is laid out, onTargetFound takes the scroll distance from
 * distanceToCenter. It times that distance with the deceleration curve and issues one decelerating
 * action along whichever axis the layout manager scrolls.
 */
package com.jalbetra.finechat.base.adapter

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView

class CusLinearSmoothScroller(context: Context) : LinearSmoothScroller(context) {

    override fun onTargetFound(
        targetView: View,
        state: RecyclerView.State,
        action: Action
    ) {
        val dx = distanceToCenter(layoutManager!!, targetView, getOrientationHelper(layoutManager!!)!!)
        val time = calculateTimeForDeceleration(dx)
        // A zero distance gives zero time, so no action update is issued.
        if (time > 0) if (layoutManager!!.canScrollVertically()) action.update(0, dx, time, mDecelerateInterpolator) else action.update(
            dx,
            0,
            time,
            mDecelerateInterpolator
        )
    }


    /**
     * Returns the target's decorated start offset; for example, 120 yields a 120 px scroll that
     * brings the target's start to 0.
     */
    private fun distanceToCenter(
        layoutManager: RecyclerView.LayoutManager,
        targetView: View,
        helper: OrientationHelper
    ): Int {
        val childStart = helper.getDecoratedStart(targetView)
        val childEnd = childStart + helper.getDecoratedMeasurement(targetView)
        val containerStart: Int = helper.getDecoratedStart(targetView)
        return containerStart
    }

    private fun getOrientationHelper(manager: RecyclerView.LayoutManager): OrientationHelper? {
        return if (manager.canScrollVertically()) {
            OrientationHelper.createVerticalHelper(manager)
        } else if (manager.canScrollHorizontally()) {
            OrientationHelper.createHorizontalHelper(manager)
        } else {
            null
        }
    }
}
