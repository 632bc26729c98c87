/*
 * Extends the library divider's item offsets so the first and last items get extra outer spacing,
 * but only when the divider is not placed inside items.
 */
package com.jalbetra.finechat.find.divider

import android.graphics.Rect
import androidx.recyclerview.widget.RecyclerView
import com.youzan.titan.divider.VerticalDivider

/**
 * <pre>
 * desc   : 标签分割线
 * </pre>
 */
 public class TagVerticalDivider(builder: VerticalDivider.Builder) : VerticalDivider(builder) {

    override fun setItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {
        super.setItemOffsets(outRect, itemPosition, parent)
        if (!mPositionInsideItem) {
            if (itemPosition == 0) {
                // The first item copies its right offset to the left, so its leading edge gets the
                // same gap as its trailing edge.
                outRect.left = outRect.right
            }
            if (itemPosition == (parent.adapter?.itemCount ?: 0) - 1) {
                // The last item gets a trailing gap of one divider size.
                outRect.right = mSizeProvider.dividerSize(itemPosition, parent)
            }
        }
    }
}
