/*
 * Leaves bind empty, so this row shows only its inflated layout and never reads the blog.
 */
package com.jalbetra.finechat.base.adapter.vh.child

import android.view.View
import com.jalbetra.finechat.base.adapter.vh.group.ChildVH
import com.jalbetra.finechat.find.model.Blog

/**
 * 动态-不展示任何数据
 */
class BlogEmptyVH(itemView: View) : ChildVH(itemView) {

    override fun bind(postion: Int, blog: Blog) {

    }
}
