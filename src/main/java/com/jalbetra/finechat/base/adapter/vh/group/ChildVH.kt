/*
 * Base holder for child rows, where each subclass fills its view from a Blog and the row's
 * position.
 */
package com.jalbetra.finechat.base.adapter.vh.group

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.jalbetra.finechat.find.model.Blog

abstract class ChildVH(itemView: View) : RecyclerView.ViewHolder(itemView) {

    abstract fun bind(postion: Int, blog: Blog)
}
