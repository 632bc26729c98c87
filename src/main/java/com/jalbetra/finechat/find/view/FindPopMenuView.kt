/*
 * The popup's content view: it inflates a layout holding a RecyclerView and up and down arrow
 * views, and adds line-colored dividers between items. Callers hand in the adapter and click
 * listener, then call setTriangle to choose the arrow and its horizontal offset. setTriangle also
 * sets this view's pivot, which the popup's scale animations read. contentHeight estimates the
 * full height from the arrow and the item count, and the downward arrow uses it as its pivot.
 */
package com.jalbetra.finechat.find.view

import android.content.Context
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.dorritra.framework.extension.getColor
import com.dorritra.framework.extension.getDimensionPixelSize
import com.dorritra.framework.utils.ScreenUtil
import com.jalbetra.finechat.R
import com.youzan.titan.TitanRecyclerView
import com.youzan.titan.divider.HorizontalDivider
import com.youzan.titan.internal.ItemClickSupport
import kotlinx.android.synthetic.main.find_pop_menu.view.*

class FindPopMenuView(context: Context) : ConstraintLayout(context) {

    init {
        View.inflate(context, R.layout.find_pop_menu, this)
        val divider = HorizontalDivider.Builder(context)
            .color(getColor(R.color.line_color))
            .size(context.getDimensionPixelSize(R.dimen.line))
        recyclerView.addItemDecoration(divider.build())
    }

    fun <VH : RecyclerView.ViewHolder> setAdapter(adapter: RecyclerView.Adapter<VH>) {
        recyclerView.adapter = adapter
    }

    fun setTriangle(up: Boolean, left: Int) {
        // Both arrows are hidden first, so after repeated calls only the chosen one shows.
        triangleUp.visibility = View.GONE
        triangleDown.visibility = View.GONE

        val trangle = if (up) triangleUp else triangleDown
        trangle.visibility = View.VISIBLE
        (trangle.layoutParams as ConstraintLayout.LayoutParams).marginStart = left

        // Scale animations grow out of the triangle's tip
        pivotX = left.toFloat()
        if (up){
            // An upward arrow sits at the top, so scaling is anchored at the top edge.
            pivotY = 0f
        } else {
            // Uses the estimated contentHeight instead of the laid-out height to anchor scaling at
            // the bottom edge.
            pivotY = contentHeight.toFloat()
        }

    }


    fun setOnItemClickListener(onItemClickListener: ItemClickSupport.OnItemClickListener) {
        recyclerView.setOnItemClickListener(onItemClickListener)
    }

    // Triangle height plus a fixed 70dp per menu item
    val contentHeight : Int
        get() {
            // Measured unconstrained so measuredHeight is available without a layout pass.
            // triangleUp's height is used for either arrow direction.
            triangleUp.measure(
                MeasureSpec.makeMeasureSpec(
                    0,
                    MeasureSpec.UNSPECIFIED
                ),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            )
            return if (recyclerView.adapter == null) {
                triangleUp.measuredHeight
            } else {
                // For example, a 24px arrow and 3 items at 3x density give 24 + 210 × 3 = 654px.
                triangleUp.measuredHeight + ScreenUtil.dp2px(70f) * recyclerView.adapter!!.itemCount
            }
        }
}
