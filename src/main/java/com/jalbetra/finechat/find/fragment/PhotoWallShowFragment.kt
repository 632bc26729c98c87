/*
 * Shows a paged vertical list of blog posts for one category id, fetched through PhotoWallVM and
 * drawn by a GroupAdapter built around BlogVM. The first page is requested in onCreate and again
 * on pull-to-refresh with a null cursor and the refresh flag set, while onLoadMore asks for the
 * next page with the cursor saved from the last good response. One observer on photoWallCategories
 * handles every response: it stops the refresh and progress indicators, updates has-more, passes
 * the blogs to the adapter and posts a double-click-limit event. Scrolling pauses or resumes Glide
 * image requests, and tapping an item opens a DynamicListFragment for that blog.
 */
package com.jalbetra.finechat.find.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.image.progress.GlideApp
import com.dorritra.framework.utils.AppUtils
import com.dorritra.framework.utils.Utils
import com.dorritra.framework.view.refresh.interfaces.RefreshLayout
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.adapter.vh.GroupAdapter
import com.jalbetra.finechat.base.ui.StartFragmentActivity
import com.jalbetra.finechat.blog.vm.BlogVM
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.find.view.LongTouchTitanView
import com.jalbetra.finechat.find.vm.PhotoWallVM
import com.jalbetra.finechat.home.entity.BlogEntity
import com.jalbetra.finechat.home.ui.DynamicListFragment
import com.youzan.titan.TitanRecyclerView
import com.youzan.titan.internal.ItemClickSupport

class PhotoWallShowFragment : BaseFragment() , TitanRecyclerView.OnLoadMoreListener {
    private val photoVM: PhotoWallVM by lazy {
        ViewModelProviders.of(this).get(PhotoWallVM::class.java)
    }
    private val blogVm: BlogVM by lazy {
        ViewModelProviders.of(this).get(BlogVM::class.java)
    }

    /**
     * Last vertical delta from onScrolled, read when the scroll state changes to judge whether
     * scrolling is slow enough to keep images loading.
     */
    private var recyclerDy = 0

    /**
     * Paging cursor from the latest successful response; it stays null until one arrives, and
     * while it is null onLoadMore sends nothing.
     */
    private var mPrev: Long? = null

    /**
     * Held in a field rather than in arguments, so after the system recreates the fragment it only
     * comes back through the SAVE_ID entry written in onSaveInstanceState.
     */
    private var categoriesId = ""

    companion object {
        const val SAVE_ID = "SAVE_ID"
        fun getInstance(id: String): PhotoWallShowFragment {
            val fragment = PhotoWallShowFragment()
            fragment.categoriesId = id
            return fragment
        }
    }

    /**
     * Lazy, and it finds the list through view!!, so it must first be touched only once a view
     * exists; onViewCreated does this when it sets it as the list's adapter.
     */
    private val goodsAdapter: GroupAdapter by lazy {
        GroupAdapter.Builder()
                .setContext(mActivity)
                .setLifecycleOwner(this)
                .setModeVM(blogVm)
                .setTitanRecyclerView(view!!.findViewById<LongTouchTitanView>(R.id.trvPhotoWallList))
                .setMainChannel(false)
                .setFollow(false)
                .setSpokes(true)
                .builder()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The saved id is restored before the request below, so a recreated fragment asks for the
        // same category.
        savedInstanceState?.let {
             val id = it.getString(SAVE_ID)
            id?.let {
                categoriesId = id
            }
        }
        super.onCreate(savedInstanceState)
        // First page: null cursor and refresh true.
        photoVM.requestPhotoWallCategories(categoriesId, null, true)
        photoVM.photoWallCategories.observe(this, Observer { ret ->
            val data = ret?.data
            cancelRefresh()
            hideProgressBar()

            // On an error or missing data only the indicators are hidden; the cursor, has-more
            // state and list stay as they were.
            if (ret != null && ret.error == null && data != null) {
                mPrev = data.prev
                view!!.findViewById<LongTouchTitanView>(R.id.trvPhotoWallList).setHasMore(data.more)
                // The VM's isRefresh flag tells the adapter whether this page starts the list
                // over, and on a refresh the list also jumps back to the top.
                goodsAdapter.removeDuplicate(data.blogs, photoVM.isRefresh)
                if (photoVM.isRefresh) {
                    view!!.findViewById<LongTouchTitanView>(R.id.trvPhotoWallList)?.scrollToPosition(0)
                }
                LiveEventBus
                        .get<Any>("EVENT_DOUBLE_CLICK_LIMIT")
                        .post("EVENT_DOUBLE_CLICK_LIMIT")
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return setView(R.layout.photo_wall_show_list, true, false, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.findViewById<LongTouchTitanView>(R.id.trvPhotoWallList)?.layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
        this.view!!.findViewById<LongTouchTitanView>(R.id.trvPhotoWallList)?.setOnLoadMoreListener(this)
        this.view!!.findViewById<LongTouchTitanView>(R.id.trvPhotoWallList)?.adapter = goodsAdapter
        this.view!!.findViewById<LongTouchTitanView>(R.id.trvPhotoWallList)?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (AppUtils.isDestroy(activity)) {
                    return
                }
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // 屏幕停止滚动，加载图片
                    GlideApp.with(context!!).resumeRequests()
                } else {
                    // 慢速滚动、拖动或惯性滑动时继续加载图片，其余情况暂停加载
                    if ((recyclerDy in 0..100 || recyclerView.scrollState == -1 || recyclerView.scrollState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING)) {
                        // Images keep loading when the last delta is between 0 and 100, when the
                        // list reports dragging, or when the new state is settling; for example dy
                        // 40 resumes here, while dy 300 or a negative dy from scrolling up resumes
                        // only through the state checks.
                        GlideApp.with(context!!).resumeRequests()
                    } else {
                        GlideApp.with(context!!).pauseRequests()
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only the latest delta is kept; earlier ones are overwritten.
                recyclerDy = dy
            }
        })

        this.view!!.findViewById<LongTouchTitanView>(R.id.trvPhotoWallList)?.setOnItemClickListener(object : ItemClickSupport.OnItemClickListener {
            override fun onItemClick(recyclerView: RecyclerView, itemView: View, position: Int, id: Long) {
                // The tap opens nothing unless Utils.isFastClick() returns true.
                if (Utils.isFastClick()) {
                    // The position indexes the adapter's data directly, and the item is expected
                    // to be a Blog, which is wrapped in a BlogEntity for the detail screen.
                    val blog = (goodsAdapter.data!![position] as Blog)
                    val blogMode = BlogEntity(blog, null, null, false)
                    val bundle = Bundle()
                    bundle.let {
                        it.putString("EXTRA_TITLE", "发现")
                        it.putParcelable("PERSION_BLOG_ENTITY", blogMode)
                        it.putSerializable("EXTRA_FRAGMENT_CLS", DynamicListFragment::class.java)
                    }
                    // StartFragmentActivity gets the title, the blog entity and the class of the
                    // fragment it should host.
                    bundle.let { StartFragmentActivity.startActivity(mActivity, bundle) }
                }
            }
        })
    }

    /**
     * Pull-to-refresh starts over from the first page, just as onCreate does.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        super.onRefresh(refreshLayout)
        //下拉刷新
        photoVM.requestPhotoWallCategories(categoriesId, null, true)
    }



    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(SAVE_ID, categoriesId)
        super.onSaveInstanceState(outState)
    }

    /**
     * Passing false for refresh makes the response count as a following page, so the list is not
     * scrolled back to the top.
     */
    override fun onLoadMore() {
        if (mPrev != null) {
            photoVM.requestPhotoWallCategories(categoriesId, mPrev, false)
        }
    }

}
