// Stand-in for com.youzan.titan TitanRecyclerView: a RecyclerView that reports load-more, item clicks and scrolls to listeners.
package com.youzan.titan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.youzan.titan.internal.ItemClickSupport;

public class TitanRecyclerView extends RecyclerView {
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public interface OnScrolledListener {
        void onScrolled(RecyclerView view, int dx, int dy);
    }

    public interface OnScrollStateChangedListener {
        void onScrollStateChanged(int scrollState);
    }

    private OnLoadMoreListener mOnLoadMoreListener;
    private OnScrolledListener mOnScrolledListener;
    private OnScrollStateChangedListener mOnScrollStateChangedListener;
    private ItemClickSupport.OnItemClickListener mOnItemClickListener;
    private ItemClickSupport.OnItemLongClickListener mOnItemLongClickListener;
    private Boolean mHasMore;

    private final OnClickListener mClick = v -> {
        int position = dataPosition(v);
        if (position >= 0 && mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(this, v, position, getChildItemId(v));
        }
    };

    private final OnLongClickListener mLongClick = v -> {
        int position = dataPosition(v);
        return position >= 0 && mOnItemLongClickListener != null
                && mOnItemLongClickListener.onItemLongClick(this, v, position, getChildItemId(v));
    };

    public TitanRecyclerView(Context context) {
        this(context, null);
    }

    public TitanRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override public void onChildViewAttachedToWindow(View view) { listenTo(view); }
            @Override public void onChildViewDetachedFromWindow(View view) { }
        });
    }

    public void setHasMore(Boolean hasMore) {
        mHasMore = Boolean.TRUE.equals(hasMore);
        if (getAdapter() instanceof TitanAdapter) ((TitanAdapter<?>) getAdapter()).setHasMore(mHasMore);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) { mOnLoadMoreListener = listener; }

    public void setOnScrolledListener(OnScrolledListener listener) { mOnScrolledListener = listener; }

    public void setOnScrollStateChangedListener(OnScrollStateChangedListener listener) { mOnScrollStateChangedListener = listener; }

    public ItemClickSupport.OnItemClickListener getOnItemClickListener() { return mOnItemClickListener; }

    public void setOnItemClickListener(ItemClickSupport.OnItemClickListener listener) {
        mOnItemClickListener = listener;
        for (int i = 0; i < getChildCount(); i++) listenTo(getChildAt(i));
    }

    public void setOnItemLongClickListener(ItemClickSupport.OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
        for (int i = 0; i < getChildCount(); i++) listenTo(getChildAt(i));
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        if (mHasMore != null && adapter instanceof TitanAdapter) ((TitanAdapter<?>) adapter).setHasMore(mHasMore);
        spanHeaderAndFooter();
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        spanHeaderAndFooter();
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (mOnScrolledListener != null) mOnScrolledListener.onScrolled(this, dx, dy);
        // Also called after each layout that changes the visible range: a shown footer asks for the next page.
        Adapter<?> adapter = getAdapter();
        if (mOnLoadMoreListener == null || !(adapter instanceof TitanAdapter)) return;
        TitanAdapter<?> titan = (TitanAdapter<?>) adapter;
        if (!titan.hasMore() || titan.mLoading) return;
        for (int i = 0; i < getChildCount(); i++) {
            ViewHolder holder = getChildViewHolder(getChildAt(i));
            if (holder.getItemViewType() == TitanAdapter.TYPE_FOOTER) {
                titan.mLoading = true;
                OnLoadMoreListener listener = mOnLoadMoreListener;
                post(listener::onLoadMore);
                return;
            }
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (mOnScrollStateChangedListener != null) mOnScrollStateChangedListener.onScrollStateChanged(state);
    }

    private void listenTo(View child) {
        if (dataPosition(child) < 0) return;
        if (mOnItemClickListener != null) child.setOnClickListener(mClick);
        if (mOnItemLongClickListener != null) child.setOnLongClickListener(mLongClick);
    }

    /** The child's index in the adapter's data (headers not counted), or -1 for a header, the footer or a detached view. */
    private int dataPosition(View child) {
        ViewHolder holder = getChildViewHolder(child);
        int position = holder == null ? NO_POSITION : holder.getAdapterPosition();
        if (position == NO_POSITION || !(getAdapter() instanceof TitanAdapter)) return position;
        int type = holder.getItemViewType();
        if (type == TitanAdapter.TYPE_HEADER || type == TitanAdapter.TYPE_FOOTER) return -1;
        return position - ((TitanAdapter<?>) getAdapter()).getCustomHeaderNum();
    }

    /** On a grid the header and the footer take a whole row. */
    private void spanHeaderAndFooter() {
        if (!(getLayoutManager() instanceof GridLayoutManager) || !(getAdapter() instanceof TitanAdapter)) return;
        GridLayoutManager grid = (GridLayoutManager) getLayoutManager();
        GridLayoutManager.SpanSizeLookup items = grid.getSpanSizeLookup();
        if (items instanceof FullRowLookup) return;
        grid.setSpanSizeLookup(new FullRowLookup(grid, items));
    }

    private final class FullRowLookup extends GridLayoutManager.SpanSizeLookup {
        private final GridLayoutManager grid;
        private final GridLayoutManager.SpanSizeLookup items;

        FullRowLookup(GridLayoutManager grid, GridLayoutManager.SpanSizeLookup items) {
            this.grid = grid;
            this.items = items;
        }

        @Override
        public int getSpanSize(int position) {
            Adapter<?> adapter = getAdapter();
            int type = adapter == null ? 0 : adapter.getItemViewType(position);
            if (type == TitanAdapter.TYPE_HEADER || type == TitanAdapter.TYPE_FOOTER) return grid.getSpanCount();
            return items.getSpanSize(position);
        }
    }
}
