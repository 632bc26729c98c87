/*
 * Runs a BaseAdapter whose rows all come from one layout: getView inflates a row only when none is
 * recycled, then hands it with its item to convertView. Subclasses look up a row's child views
 * with get, which keeps them in a SparseArray stored as the row's tag. data replaces the list,
 * addList appends to it or refills it, and both redraw.
 */
package com.dorritra.framework.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter inflating one layout per row; subclasses fill a row in convertView.
 */
public abstract class CommAdapter<T> extends BaseAdapter {
    protected Context mContext;
    protected List<T> datas;
    private final int layoutId;

    public CommAdapter(Context context, List<T> datas, @LayoutRes int layoutId) {
        this.mContext = context;
        this.datas = datas;
        this.layoutId = layoutId;
    }

    public abstract void convertView(int position, View item, T data);

    /** The view {@code id} inside a row, looked up once per row. */
    @SuppressWarnings("unchecked")
    public <V extends View> V get(View item, @IdRes int id) {
        // The row's tag holds the id-to-view cache, so nothing else should set this row's tag;
        // e.g. the first get(row, R.id.title) runs findViewById and later calls read the array.
        SparseArray<View> views = (SparseArray<View>) item.getTag();
        if (views == null) {
            views = new SparseArray<>();
            item.setTag(views);
        }
        View view = views.get(id);
        // An id not found is cached as null, so it is searched again on the next call.
        if (view == null) {
            view = item.findViewById(id);
            views.put(id, view);
        }
        return (V) view;
    }

    public List<T> getList() {
        return datas;
    }

    /** Shows another list. */
    public void data(List<T> list) {
        datas = list;
        notifyDataSetChanged();
    }

    /** Appends a page of items, replacing the shown ones on a refresh. */
    public void addList(List<T> list, boolean isRefresh) {
        if (datas == null) datas = new ArrayList<>();
        // Clearing on refresh changes the list object itself, which may be the one passed to the
        // constructor or to data.
        if (isRefresh) datas.clear();
        datas.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list shows no rows.
        return datas == null ? 0 : datas.size();
    }

    @Override
    public T getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflating with attachToRoot false gives the row the parent's layout params while leaving
        // it to the list to add the row.
        View item = convertView != null ? convertView : LayoutInflater.from(mContext).inflate(layoutId, parent, false);
        convertView(position, item, getItem(position));
        return item;
    }
}
