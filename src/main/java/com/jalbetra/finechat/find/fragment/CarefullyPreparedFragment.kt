/*
 * Shows a scrolling list of blog posts, first seeded from a BlogEntity passed in the arguments and
 * then paged through BlogVM.blogWear. Requests go out on view creation (cursor 0), on
 * pull-to-refresh (cursor 0 with the refresh flag) and on load-more (the last prev cursor). Every
 * response arrives through the one LiveData observer set up in onActivityCreated. That observer
 * updates mPrev and the shared blogListData set, then hands the whole list to the GroupAdapter.
 * Scroll callbacks pause or resume Glide image loading and ask for more pages near the end of the
 * list.
 */
package com.jalbetra.finechat.find.fragment

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.extension.isNotNullAndEmpty
import com.dorritra.framework.image.progress.GlideApp
import com.dorritra.framework.utils.AppUtils
import com.dorritra.framework.utils.extraDelegate
import com.dorritra.framework.view.refresh.interfaces.RefreshLayout
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.adapter.vh.GroupAdapter
import com.jalbetra.finechat.base.ui.ITitleBar
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.blog.vm.BlogVM
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.home.entity.BlogEntity
import com.jalbetra.finechat.home.remote.resp.DynamicResp
import com.jalbetra.finechat.widget.BaseTitleBar
import com.youzan.titan.TitanRecyclerView
import kotlinx.android.synthetic.main.activity_dynamic_list.*

/**
 * <pre>
 *     @desc   : 种草列表
 * </pre>
 */
public class CarefullyPreparedFragment : BaseFragment(), TitanRecyclerView.OnLoadMoreListener, ITitleBar {
    private val blogVM: BlogVM by lazy {
        ViewModelProviders.of(this)[BlogVM::class.java]
    }
    // A LinkedHashSet keeps insertion order and drops blogs that compare equal, so seeded posts
    // and fetched pages can be merged without exact duplicates.
    private val blogListData: MutableSet<Blog> by lazy {
        mutableSetOf<Blog>()
    }
    private val manager: LinearLayoutManager =
        LinearLayoutManager(mActivity,LinearLayoutManager.VERTICAL,false)
    private val mTitle by extraDelegate<String>("EXTRA_TITLE")
    private val mBlogEntity by extraDelegate<BlogEntity>("PERSION_BLOG_ENTITY")
    // Paging cursor: 0 means start from the top; a null prev from the server stops onLoadMore from
    // sending further requests.
    private var mPrev: Long? = 0
    var recyclerDy:Int=0
    // The adapter is built lazily from trv_recommend_list with a non-null assertion, so its first
    // access must come after the layout has been inflated.
    val dynamicAdapter: GroupAdapter by lazy {
        GroupAdapter.Builder()
                .setContext(mActivity)
                .setLifecycleOwner(this)
                .setModeVM(blogVM)
                .setTitanRecyclerView(trv_recommend_list!!)
                .setBigImageBlogId(mBlogEntity?.blog?.id)
                .setMainChannel(false)
                .setFollow(true)
                .builder()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Fetches the first page before the view exists; the result is delivered once the observer
        // registered in onActivityCreated is attached.
        blogVM.blogWear(FCAccount.mInstance.uid!!, 0, false)
        return setView(R.layout.activity_dynamic_list, true, false, container)
    }

    override fun onTitleBarInited(titleBar: BaseTitleBar) {
        titleBar.visibility = View.GONE
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tv_title_content.text=mTitle
        img_logo.setOnClickListener {
            activity?.onBackPressed()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mBlogEntity?.apply {
            blogs?.apply {
                blogListData.addAll(blogs!!)
            }
            blog?.apply {
                blogListData.add(this)
            }
        }
        // Seeded posts are shown immediately, passing true so the adapter treats them as a fresh
        // list.
        if (blogListData.isNotNullAndEmpty()) {
            dynamicAdapter.removeDuplicate(blogListData.toList(), true)
        }
        blogVM.blogWear.observe(this, object : Observer<LiveResult<DynamicResp>> {
            override fun onChanged(result:LiveResult<DynamicResp>?) {
                cancelRefresh()// 结束刷新状态
                hideProgressBar()
                result?.apply {
                    if (this.error == null) {
                        mPrev = this.data.prev
                        // A page with fewer than 10 blogs ends paging whatever the server's more
                        // flag says; for example, 7 blogs sets hasMore to false even if more is
                        // true.
                        if(this.data.blogs!=null&&data.blogs!!.size < 10){
                            trv_recommend_list.setHasMore(false)
                        }else{
                            trv_recommend_list.setHasMore(this.data.more)
                        }
                        // On refresh the accumulated set is cleared first, so the adapter gets
                        // only the new page and the list jumps back to the top.
                        if (blogVM.isRefresh) {
                            blogListData.clear()
                        }
                        data.blogs?.let { blogListData.addAll(it) }
                        dynamicAdapter.removeDuplicate(blogListData.toList(), blogVM.isRefresh)
                        if (blogVM.isRefresh) {
                            trv_recommend_list?.scrollToPosition(0)
                        }
                    }

                }
            }
        })

        trv_recommend_list?.apply {
            layoutManager = manager
            adapter = dynamicAdapter
            setOnLoadMoreListener(this@CarefullyPreparedFragment)
            addOnScrollListener(object:
                RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    if (!AppUtils.isDestroy(mActivity)) {
                        // Image loads resume when the list is idle, dragging or settling, or when
                        // the last scroll delta was 0 to 100 pixels; they are paused only when
                        // none of these hold.
                        if (newState == RecyclerView.SCROLL_STATE_IDLE || (recyclerDy in 0..100) || (recyclerView.scrollState == -1) || (recyclerView.scrollState == RecyclerView.SCROLL_STATE_DRAGGING)) {
                            GlideApp.with(this@apply.context).resumeRequests()
                        } else if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                            GlideApp.with(this@apply.context).resumeRequests()
                        } else {
                            GlideApp.with(this@apply.context).pauseRequests()
                        }
 
                    }
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Saved so the scroll-state callback can check how fast the list was last
                    // moving.
                    recyclerDy=dy
                    val linearManager = recyclerView.layoutManager as LinearLayoutManager
                    //获取最后一个可见view的位置
                    val lastItemPosition =
                        linearManager.findLastVisibleItemPosition()
                    //获取最后一个完全显示的ItemPosition
                    val lastCompletelyItem = linearManager.findLastCompletelyVisibleItemPosition()
                    // For example, with 20 items this is 17, so load-more fires once the last
                    // visible position reaches 17; if the adapter data is null the value is null
                    // and never matches.
                    val totalItemCount = dynamicAdapter.data?.size?.minus(3)
                    // 判断是否滚动到底部
                    if (lastItemPosition == totalItemCount) {   //加载更多
                        onLoadMore()
                    } else if (lastItemPosition == lastCompletelyItem) {
                        onLoadMore()
                    }
                }
            })
        }
        // Posting delays the jump until after this callback returns, so the adapter is attached
        // first; it runs only for a positive blogIndex, which is mapped to an adapter position,
        // and negative results are skipped.
        Handler().post(object : Runnable {
            override fun run() {
                if (mBlogEntity?.blogIndex!=null && mBlogEntity?.blogIndex!! > 0) {
                    mBlogEntity?.blogIndex?.let {
                        val position = dynamicAdapter.getRealGroupItemPosition(it)
                        if (position >= 0) {
                            manager.scrollToPositionWithOffset(position, 0)
                        }
                    }
                }
            }
        })
    }
 
    // Asks for the page after mPrev without the refresh flag, so the observer adds the results to
    // the set instead of replacing them.
    override fun onLoadMore() {
        if (mPrev!=null) {
            blogVM.blogWear(FCAccount.mInstance.uid!!, mPrev!!, false)
        }
    }

    // Restarts from cursor 0 with the refresh flag; the observer ends the refresh state when the
    // response arrives.
    override fun onRefresh(refreshLayout: RefreshLayout) {
        super.onRefresh(refreshLayout)
        blogVM.blogWear(FCAccount.mInstance.uid!!, 0, true)
    }
 
    override fun onDestroy() {
        super.onDestroy()
        // Drops the accumulated posts together with the fragment.
        blogListData.clear()
    }
 
    override fun onLowMemory() {
        super.onLowMemory()
        // Frees Glide's in-memory image cache when the system reports low memory.
        context?.let { GlideApp.get(it).clearMemory() }
    }
}
