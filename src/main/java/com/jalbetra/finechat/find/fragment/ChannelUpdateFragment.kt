/*
 * A fragment shows a paged list of channel topics for the current account, loaded through
 * ChannelVM. onCreate shows the progress bar and gets the view model, onCreateView asks for the
 * first page, and onActivityCreated observes the results, merges each page into the adapter and
 * opens a classification screen when an item is tapped. Pull to refresh asks again with no cursor,
 * while load more passes the cursor saved from the last page.
 */
package com.jalbetra.finechat.find.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.dorritra.framework.adapter.CommAdapter
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.view.refresh.interfaces.RefreshLayout
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.find.model.SubTopic
import com.jalbetra.finechat.find.vm.ChannelVM

class ChannelUpdateFragment : BaseFragment() {
    lateinit var channelData: ChannelVM
    var adapter: CommAdapter<SubTopic>? = null
    /**
     * Paging cursor taken from the last non-empty response and passed to update on load more; the
     * first page and every refresh send null instead.
     */
    var prev: Long? = 0;

    companion object {
        fun newInstance(): ChannelUpdateFragment {
            return ChannelUpdateFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        showProgressBar()
        channelData = ViewModelProviders.of(this).get(ChannelVM::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {

        // The request is made before any observer exists; the observer attached in
        // onActivityCreated is the one that receives this result.
        channelData.update(FCAccount.mInstance.uid, null, true)

        return setView(R.layout.default_listview, true, true, container)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        channelData.update.observe(this, Observer{
            cancelRefresh()
            hideProgressBar()

            // Only a non-empty page updates prev and the list; an empty page still reaches
            // setVisibleCommTips below, with the current refresh flag.
            if (it!!.data?.topics.isNullOrEmpty().not()) {
                prev = it?.data?.prev

                val list = arrayListOf<SubTopic>()
                if (channelData.isRefresh) {
                    // skip consecutive entries with the same id
                    var previd : Long? = 0
                    // Only adjacent repeats are dropped, so ids 3, 3, 5, 3 become 3, 5, 3.
                    it?.data?.topics?.forEach {
                        if (previd != it.id) {
                            list.add(it)
                        }
                        previd = it.id
                    }
                }
                else {
                    it?.data?.topics?.forEach { next ->
                        var add = true // filter duplicate channels
                        // Each new topic is checked against every item already in the adapter, but
                        // repeats inside the new page itself are kept.
                        adapter!!.getList().forEach {prev ->
                            if (next.id == prev.id) {
                                add = false
                            }
                        }
                        if (add) {
                            list.add(next)
                        }
                    }
                }
                // isRefresh is read from the view model when the result arrives, so it reflects
                // the last update call.
                adapter?.addList(list, channelData.isRefresh)

                if (channelData.isRefresh) {
                    // After a refresh the list jumps back to the first row.
                    requireView().findViewById<ListView>(R.id.defaultListView).setSelection(0)
                }
            }
            setVisibleCommTips(requireView().findViewById<FrameLayout>(R.id.rootL),
                it?.data?.topics,
                channelData.isRefresh,
                null)
        })

        requireView().findViewById<ListView>(R.id.defaultListView).adapter = adapter
        requireView().findViewById<ListView>(R.id.defaultListView).setOnItemClickListener(object :  AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The adapter is read when the item is tapped, so this is the one created later in
                // this method.
                val topic = adapter!!.getItem(position)
                // The topic id goes under "item" and its name under "title" for
                // ChannelClassificationFragment.
                CommonFragmentActivity.Launcher(activity!!)
                    .setLong("item", topic.id)
                    .setString("title", topic.name!!)
                    .setFragmentCls(ChannelClassificationFragment::class.java)
                    .launch()
            }

        })

        adapter = object : CommAdapter<SubTopic>(activity!!, mutableListOf<SubTopic>(), R.layout.tab_channel_update_item) {
            override fun convertView(position: Int, item: View?, t: SubTopic?) {
                get<TextView>(item, R.id.tabChannelItemSign).text = t?.name
            }
        }

        requireView().findViewById<ListView>(R.id.defaultListView).adapter = adapter
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        super.onRefresh(refreshLayout)

        channelData.update(FCAccount.mInstance.uid, null, true)
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        super.onLoadMore(refreshLayout)

        // prev still holds the cursor from the last non-empty page, so load more after an empty
        // page repeats the same cursor.
        channelData.update(FCAccount.mInstance.uid, prev, false)
    }
}
