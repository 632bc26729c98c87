/*
 * Shows a music blog list in either recent or daily-hot mode, chosen by a boolean in the fragment
 * arguments. createBlogListVM copies that flag into both the fragment and the view model. After a
 * refresh in recent mode, onRefreshSuccess picks the top music blog and posts it on the
 * LiveEventBus home channel. dailyHot is only read from the arguments inside createBlogListVM, so
 * onRefreshSuccess depends on that call having run first.
 */
package com.jalbetra.finechat.blog.ui

import android.os.Bundle
import androidx.lifecycle.ViewModelProviders
import com.jeremyliao.liveeventbus.LiveEventBus
import com.jalbetra.finechat.base.extension.getTopMusicBlog
import com.jalbetra.finechat.blog.vm.MusicVM
import com.jalbetra.finechat.find.remote.resp.BlogListResp

class BlogMusicFragment : BaseBlogListFragment<MusicVM>() {

    companion object {

        const val EXTRA_DAILY_HOT = "EXTRA_DAILY_HOT"

        fun newInstance(dailyHot: Boolean): BlogMusicFragment {
            val bundle = Bundle()
            bundle.putBoolean(EXTRA_DAILY_HOT, dailyHot)

            return BlogMusicFragment().apply {
                arguments = bundle
            }
        }
    }

    /**
     * Stays false until createBlogListVM reads the arguments.
     */
    private var dailyHot: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun createBlogListVM(): MusicVM {
        return ViewModelProviders.of(this).get(MusicVM::class.java).apply vm@{
            arguments?.apply {
                // The labels are needed because inside arguments?.apply the bare `this` is the
                // Bundle, not the fragment or the view model.
                this@BlogMusicFragment.dailyHot = this.getBoolean(EXTRA_DAILY_HOT)
                this@vm.dailyHot = this@BlogMusicFragment.dailyHot
            }
        }
    }

    override fun onRefreshSuccess(it: BlogListResp) {

        // Only the recent list posts a top blog; a refresh of the daily-hot list leaves the home
        // page alone.
        if (dailyHot) return

        val musicBlog = it.blogs.getTopMusicBlog()
        //通知首页置顶音乐动态
        musicBlog?.apply {
            LiveEventBus.get<Any>("EVENT_HOME_TOP_MUSIC_BLOG").post(this)
        }

    }
}
