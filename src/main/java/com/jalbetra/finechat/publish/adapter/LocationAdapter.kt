/*
 * Shows PoiItem map points as fixed-height rows, each giving the item's title and snippet.
 * createVHolder builds the row through createItemView and wraps it in an AutoViewHolder.
 * showItemView then fills that holder from the data entry at the given position.
 */
package com.jalbetra.finechat.publish.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.services.core.PoiItem
import com.dorritra.framework.utils.ScreenUtil
import com.jalbetra.finechat.R
import com.youzan.titan.TitanAdapter
import com.youzan.titan.holder.AutoViewHolder

class LocationAdapter : TitanAdapter<PoiItem>() {
    override fun createVHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        val view = this.createItemView(context)
        return AutoViewHolder(view)
    }

    fun createItemView(context: Context): View? {
        val itemView = View.inflate(context, R.layout.location_list_item, null)
        // Width -1 is MATCH_PARENT, so each row spans the list. The height is what
        // ScreenUtil.dip2px gives for 50. It is set here because the view was inflated with no
        // parent and so has no layout params.
        itemView.layoutParams = RecyclerView.LayoutParams(
            -1,
            ScreenUtil.dip2px(context, 50.0f)
        )
        return itemView
    }

    override fun showItemView(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because createVHolder only returns AutoViewHolder instances.
        val viewHolder = holder as AutoViewHolder
        val item = this.data[position]
        val titleView = viewHolder.getTextView(R.id.location_title)
        val descView = viewHolder.getTextView(R.id.location_desc)
        titleView.text = item.title
        descView.text = item.snippet
    }

    /**
     * The id is the position itself, so an item's id shifts when items before it are added or
     * removed.
     */
    override fun getAdapterItemId(position: Int): Long {
        return position.toLong()
    }
}
