/*
 * Shows one blog post as a one-item list. It reads the post id from the arguments and asks
 * SingleBlogVM for the detail, which a GroupAdapter built on BlogVM displays. The same request
 * runs when the view is created, on pull-to-refresh and from refresh(). Every response comes back
 * through the one blogResult observer, which stops the refresh and progress indicators before
 * showing the data or logging the error.
 */
package com.jalbetra.finechat.blog.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.utils.LogUtils
import com.dorritra.framework.view.refresh.interfaces.RefreshLayout
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.adapter.vh.GroupAdapter
import com.jalbetra.finechat.blog.vm.BlogVM
import com.jalbetra.finechat.blog.vm.SingleBlogVM
import com.jalbetra.finechat.find.model.Blog
import com.youzan.titan.TitanRecyclerView

/**
 * 说说详情
 **/
class SingleBlogFragment : BaseFragment() {

    /**
     * EXTRA_BLOG_ID must hold a Long, because onViewCreated casts it to a non-null Long and that
     * cast throws if the argument is absent.
     */
    companion object {
        const val EXTRA_BLOG = "EXTRA_BLOG"
        const val EXTRA_BLOG_ID = "EXTRA_BLOG_ID"
    }

    protected val singleBlogVM by lazy { ViewModelProviders.of(this).get(SingleBlogVM::class.java) }
    protected val blogVM by lazy { ViewModelProviders.of(this).get(BlogVM::class.java) }


    protected var recommendAdapter: GroupAdapter? = null

    private var blogId = 0.toLong()
    private var blog: Blog? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return setView(R.layout.fragment_common_list, false, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recommendAdapter = GroupAdapter.Builder()
            .setContext(mActivity)
            .setLifecycleOwner(this)
            .setModeVM(blogVM)
            .setSpokes(true)
            .setTitanRecyclerView(requireView().findViewById(R.id.recyclerView))
            .setMainChannel(false)
            .setFollow(false)
            .builder()
        blog = arguments?.get(EXTRA_BLOG) as Blog?
        blogId = arguments?.get(EXTRA_BLOG_ID) as Long
        requireView().findViewById<TitanRecyclerView>(R.id.recyclerView).adapter = recommendAdapter
        // The detail is a single item, so the list never asks for another page.
        requireView().findViewById<TitanRecyclerView>(R.id.recyclerView).setHasMore(false)


        singleBlogVM.getMsgBlogDetail(blogId)
        // The observer is registered after the request starts; LiveData passes its latest value to
        // a new observer, so a result that arrives first is still delivered.
        singleBlogVM.blogResult.observe(viewLifecycleOwner, Observer {
            cancelRefresh()
            hideProgressBar()
            // A null result, an error or missing data all end here, and the list keeps whatever it
            // showed before.
            if (it?.error != null || it?.data == null) {
                LogUtils.e(it?.error)
            } else {
                recommendAdapter!!.setData(mutableListOf(it.data))
            }
        })
    }

    protected fun refresh() {
        singleBlogVM.getMsgBlogDetail(blogId)
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        super.onRefresh(refreshLayout)
        singleBlogVM.getMsgBlogDetail(blogId)
    }
}
