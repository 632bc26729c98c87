// Stand-in for com.youzan.titan VerticalDivider: a line right of each item of a row.
package com.youzan.titan.divider;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;

public class VerticalDivider extends FlexibleDivider {
    public VerticalDivider(Builder builder) {
        super(builder);
    }

    @Override
    protected void setItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        outRect.set(0, 0, mPositionInsideItem ? 0 : mSizeProvider.dividerSize(itemPosition, parent), 0);
    }

    @Override
    protected Rect getDividerBound(View child, int size) {
        int left = mPositionInsideItem ? child.getRight() - size : child.getRight();
        return new Rect(left, child.getTop(), left + size, child.getBottom());
    }

    public static class Builder extends FlexibleDivider.Builder<Builder> {
        public Builder(Context context) { super(context); }
    }
}
