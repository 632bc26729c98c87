/*
 * Contract for a video pager host: which chrome to show, and switching between user and video
 * pages.
 */
package com.jalbetra.finechat.video

/**
 * des : 播放视频相关
 */
interface IVideoListPager {
    fun showTitle(): Boolean        // 是否显示头部视图

    fun isShowBackIcon(): Boolean   // 是否显示返回图标

    fun isShowBottomCommentView(): Boolean   // 是否显示底部评论弹框视图

    fun selectUserPage()

    fun selectVideoPage()
}
