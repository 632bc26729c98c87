/*
 * Shows a paged list of per-day ad statistics, with a summary header above it, fed by
 * UserAdDataVM. Fetches go through getUserData(isRefresh, prev). The first page is loaded when the
 * view is created and on pull-to-refresh, and the next page when the list asks to load more. The
 * LiveData observer registered in onCreate handles every result: it stores the returned prev
 * cursor for the next call, replaces or extends the adapter's rows, and fills the header from the
 * total. The observer reads the adapter and the header, so both must be set up in onViewCreated
 * before results are useful.
 */
package com.jalbetra.finechat.user.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.view.refresh.interfaces.RefreshLayout
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.util.CountUtils
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.user.entity.UserAd
import com.jalbetra.finechat.user.remote.resp.UserAdDataResp
import com.jalbetra.finechat.user.vm.UserAdDataVM
import com.youzan.titan.QuickAdapter
import com.youzan.titan.TitanRecyclerView
import com.youzan.titan.divider.HorizontalDivider
import com.youzan.titan.holder.AutoViewHolder
import kotlinx.android.synthetic.main.fragment_common_recyclerview.*

class CreatorDataFragment: BaseFragment() {
    private lateinit var userAdDataVM: UserAdDataVM
    // Inflated in onViewCreated and attached as the adapter header; it stays GONE until
    // bindHeaderView first fills it.
    private var headerView: View? = null
    // Paging cursor returned by the last response and passed back on the next fetch; null means
    // start from the first page, which onRefresh restores.
    private var prev: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userAdDataVM = ViewModelProviders.of(this).get(UserAdDataVM::class.java)
        userAdDataVM.userAdDataResult.observe(
            this,
            object : Observer<LiveResult<UserAdDataResp>> {
            override fun onChanged(result: LiveResult<UserAdDataResp>?) {
                // Ends the refresh indicator on every emission, including ones whose data is null.
                cancelRefresh()
                if (result?.data != null) {
                    prev = result.data.prev
                    // Whether load-more keeps firing follows the more flag of this page.
                    recyclerView.setHasMore(result.data.more)
                    // Unchecked cast that relies on onViewCreated having installed a
                    // QuickAdapter<UserAd> on this list.
                    var listAD = recyclerView.adapter as QuickAdapter<UserAd>
                    // A refresh replaces all rows; a load-more page is merged into the rows
                    // already shown.
                    if (userAdDataVM.isRefresh) {
                        listAD.setData(result.data.list)
                    } else {
                        // append only days that are not listed yet
                        var utTimes = HashSet<String>()
                        // Collects the days already shown. Example: with rows for days A and B, an
                        // incoming page of B and C appends only C, so an overlapping page adds no
                        // repeated day.
                        for (ad in listAD.data) {
                            utTimes.add(ad.day)
                        }
                        result.data.list?.let {
                            for (ad in it) {
                                if (!utTimes.contains(ad.day)) {
                                    listAD.getData().add(ad)
                                }
                            }
                        }
                        // A full notify is needed because rows were added straight to the backing
                        // list instead of going through setData.
                        listAD.notifyDataSetChanged()
                    }
                    // The header stays hidden until a response carries a total.
                    result.data.total?.let { bindHeaderView(it) }
                }
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return setView(R.layout.fragment_common_recyclerview, true, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundResource(R.color.bg_second)
        // Loads the first page as a refresh, using the current cursor, which is null on a new
        // fragment.
        userAdDataVM.getUserData(true, prev)
        // Later pages are not refreshes, so the observer merges their rows by day.
        recyclerView.setOnLoadMoreListener(object: TitanRecyclerView.OnLoadMoreListener {
            override fun onLoadMore() {
                userAdDataVM.getUserData(false, prev)
            }
        })

        recyclerView.setBackgroundResource(R.color.bg_second)
        val dims = getDim(R.dimen.padding15)
        recyclerView.setPadding(dims, 0, dims, 0)

        val adapter: QuickAdapter<UserAd> = object: QuickAdapter<UserAd>(R.layout.creator_list_item_data) {
            // Each field is set only if its view exists in the row layout. Counts are shortened
            // through CountUtils.getShortCount, while day, click rate and amount are shown as the
            // model holds them.
            override fun bindView(holder: AutoViewHolder, position: Int, model: UserAd) {
                super.bindView(holder, position, model)
                holder.itemView.findViewById<TextView>(R.id.creatorTime)?.let {
                    it.text = model.day
                }

                holder.itemView.findViewById<TextView>(R.id.creatorAdShowCount)?.let {
                    it.text = CountUtils.getShortCount(model.showCount)
                }

                holder.itemView.findViewById<TextView>(R.id.creatorAdClickCount)?.let {
                    it.text = CountUtils.getShortCount(model.clickCount)
                }

                holder.itemView.findViewById<TextView>(R.id.creatorAdClickRate)?.let {
                    it.text = model.clickRate
                }

                holder.itemView.findViewById<TextView>(R.id.creatorAmount)?.let {
                    it.text = model.amount
                }
            }
        }

        recyclerView.adapter = adapter

        // Gaps of margin14 between rows, colored like the list background, with one also after the
        // last row.
        val divider = HorizontalDivider.Builder(context)
            .sizeResId(R.dimen.margin14)
            .colorResId(R.color.bg_second)
            .showLastDivider()
            .build()
        recyclerView.addItemDecoration(divider)

        // The header uses the same field ids as a row but is restyled white on the
        // bg_corner_blue_5 background so it stands apart from the rows; it starts GONE.
        headerView = View.inflate(context, R.layout.creator_data_header, null)
        headerView?.let {
            it.visibility = View.GONE

            val whiteColor = getColor(R.color.white)
            it.findViewById<TextView>(R.id.creatorTime).setTextColor(whiteColor)
            it.findViewById<TextView>(R.id.creatorAdShowTitle).setTextColor(whiteColor)
            it.findViewById<TextView>(R.id.creatorAdShowCount).setTextColor(whiteColor)
            it.findViewById<TextView>(R.id.creatorAdClickTitle).setTextColor(whiteColor)
            it.findViewById<TextView>(R.id.creatorAdClickCount).setTextColor(whiteColor)
            it.findViewById<TextView>(R.id.creatorAdClickRateTitle).setTextColor(whiteColor)
            it.findViewById<TextView>(R.id.creatorAdClickRate).setTextColor(whiteColor)
            it.findViewById<TextView>(R.id.creatorAmountTitle).setTextColor(whiteColor)
            it.findViewById<TextView>(R.id.creatorAmount).setTextColor(whiteColor)

            it.findViewById<ConstraintLayout>(R.id.creatorItemLayout)
                .setBackgroundResource(R.drawable.bg_corner_blue_5)
        }

        // Set after the header is styled, so it shows in its final look once the adapter binds it.
        adapter.setHeaderView(headerView)
    }

    // Fills the header with the totals using the same count formatting as the list rows and makes
    // it visible; does nothing if onViewCreated has not yet inflated the header.
    fun bindHeaderView(model: UserAd) {
        headerView?.let {
            it.visibility = View.VISIBLE
            it.findViewById<TextView>(R.id.creatorTime).text = model.day

            it.findViewById<TextView>(R.id.creatorAdShowCount)?.let {
                it.text = CountUtils.getShortCount(model.showCount)
            }

            it.findViewById<TextView>(R.id.creatorAdClickCount)?.let {
                it.text = CountUtils.getShortCount(model.clickCount)
            }

            it.findViewById<TextView>(R.id.creatorAdClickRate)?.let {
                it.text = model.clickRate
            }

            it.findViewById<TextView>(R.id.creatorAmount)?.let {
                it.text = model.amount
            }
        }
    }

    // Clears the cursor before fetching, so the refresh starts from the first page and the
    // observer replaces the whole list.
    override fun onRefresh(refreshLayout: RefreshLayout) {
        super.onRefresh(refreshLayout)
        prev = null
        userAdDataVM.getUserData(true, prev)
    }
}
