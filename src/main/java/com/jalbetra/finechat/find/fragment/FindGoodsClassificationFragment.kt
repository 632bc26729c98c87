/*
 * Shows the signed-in user's goods posts as a paged vertical list. PhotoWallVM fetches pages and
 * publishes them through photoGoods. The observer registered in onCreate stores the next-page
 * cursor and the more flag, scrolls to the top on refresh, and hands the posts to a GroupAdapter
 * built over BlogVM. The first load and pull-to-refresh request with a null cursor, and load-more
 * sends the stored cursor. Every result, failed or not, posts the double-click-limit event that
 * FindFragment listens for.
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
import com.dorritra.framework.view.refresh.interfaces.RefreshLayout
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.adapter.vh.GroupAdapter
import com.jalbetra.finechat.blog.vm.BlogVM
import com.jalbetra.finechat.find.vm.PhotoWallVM
import com.youzan.titan.TitanRecyclerView

class FindGoodsClassificationFragment : BaseFragment(), TitanRecyclerView.OnLoadMoreListener {

    /**
     * Paging cursor taken from each successful response; it stays null until the first page
     * arrives.
     */
    private var mPrev: Long? = null

    private val photoVM by lazy {
        ViewModelProviders.of(this).get(PhotoWallVM::class.java)
    }

    private val blogVm by lazy {
        ViewModelProviders.of(this).get(BlogVM::class.java)
    }

    /**
     * Lazy because the builder needs the list view. It is first touched in onViewCreated, and
     * LiveData delivers to this fragment only once it is started, so requireView succeeds in the
     * observer.
     */
    private val goodsAdapter by lazy {
        GroupAdapter.Builder()
            .setContext(mActivity).setLifecycleOwner(this).setModeVM(blogVm)
            .setTitanRecyclerView(requireView().findViewById<TitanRecyclerView>(R.id.trvGoodsClassification))
            .setMainChannel(false).setFollow(false).setSpokes(true)
            .builder()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // First page: null cursor with the refresh flag set; uid!! throws if no user is signed in.
        photoVM.requestGoods(FCAccount.mInstance.uid!!, null, true)
        photoVM.photoGoods.observe(this, Observer {
            // Runs for every emission, including null or failed ones, before the error check.
            cancelRefresh()
            hideProgressBar()
            if (it != null && it.error == null) {
                it.data?.let { response ->
                    mPrev = it.data!!.prev
                    requireView().findViewById<TitanRecyclerView>(R.id.trvGoodsClassification).setHasMore(it.data!!.more)

                    // On a refresh the list jumps to position 0 before the new posts are handed
                    // over with the same flag.
                    if (photoVM.isRefresh) {
                        requireView().findViewById<TitanRecyclerView>(R.id.trvGoodsClassification).scrollToPosition(0)
                    }
                    goodsAdapter.removeDuplicate(it.data!!.blogs!!, photoVM.isRefresh)
                }
            }
            // Posted after every result, so FindFragment can set its double-click-limit flag.
            LiveEventBus.get<String>("EVENT_DOUBLE_CLICK_LIMIT").post("EVENT_DOUBLE_CLICK_LIMIT")
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return setView(R.layout.fragment_goods_calssificaiton, true, false, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TitanRecyclerView>(R.id.trvGoodsClassification).layoutManager =
            LinearLayoutManager(
                context, RecyclerView.VERTICAL, false
            )
        requireView().findViewById<TitanRecyclerView>(R.id.trvGoodsClassification).setOnLoadMoreListener(this)
        requireView().findViewById<TitanRecyclerView>(R.id.trvGoodsClassification).adapter = goodsAdapter
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        super.onRefresh(refreshLayout)
        photoVM.requestGoods(FCAccount.mInstance.uid!!, null, true)
    }

    override fun onLoadMore() {
        // Sends the cursor from the last successful page with the refresh flag cleared.
        photoVM.requestGoods(FCAccount.mInstance.uid!!, mPrev, false)
    }
}
