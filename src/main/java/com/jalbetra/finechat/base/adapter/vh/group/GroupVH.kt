/*
 * Base holder for group rows, where subclasses fill the view from a Blog plus a group key of any
 * type, which may be null.
 */
package com.jalbetra.finechat.base.adapter.vh.group

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.jalbetra.finechat.find.model.Blog

abstract class GroupVH(itemView: View) : RecyclerView.ViewHolder(itemView) {

    abstract fun bind(groupIndex: Any?, blog: Blog)
}
