// Stand-in for com.youzan.titan FlexibleDivider: the base of the list dividers (colour, size, last divider or not).
package com.youzan.titan.divider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

public abstract class FlexibleDivider extends RecyclerView.ItemDecoration {
    public interface SizeProvider {
        int dividerSize(int position, RecyclerView parent);
    }

    protected SizeProvider mSizeProvider;
    /** Dividers drawn over the items' own area instead of in offsets beside them. */
    protected boolean mPositionInsideItem;
    private final boolean mShowLastDivider;
    private final Paint mPaint = new Paint();

    protected FlexibleDivider(Builder<?> builder) {
        int size = builder.mSize;
        mSizeProvider = (position, parent) -> size;
        mShowLastDivider = builder.mShowLastDivider;
        mPaint.setColor(builder.mColor);
    }

    protected abstract void setItemOffsets(Rect outRect, int itemPosition, RecyclerView parent);

    /** Where the divider of child, size px thick, is drawn. */
    protected abstract Rect getDividerBound(View child, int size);

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (hasDivider(position, parent)) setItemOffsets(outRect, position, parent);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (hasDivider(position, parent)) {
                c.drawRect(getDividerBound(child, mSizeProvider.dividerSize(position, parent)), mPaint);
            }
        }
    }

    private boolean hasDivider(int position, RecyclerView parent) {
        if (position == RecyclerView.NO_POSITION) return false;
        return mShowLastDivider || parent.getAdapter() == null || position < parent.getAdapter().getItemCount() - 1;
    }

    @SuppressWarnings("unchecked")
    public static class Builder<B extends Builder<B>> {
        private final Context mContext;
        private int mColor = Color.LTGRAY;
        private int mSize = 2;
        private boolean mShowLastDivider;

        public Builder(Context context) { mContext = context; }

        public B color(int color) { mColor = color; return (B) this; }

        public B colorResId(int colorId) { return color(ContextCompat.getColor(mContext, colorId)); }

        public B size(int size) { mSize = size; return (B) this; }

        public B sizeResId(int sizeId) { return size(mContext.getResources().getDimensionPixelSize(sizeId)); }

        public B showLastDivider() { mShowLastDivider = true; return (B) this; }
    }
}
