/*
 * Shows the blog blacklist chosen by type as a paged list that is fed by BlacklistVM.
 * onViewCreated and onRefresh ask for the first page with a null cursor and the refresh flag set.
 * onLoadMore passes the saved prev cursor instead. The list observer replaces or appends rows,
 * saves the next cursor and chains further loads while the last row is visible. The removal
 * observer deletes the row whose uid comes back from the view model.
 */
package com.jalbetra.finechat.message.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.extension.getColorCompat
import com.dorritra.framework.view.refresh.interfaces.RefreshLayout
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.extension.isLastVisiable
import com.jalbetra.finechat.message.vm.BlacklistVM
import com.youzan.titan.TitanRecyclerView
import com.youzan.titan.divider.HorizontalDivider
import kotlinx.android.synthetic.main.fragment_common_list.view.*

class BlogBlackListFragment : BaseFragment(), TitanRecyclerView.OnLoadMoreListener {

    companion object {
        const val EXTRA_TYPE = "type"
    }

    // Paging cursor taken from the last page received; null asks for the first page.
    private var prev: Int? = null
    // Falls back to "notSeeHe" when the argument is missing or is not a String, so in practice it
    // is never null.
    val type: String? by lazy { arguments?.get(EXTRA_TYPE) as? String ?: "notSeeHe" }

    val blacklistVM by lazy { ViewModelProviders.of(this).get(BlacklistVM::class.java) }
    // The adapter gets this fragment so each row's button can reach blacklistVM and the progress
    // bar.
    private val quickAdapter = BlogBlacklistAdapter(this, R.layout.blacklist_list_item)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        blacklistVM.blogBlackListResult.observe(this, Observer { result ->
            cancelRefresh()
            hideProgressBar()

            if (result.data != null) {
                // Whether rows are replaced or appended is decided by the view model's isRefresh
                // flag, not by which method here made the request.
                if (blacklistVM.isRefresh) quickAdapter.setData(result.data!!.users)
                else quickAdapter.addDataEnd(result.data!!.users)
                quickAdapter.setHasMore(result.data!!.more)
                // The cursor is saved before the chained onLoadMore below, so that call asks for
                // the following page.
                prev = result.data!!.prev
                // Keep loading while the last item is still visible
                if (result.data!!.more && requireView().recyclerView.isLastVisiable()) onLoadMore()
            }
        })

        blacklistVM.removeBlogBlackResult.observe(this, Observer { result ->
            hideProgressBar()

            if (result?.data == null) return@Observer
            // result.data carries the removed uid; only the first matching row goes, and an
            // unknown uid changes nothing.
            val index = quickAdapter.data.indexOfFirst { it.uid == result.data }
            if (index != -1) quickAdapter.remove(index)
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            setView(R.layout.fragment_common_list, true, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().recyclerView.adapter = quickAdapter
        // Load-more stays off until the first page reports its own more flag.
        requireView().recyclerView.setHasMore(false)
        val dividerColor = requireContext().getColorCompat(R.color.horizontal_line)
        val itemDecoration = HorizontalDivider.Builder(requireContext()).color(dividerColor).sizeResId(R.dimen.horizontal_divider_height).build()
        requireView().recyclerView.addItemDecoration(itemDecoration)
        requireView().recyclerView.setOnLoadMoreListener(this)

        blacklistVM.getBlogBlacklist(prev, true, type ?: "")
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        super.onRefresh(refreshLayout)
        // Clearing the cursor makes the refresh restart from the first page.
        prev = null
        blacklistVM.getBlogBlacklist(prev, true, type ?: "")
    }

    override fun onLoadMore() {
        blacklistVM.getBlogBlacklist(prev, false, type ?: "")
    }
}
