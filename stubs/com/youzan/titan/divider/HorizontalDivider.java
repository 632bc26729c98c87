// Stand-in for com.youzan.titan HorizontalDivider: a line under each item of a list.
package com.youzan.titan.divider;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;

public class HorizontalDivider extends FlexibleDivider {
    protected HorizontalDivider(Builder builder) {
        super(builder);
    }

    @Override
    protected void setItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        outRect.set(0, 0, 0, mPositionInsideItem ? 0 : mSizeProvider.dividerSize(itemPosition, parent));
    }

    @Override
    protected Rect getDividerBound(View child, int size) {
        int top = mPositionInsideItem ? child.getBottom() - size : child.getBottom();
        return new Rect(child.getLeft(), top, child.getRight(), top + size);
    }

    public static class Builder extends FlexibleDivider.Builder<Builder> {
        public Builder(Context context) { super(context); }

        public HorizontalDivider build() { return new HorizontalDivider(this); }
    }
}
