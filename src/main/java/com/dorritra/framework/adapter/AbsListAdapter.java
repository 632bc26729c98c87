/*
 * Holds the list behind a BaseAdapter and answers count, item and id from it, leaving getView to
 * subclasses, which can inflate rows with mInflater; setList swaps the list and redraws.
 */
package com.dorritra.framework.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over a list of items; subclasses build the rows.
 */
public abstract class AbsListAdapter<T> extends BaseAdapter {
    protected List<T> mList = new ArrayList<>();
    protected LayoutInflater mInflater;

    public AbsListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void setList(List<T> list) {
        // The list must not be null: getCount reads its size.
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public T getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
