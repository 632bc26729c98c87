/*
 * Adds a divider below every RecyclerView child: getItemOffsets reserves space under each item,
 * and onDrawOver paints the divider drawable into that space across the list's padded width.
 */
package com.dorritra.framework.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorritra.framework.R;

/**
 * 分隔线装饰器
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable mDivider;

    private int mDividerHeight;//分割线高度

    public SimpleDividerItemDecoration(Context context, int orientation) {
          mDivider = ContextCompat.getDrawable(context, R.drawable.line_divider);
          // The orientation argument is stored as the divider height in pixels and is used both as
          // the bottom offset and as the drawn thickness.
          mDividerHeight = orientation;
    }

    public SimpleDividerItemDecoration(Context context, Drawable drawable, int orientation) {
        // A null drawable falls back to the line_divider resource.
        if (drawable == null)
        mDivider = ContextCompat.getDrawable(context, R.drawable.line_divider);
        else
            mDivider=drawable;
        mDividerHeight = orientation;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Replaces any offset from super with only a bottom gap of mDividerHeight, e.g. 2 gives
        // each item 2 pixels below it.
        outRect.set(0, 0, 0, mDividerHeight);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider starts below the child's bottom margin, inside the gap reserved by
            // getItemOffsets.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mDividerHeight;
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }



}
