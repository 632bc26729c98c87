/*
 * Shows the channels owned by the current account in a swipeable list with paging and deletion.
 * onCreate asks MineVM for the first page and observes its result. removeDuplicate filters each
 * result through a shared hash set, then replaces or appends adapter rows. Pull-to-refresh and
 * load-more issue the same request with the refresh flag set to true or false. A row's delete
 * button calls ChannelVM, and the observed deletion result removes that row; tapping a row opens
 * ChannelClassificationFragment for it.
 */
package com.jalbetra.finechat.mine.ui

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.view.refresh.interfaces.RefreshLayout
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.find.vm.ChannelVM
import com.jalbetra.finechat.mine.model.Mine
import com.jalbetra.finechat.mine.vm.MineVM
import com.youzan.titan.QuickAdapter
import com.youzan.titan.TitanRecyclerView
import com.youzan.titan.holder.AutoViewHolder
import com.mcxtzhang.swipemenulib.SwipeMenuLayout
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.find.fragment.ChannelClassificationFragment

/**
 * @purpose 获取我创建的频道列表
 */
class MeCreateChannelFragment : BaseFragment() {

    private val mineData by lazy { ViewModelProviders.of(this).get(MineVM::class.java) }
    private val adapter by lazy { createAdapter() }
    private val channel by lazy {ViewModelProviders.of(this).get(ChannelVM::class.java)}
    /**
     * Items already placed in the adapter, matched by the equals and hashCode of Mine.OwnTopics.
     * Cleared on every refresh so that later pages can skip rows shown before.
     */
    private val hash by lazy { hashSetOf<Mine.OwnTopics>() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requests the first page as a refresh, so the result observed below replaces the list
        // instead of appending to it.
        mineData.channelCheck(FCAccount.mInstance.uid, true)
        // Both outcomes stop the refresh indicator and progress bar. On success the page goes
        // through removeDuplicate with the view model's own isRefresh flag; otherwise the error
        // message is toasted.
        mineData.mineData.observe(this, Observer {
            cancelRefresh()
            hideProgressBar()
            if (it?.data != null) {
                val ownTopics = it.data!!.ownTopics!!
                removeDuplicate(ownTopics, mineData.isRefresh)
            } else {
                it?.error?.let {
                    createToast(it.message.toString())
                }
            }
        })
        // The deletion result carries the removed item, which is dropped from the adapter by
        // equality. The progress bar shown by the delete button is hidden here.
        channel.deleteChannel.observe(this, Observer {
            cancelRefresh()
            hideProgressBar()
            if (it?.data != null) {
                it.data?.let { it1 -> adapter.remove(it1) }
            } else {
                it?.error?.let {
                    createToast(it.message.toString())
                }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return setView(R.layout.user_channel_list, true, container)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onCreateView, so view is set; the lazy adapter is first created when it is
        // assigned below.
        view!!.findViewById<TitanRecyclerView>(R.id.trvChannelList).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        view!!.findViewById<TitanRecyclerView>(R.id.trvChannelList).adapter = adapter
    }

    private fun createAdapter(): QuickAdapter<Mine.OwnTopics> {
        return object : QuickAdapter<Mine.OwnTopics>(R.layout.default_listview_item) {
           override fun bindView(holder: AutoViewHolder?, position: Int, model: Mine.OwnTopics?) {
                super.bindView(holder, position, model)
                val tvChannelName = (holder?.get(R.id.tvChannelName) as TextView?)
                val btnDelete = (holder?.get(R.id.btnDelete) as Button?)
                val tvStatus = (holder?.get(R.id.tvStatus) as TextView?)
                val tvChannelType = (holder?.get(R.id.tvChannelType) as TextView?)
                val swipeView = (holder?.get(R.id.llTextChannel) as SwipeMenuLayout?)
                val llMeInfo = (holder?.get(R.id.llMeInfo) as LinearLayout?)
                // Rows are recycled, so swipe settings, delete-button state and listeners are
                // reset on every bind rather than once.
                swipeView?.setIos(true)
                swipeView?.setSwipeEnable(true)
                swipeView?.setLeftSwipe(true)
                btnDelete?.isEnabled = true
                model?.let { item ->
                    llMeInfo?.setOnClickListener {
                        // Reads the item from the adapter at the bound position when tapped,
                        // passing its name as the title and its id as the item to the opened
                        // screen.
                        val item = adapter.getItem(position) as Mine.OwnTopics?
                        CommonFragmentActivity.Launcher(holder!!.itemView.context)
                                .setString("title", item!!.name)
                                .setLong("item", item.id)
                                .setFragmentCls(ChannelClassificationFragment::class.java)
                                .launch()
                    }
                    tvChannelName?.text = item.name
                    item.mode?.let { mode ->
                        tvChannelType?.visibility = View.VISIBLE
                        // A mode of 0 shows as private and any other value as public; a null mode
                        // hides the label.
                        tvChannelType?.text = "(" + (if (mode == 0) "私人" else "公共") + ")"
                    } ?: let { tvChannelType?.visibility = View.GONE }

                    // Each tap shows the progress bar and asks ChannelVM to delete this item; the
                    // deleteChannel observer hides the bar again.
                    btnDelete?.setOnClickListener {
                        showProgressBar()
                        channel.onDeleteChannel(item)
                    }
                    // The name's original colors are stored once as a tag keyed by
                    // R.id.tvChannelName and restored on each bind. A rejected channel grays the
                    // name, and a recycled row would otherwise keep that gray.
                    val defaultNameColors = tvChannelName?.getTag(R.id.tvChannelName) as ColorStateList?
                            ?: tvChannelName?.textColors?.also { tvChannelName?.setTag(R.id.tvChannelName, it) }
                    defaultNameColors?.let { tvChannelName?.setTextColor(it) }
                    // A checkStatus of 0 marks a channel awaiting review in gray. A value of 2
                    // marks a rejected one in red with a grayed name, and any other value hides
                    // the status label.
                    if (item.checkStatus == 0) {
                        tvStatus?.visibility = View.VISIBLE
                        tvStatus?.text = "等待审核中"
                        tvStatus?.setTextColor(getColor(R.color.gray))
                    } else if (item.checkStatus == 2) {
                        tvStatus?.visibility = View.VISIBLE
                        tvStatus?.text = "审核不通过"
                        tvStatus?.setTextColor(getColor(R.color.red))
                        tvChannelName?.setTextColor(getColor(R.color.gray))
                    } else {
                        tvStatus?.visibility = View.GONE
                    }
                }
            }
        }
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        super.onRefresh(refreshLayout)
        // Refresh reloads from the first page with the flag true, while load-more passes false so
        // the next page is appended.
        mineData.channelCheck(FCAccount.mInstance.uid, true)
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        super.onLoadMore(refreshLayout)
        mineData.channelCheck(FCAccount.mInstance.uid, false)
    }

    /**
     * Example: a refresh with [A, B] clears the set and replaces the list with [A, B]. A following
     * load-more with [B, C] keeps only C, since the set already holds B, and appends it. Repeats
     * within one page are kept once.
     */
    fun removeDuplicate(listData: List<Mine.OwnTopics>, isRefresh: Boolean) {
        val list = arrayListOf<Mine.OwnTopics>()
        if (isRefresh) hash.clear()
        listData.forEach { item ->
            if (hash.add(item)) list.add(item)
        }
        if (isRefresh) {
            adapter.setData(list)
        } else {
            adapter.addDataEnd(list)
        }
    }
}
