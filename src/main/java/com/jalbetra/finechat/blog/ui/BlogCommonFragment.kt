/*
 * Shows a blog list filtered by column, location and subtopic ids taken from the fragment
 * arguments; the base list fragment calls createBlogListVM to get the filtered view model.
 */
package com.jalbetra.finechat.blog.ui

import androidx.lifecycle.ViewModelProviders
import com.jalbetra.finechat.blog.vm.BlogCommonVM
import com.jalbetra.finechat.find.remote.resp.BlogListResp

class BlogCommonFragment : BaseBlogListFragment<BlogCommonVM>() {

    companion object {

        const val EXTRA_COLUMN_ID = "EXTRA_COLUMN_ID"
        const val EXTRA_LOCATION_ID = "EXTRA_LOCATION_ID"
        const val EXTRA_SUBTOPIC_ID = "EXTRA_SUBTOPIC_ID"

        fun newInstance(): BlogCommonFragment {
            return BlogCommonFragment().apply {
            }
        }
    }

    override fun createBlogListVM(): BlogCommonVM {
        return ViewModelProviders.of(this).get(BlogCommonVM::class.java).apply {
            // getLong returns 0 for a missing key, so an id is null only when there is no
            // arguments bundle at all.
            columnId = arguments?.getLong(EXTRA_COLUMN_ID)
            locationId = arguments?.getLong(EXTRA_LOCATION_ID)
            subTopicId = arguments?.getLong(EXTRA_SUBTOPIC_ID)
        }
    }

    override fun onRefreshSuccess(it: BlogListResp) {

    }
}
