/*
 * Binds each blog tag into a list row, setting its name and showing its icon only when one is
 * given.
 */
package com.jalbetra.finechat.find.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.dorritra.framework.extension.loadImage
import com.jalbetra.finechat.R
import com.jalbetra.finechat.find.model.BlogTag
import com.youzan.titan.QuickAdapter
import com.youzan.titan.holder.AutoViewHolder

class TagAdapter : QuickAdapter<BlogTag>(R.layout.find_photo_wall_tag_item) {

    override fun bindView(holder: AutoViewHolder, position: Int, model: BlogTag) {
        super.bindView(holder, position, model)
        val tvTagName = holder.itemView.findViewById<TextView>(R.id.tvTagName)
        tvTagName.text = model.name
        // An empty icon hides the image view; otherwise it is made visible again, since a reused
        // row may have been hidden, before loading.
        if (model.icon.isEmpty()) {
            val ivTagIcon = holder.itemView.findViewById<ImageView>(R.id.ivTagIcon)
            ivTagIcon.visibility = View.GONE
        } else {
            val ivTagIcon = holder.itemView.findViewById<ImageView>(R.id.ivTagIcon)
            ivTagIcon.visibility = View.VISIBLE
            val iv = holder.itemView.findViewById<ImageView>(R.id.ivTagIcon)
            loadImage(iv, model.icon)
        }

    }

}
