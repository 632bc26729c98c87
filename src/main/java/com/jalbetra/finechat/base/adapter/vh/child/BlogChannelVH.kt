/*
 * Shows the blog's sub-topic name as a tappable label, but only when both sub-topic and author are
 * present and the author's userType is 0. Tapping it opens ChannelClassificationFragment for that
 * sub-topic.
 */
package com.jalbetra.finechat.base.adapter.vh.child

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.adapter.vh.group.ChildVH
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.find.fragment.ChannelClassificationFragment
import com.jalbetra.finechat.find.model.Blog

class BlogChannelVH(itemView: View) : ChildVH(itemView) {
    override fun bind(postion: Int, blog: Blog) {
        if (blog.subTopic != null && blog.author != null && blog.author!!.userType == 0) {
            itemView.findViewById<TextView>(R.id.blogItemLocation)?.text = blog.subTopic!!.name
            itemView.findViewById<TextView>(R.id.blogItemLocation)?.visibility = View.VISIBLE
        } else {
            itemView.findViewById<TextView>(R.id.blogItemLocation)?.visibility = View.GONE
        }
        // The click listener is attached even when the label is hidden; gotoTopicDetail checks
        // subTopic again before launching.
        itemView.findViewById<TextView>(R.id.blogItemLocation)?.setOnClickListener { gotoTopicDetail(blog) }
    }
    
    private fun gotoTopicDetail(blog: Blog) {
        val args = Bundle()
        if (blog.subTopic != null) {
            val title: String = blog.subTopic!!.name!!
            args.putLong("EXTRA_SUBTOPIC_ID", blog.subTopicId)
            // The sub-topic's name is passed as "title" and its id as "item".
            CommonFragmentActivity.Launcher(itemView.context)
                    .setString("title", title)
                    .setLong("item", blog.subTopic!!.id)
                    .setFragmentCls(ChannelClassificationFragment::class.java)
                    .launch()
        }
    }
}
