/*
 * RecyclerView adapter that only keeps the given context: it reports zero items, binds nothing and
 * returns null from onCreateViewHolder.
 */
package com.dorritra.framework.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class RecycleViewAdapter extends RecyclerView.Adapter {
    private Context mContext;
    public RecycleViewAdapter(Context context) {
        this.mContext=context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        // With zero items, the list has no positions to create or bind holders for.
        return 0;
    }

}
