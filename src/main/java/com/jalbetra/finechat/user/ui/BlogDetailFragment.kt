/*
 * Shows one blog post in a recycler list: it can show a Blog passed in the arguments at once, and
 * it fetches the post again when a blog id is supplied. onCreate starts the detail request and
 * registers the observers before any view exists. onActivityCreated then builds the GroupAdapter
 * over the inflated recycler view, and the detail observer writes into that adapter only once it
 * exists. A scroll listener pauses and resumes Glide image requests. An event-bus message closes
 * the screen when the host is a CommonFragmentActivity.
 */
package com.jalbetra.finechat.user.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.image.progress.GlideApp
import com.dorritra.framework.utils.AppUtils
import com.dorritra.framework.utils.extraDelegate
import com.dorritra.framework.view.CusToast
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.adapter.vh.GroupAdapter
import com.jalbetra.finechat.base.network.exception.ErrorResponseException
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.base.ui.ITitleBar
import com.jalbetra.finechat.blog.vm.BlogVM
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.widget.BaseTitleBar
import com.youzan.titan.TitanRecyclerView

class BlogDetailFragment : BaseFragment(), ITitleBar {

    /**
     * Both values come from the fragment arguments and either may be absent: bid drives the fetch
     * in onCreate, and blog becomes the first list item in onActivityCreated.
     */
    private val bid: Long? by extraDelegate(EXTRA_BLOG_ID)
    private val blog: Blog? by extraDelegate(EXTRA_BLOG)

    private var dynamicAdapter: GroupAdapter? = null
    private val blogVM: BlogVM by lazy {
        ViewModelProviders.of(this@BlogDetailFragment)[BlogVM::class.java]
    }
    private val mRecommendManager: LinearLayoutManager by lazy { LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false) }

    private val mTitle: String? by extraDelegate("EXTRA_TITLE")

    private var recyclerDy: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (bid != null) {
            // Needs a logged-in account, because the `!!` on uid throws if it is null.
            blogVM.blogDetail(bid!!, FCAccount.mInstance.uid!!)
        }
        // Any non-null payload on this bus key backs out of the screen, but only when the fragment
        // is hosted by CommonFragmentActivity.
        LiveEventBus.get<Any>("EVENT_DELETE_BLOG_REFRESH")
                .observe(this@BlogDetailFragment, Observer<Any> { o ->
                    o?.let {
                        if (mActivity is CommonFragmentActivity)
                            mActivity?.onBackPressed()
                    }
                })


        // A success needs both no error and non-null data. The single blog is wrapped in a list
        // and handed to removeDuplicate together with the view model's refresh flag.
        blogVM.blogDetail.observe(this@BlogDetailFragment, Observer { result ->
            if (result != null && result.error === null && result.data !== null)
                if (dynamicAdapter != null) {
                    dynamicAdapter!!.removeDuplicate(arrayListOf(result.data!!), blogVM.isRefresh)
                }

            // Only an ErrorResponseException with code 12001 shows its message as a toast; any
            // other error is dropped without feedback.
            result?.error?.apply {
                if (this is ErrorResponseException) {
                    when (code) {
                        12001 -> CusToast.txt(msg)
                    }
                }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return setView(R.layout.activity_dynamic_list, false, false, container)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The adapter is built here rather than in onCreate because it needs the inflated recycler
        // view; the `!!` throws if the layout lacks trv_recommend_list.
        dynamicAdapter = GroupAdapter.Builder()
                .setContext(mActivity)
                .setLifecycleOwner(this)
                .setModeVM(blogVM)
                .setTitanRecyclerView((requireView().findViewById<View>(R.id.trv_recommend_list) as TitanRecyclerView?)!!)
                .setBigImageBlogId(bid)
                .setMainChannel(false).setFollow(true).builder()

        // Looks up the same recycler view the adapter was given, so the layout manager and adapter
        // attach to the view the adapter already holds.
        val trvRecommend = requireView().findViewById<View>(R.id.trv_recommend_list) as TitanRecyclerView?
        if (trvRecommend != null) {
            trvRecommend.setLayoutManager(mRecommendManager)
            trvRecommend.setAdapter(dynamicAdapter)
            trvRecommend.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: androidx.recyclerview.widget.RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // Skips all Glide calls once AppUtils reports the activity destroyed, so no
                    // request runs against a dead context.
                    if (AppUtils.isDestroy(mActivity)) {
                        return
                    }
                    // Load images while idle, settling or near the top; pause them otherwise
                    if (newState == androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_IDLE || recyclerDy in 0..100
                            || recyclerView.scrollState == -1
                            || recyclerView.scrollState == 1
                    ) {
                        GlideApp.with(trvRecommend.context).resumeRequests()
                    } else if (newState == androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_SETTLING || recyclerDy in 0..100
                            || recyclerView.scrollState == -1
                            || recyclerView.scrollState == 1
                    ) {
                        GlideApp.with(trvRecommend.context).resumeRequests()
                    } else {
                        // Image loading stays paused until a later state change reaches one of the
                        // resume branches.
                        GlideApp.with(trvRecommend.context).pauseRequests()
                    }
                }
            })
        }

        if (blog != null) {
            if (dynamicAdapter != null) {
                // The passed-in blog is put at the top straight away, so the screen has content
                // before the detail request returns.
                dynamicAdapter!!.addDataTop(blog!!)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The title comes from the EXTRA_TITLE argument; a null value leaves the text view empty.
        val titleView = requireView().findViewById<TextView>(R.id.tv_title_content)
        titleView.text = mTitle
        val back = requireView().findViewById<ImageButton>(R.id.img_logo)
        back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                activity?.onBackPressed()
            }
        })
    }

    override fun onTitleBarInited(titleBar: BaseTitleBar) {
        // The shared title bar is hidden because this layout has its own title text and back
        // button, wired up in onViewCreated.
        titleBar.visibility = View.GONE
    }

    /**
     * These keys must match the ones callers use when they put the id and the Blog into the
     * fragment arguments.
     */
    companion object {
        const val EXTRA_BLOG_ID = "EXTRA_BLOG_ID"
        const val EXTRA_BLOG = "EXTRA_BLOG"
    }
}
