/*
 * Binds a blog's title row. The title's bottom padding depends on whether a description follows
 * it, and its top padding depends on whether an image or video sits above it. The title is then
 * shown in bold black.
 */
package com.jalbetra.finechat.base.adapter.vh.child

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.dorritra.framework.extension.getDimensionPixelSize
import com.dorritra.framework.extension.isNotNullAndEmpty
import com.dorritra.framework.extension.setPaddingBottom
import com.dorritra.framework.extension.setPaddingTop
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.adapter.vh.group.ChildVH
import com.jalbetra.finechat.find.model.Blog

class BlogTitleVH(itemView: View) : ChildVH(itemView){
    override fun bind(postion: Int, blog: Blog) {
        // With no description the title gets padding6 below it. With a description its bottom
        // padding is 0.
        if (blog.desc.isNullOrEmpty()){
            itemView.findViewById<TextView>(R.id.tvTitleContent).setPaddingBottom(itemView.getDimensionPixelSize(R.dimen.padding6))
        }else{
            itemView.findViewById<TextView>(R.id.tvTitleContent).setPaddingBottom(0)
        }
        // Top padding is 0 only when imgs fails isNotNullAndEmpty and video is null. Either kind
        // of media gives padding5.
        if (!blog.imgs.isNotNullAndEmpty() && blog.video == null){
            itemView.findViewById<TextView>(R.id.tvTitleContent).setPaddingTop(0)
        }else{
            itemView.findViewById<TextView>(R.id.tvTitleContent).setPaddingTop(itemView.getDimensionPixelSize(R.dimen.padding5))
        }

        // Visibility, text, bold and colour are set again on every bind, whatever this view showed
        // before.
        itemView.findViewById<TextView>(R.id.tvTitleContent)?.isVisible = true
        itemView.findViewById<TextView>(R.id.tvTitleContent)?.let {
            it.text = blog.title
            it.paint.isFakeBoldText = true//加粗
            it.setTextColor(ContextCompat.getColor(itemView.context,R.color.black))
        }
    }


}
