// Stand-in for com.youzan.titan TitanAdapter: a RecyclerView adapter over a data list, with one optional header and a load-more footer.
package com.youzan.titan;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lays rows out as an optional header, then the data items, then a footer that is shown only while
 * hasMore is set. Positions passed to subclasses have the header offset removed. Every data change
 * calls notifyDataSetChanged, which also clears mLoading through the registered observer.
 */
public abstract class TitanAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    static final int TYPE_HEADER = Integer.MIN_VALUE;
    static final int TYPE_FOOTER = Integer.MAX_VALUE - 1;

    protected List<T> mData;
    private View mHeaderView;
    private boolean mHasMore;
    /** A load-more was reported and no answer (new data or setHasMore) came yet. */
    boolean mLoading;

    public TitanAdapter() {
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { mLoading = false; }
            @Override public void onItemRangeInserted(int positionStart, int itemCount) { mLoading = false; }
        });
    }

    public abstract RecyclerView.ViewHolder createVHolder(ViewGroup parent, int viewType);

    public abstract void showItemView(RecyclerView.ViewHolder holder, int position);

    public abstract long getAdapterItemId(int position);

    public int getAttackItemViewType(int position) { return 0; }

    public int getAdapterItemCount() { return mData == null ? 0 : mData.size(); }

    public int getCustomHeaderNum() { return mHeaderView == null ? 0 : 1; }

    @Override
    public int getItemCount() {
        return getCustomHeaderNum() + getAdapterItemCount() + (mHasMore ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        int header = getCustomHeaderNum();
        if (position < header) return TYPE_HEADER;
        if (position - header >= getAdapterItemCount()) return TYPE_FOOTER;
        return getAttackItemViewType(position - header);
    }

    @Override
    public long getItemId(int position) {
        int type = getItemViewType(position);
        // Header and footer ids are their view-type constants, so they stay apart from the
        // positional item ids.
        return type == TYPE_HEADER || type == TYPE_FOOTER ? type : getAdapterItemId(position - getCustomHeaderNum());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            FrameLayout box = new FrameLayout(parent.getContext());
            box.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(box) {};
        }
        if (viewType == TYPE_FOOTER) {
            TextView loading = new TextView(parent.getContext());
            loading.setText("加载中…");
            loading.setGravity(Gravity.CENTER);
            int pad = (int) (12 * parent.getResources().getDisplayMetrics().density);
            loading.setPadding(pad, pad, pad, pad);
            loading.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(loading) {};
        }
        return createVHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = holder.getItemViewType();
        if (type == TYPE_HEADER) {
            ViewGroup box = (ViewGroup) holder.itemView;
            if (mHeaderView != null && mHeaderView.getParent() != box) {
                if (mHeaderView.getParent() != null) ((ViewGroup) mHeaderView.getParent()).removeView(mHeaderView);
                box.removeAllViews();
                box.addView(mHeaderView);
            }
        } else if (type != TYPE_FOOTER) {
            showItemView(holder, position - getCustomHeaderNum());
        }
    }

    public List<T> getData() { return mData; }

    public void setData(List<T> data) {
        mData = data;
        notifyDataSetChanged();
    }

    public T getItem(int position) { return mData.get(position); }

    public void addDataEnd(List<T> data) {
        if (data == null || data.isEmpty()) return;
        addAll(list().size(), data);
    }

    public void addDataEnd(T data) { addData(data, list().size()); }

    public void addDataTop(List<T> data) {
        if (data == null || data.isEmpty()) return;
        addAll(0, data);
    }

    public void addDataTop(T data) { addData(data, 0); }

    public void addData(T data, int index) { addAll(index, Collections.singletonList(data)); }

    public void remove(T data) {
        if (mData != null && mData.remove(data)) notifyDataSetChanged();
    }

    public void remove(int index) {
        mData.remove(index);
        notifyDataSetChanged();
    }

    public void clearData() {
        if (mData != null) mData.clear();
        notifyDataSetChanged();
    }

    /** Drops null entries the lists may carry. */
    protected void filterData(List<T> data) {
        if (data != null) data.removeAll(Collections.singleton(null));
    }

    public boolean hasMore() { return mHasMore; }

    public void setHasMore(boolean hasMore) {
        mLoading = false;
        if (mHasMore != hasMore) {
            mHasMore = hasMore;
            notifyDataSetChanged();
        }
    }

    public View getHeaderView() { return mHeaderView; }

    public void setHeaderView(View header) {
        mHeaderView = header;
        notifyDataSetChanged();
    }

    public void removeHeaderView() {
        if (mHeaderView == null) return;
        mHeaderView = null;
        notifyDataSetChanged();
    }

    private List<T> list() {
        if (mData == null) mData = new ArrayList<>();
        return mData;
    }

    private void addAll(int index, List<T> data) {
        if (data == list()) data = new ArrayList<>(data);
        mData.addAll(index, data);
        // Nulls are removed from the whole list after every add, so an added null vanishes; for
        // example, adding [a, null] at the end of [x] leaves [x, a].
        filterData(mData);
        notifyDataSetChanged();
    }
}
