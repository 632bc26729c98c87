/*
 * A group row holder that keeps the GroupAdapter it was built with; its bind leaves the row
 * unchanged.
 */
package com.jalbetra.finechat.base.adapter.vh.group

import android.view.View
import com.jalbetra.finechat.base.adapter.vh.GroupAdapter
import com.jalbetra.finechat.find.model.Blog

class AdVH(itemView: View, groupAdapter: GroupAdapter) : GroupVH(itemView) {

    val groupAdapter: GroupAdapter = groupAdapter
    override fun bind(groupIndex: Any?, blog: Blog) {

    }

}
