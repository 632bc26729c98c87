// Stand-in for com.youzan.titan ItemClickSupport: the item click listeners TitanRecyclerView reports to.
package com.youzan.titan.internal;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;

public final class ItemClickSupport {
    public interface OnItemClickListener {
        void onItemClick(RecyclerView recyclerView, View view, int position, long id);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(RecyclerView recyclerView, View view, int position, long id);
    }
}
