/*
 * Lists the actions a blog's "more" menu can offer, each pairing its label with a colour resource;
 * the first three entries use red and the rest use blue.
 */
package com.jalbetra.finechat.base.adapter.vh.group

import androidx.annotation.ColorRes
import com.jalbetra.finechat.R

/** The entries of a blog's "more" menu: text and colour. */
enum class BlogAction(val action: String, @ColorRes val color: Int) {
    NotSee("不看TA的动态", R.color.red),
    Report("举报", R.color.red),
    Delete("删除", R.color.red),
    Top("置顶", R.color.blue),
    UnTop("取消置顶", R.color.blue),
    Revert("恢复", R.color.blue),
    Favorite("收藏", R.color.blue),
    UnFavorite("取消收藏", R.color.blue),
    Fold("折叠", R.color.blue),
    Dislike("不感兴趣", R.color.blue)
}
