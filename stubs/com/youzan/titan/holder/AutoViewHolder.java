// Stand-in for com.youzan.titan AutoViewHolder: a ViewHolder that finds (and remembers) its item's views by id.
package com.youzan.titan.holder;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

public class AutoViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> mViews = new SparseArray<>();

    public AutoViewHolder(View itemView) {
        super(itemView);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T get(int id) {
        View v = mViews.get(id);
        if (v == null) {
            v = itemView.findViewById(id);
            mViews.put(id, v);
        }
        return (T) v;
    }

    public TextView getTextView(int id) { return get(id); }

    public ImageView getImageView(int id) { return get(id); }

    public void setTextView(int id, CharSequence text) { getTextView(id).setText(text); }
}
