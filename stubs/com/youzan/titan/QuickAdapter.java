// Stand-in for com.youzan.titan QuickAdapter: a TitanAdapter that inflates one item layout and hands each row to bindView.
package com.youzan.titan;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import com.youzan.titan.holder.AutoViewHolder;
import java.util.ArrayList;
import java.util.List;

/**
 * Inflates one layout for every row; getAdapterItemId returns the position, and bindView does
 * nothing unless overridden.
 */
public class QuickAdapter<T> extends TitanAdapter<T> {
    private final int mLayoutId;

    public QuickAdapter(int layoutId) {
        this(layoutId, new ArrayList<>());
    }

    public QuickAdapter(int layoutId, List<T> data) {
        mLayoutId = layoutId;
        mData = data;
    }

    @Override
    public RecyclerView.ViewHolder createVHolder(ViewGroup parent, int viewType) {
        return new AutoViewHolder(LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false));
    }

    @Override
    public void showItemView(RecyclerView.ViewHolder holder, int position) {
        bindView((AutoViewHolder) holder, position, getItem(position));
    }

    @Override
    public long getAdapterItemId(int position) { return position; }

    public void bindView(AutoViewHolder holder, int position, T model) {
    }
}
