/*
 * Spaces the cells of a grid below the header items, splitting the horizontal gap by span index
 * from a GridLayoutManager or StaggeredGridLayoutManager and adding a bottom gap. When a colour is
 * given, it also paints those gaps. getItemOffsets sets the space, and onDraw fills each child's
 * decorated bounds outside the child.
 */
package com.dorritra.framework.view.recycleview.divider;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Even gaps between the cells of a grid (px), optionally painted; the first headerViewCount items get none.
 */
public class GridDividerItemDecoration extends RecyclerView.ItemDecoration {
    private final int horizontal;
    private final int vertical;
    private final Paint paint;
    private int headerViewCount;

    public GridDividerItemDecoration(int size) {
        this(size, size, 0);
    }

    public GridDividerItemDecoration(int horizontal, int vertical, int color) {
        this.horizontal = horizontal;
        this.vertical = vertical;
        // A colour of 0 means no paint, so onDraw draws nothing and only the spacing is left.
        this.paint = color == 0 ? null : new Paint();
        if (paint != null) paint.setColor(color);
    }

    public int getHeaderViewCount() {
        return headerViewCount;
    }

    public void setHeaderViewCount(int headerViewCount) {
        this.headerViewCount = headerViewCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Items at adapter positions below headerViewCount return before any offset is set.
        if (parent.getChildAdapterPosition(view) < headerViewCount) return;
        // Any other layout manager counts as one column at index 0, which gives left and right
        // offsets of 0.
        int spanCount = 1;
        int column = 0;
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) manager).getSpanCount();
            column = ((GridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
        } else if (manager instanceof StaggeredGridLayoutManager) {
            spanCount = ((StaggeredGridLayoutManager) manager).getSpanCount();
            column = ((StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
        }
        // The split gives every cell the same total side space. With horizontal 30 and 3 spans,
        // column 0 gets 0/20, column 1 gets 10/10 and column 2 gets 20/0, so each totals 20 px.
        outRect.left = column * horizontal / spanCount;
        outRect.right = horizontal - (column + 1) * horizontal / spanCount;
        outRect.bottom = vertical;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (paint == null) return;
        Rect bounds = new Rect();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            parent.getDecoratedBoundsWithMargins(child, bounds);
            // The three rectangles cover the bottom gap and the left and right gaps between each
            // child and its decorated bounds.
            canvas.drawRect(bounds.left, child.getBottom(), bounds.right, bounds.bottom, paint);
            canvas.drawRect(bounds.left, bounds.top, child.getLeft(), bounds.bottom, paint);
            canvas.drawRect(child.getRight(), bounds.top, bounds.right, bounds.bottom, paint);
        }
    }
}
