/*
 * Lists channel topics in rows that show each name. A tapped row's topic goes to the single
 * listener set through setSelectedTelevision.
 */
package com.jalbetra.finechat.publish.adapter

import android.widget.TextView
import com.jalbetra.finechat.R
import com.jalbetra.finechat.publish.model.Topics
import com.youzan.titan.QuickAdapter
import com.youzan.titan.holder.AutoViewHolder

/**
 * One row per channel (topic); a tap hands the topic to the listener.
 */
class TelevisionItemAdapter(list: List<Topics>) :
    QuickAdapter<Topics>(R.layout.television_list_item, list.toMutableList()) {

    /**
     * Null until set; taps made before then do nothing.
     */
    private var listener: onSelectedTelevision? = null

    fun setSelectedTelevision(listener: onSelectedTelevision) {
        this.listener = listener
    }

    override fun bindView(holder: AutoViewHolder?, position: Int, model: Topics?) {
        super.bindView(holder, position, model)
        holder?.get<TextView>(R.id.tvTelevisionName)?.text = model?.name
        // Set on every bind, so the click uses the row's current model; a null model ignores the
        // tap.
        holder?.itemView?.setOnClickListener {
            model?.let { listener?.onSelectedTelevisionListener(it) }
        }
    }

    interface onSelectedTelevision {
        fun onSelectedTelevisionListener(topic: Topics)
    }
}
