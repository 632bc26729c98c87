/*
 * Lists the channel categories a user can pick when creating a channel, then opens the detail
 * screen for the chosen one. onCreate asks ChannelVM for the current account's categories, and the
 * adapter is filled when the channel LiveData emits. Pull-to-refresh repeats the same request. A
 * tap forwards the category id, a title built from its name and the mode taken from the fragment
 * arguments. Any STORAGE_CREATE_CHANNEL bus event closes the hosting activity.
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
import com.dorritra.framework.utils.Utils
import com.dorritra.framework.view.refresh.interfaces.RefreshLayout
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.ui.StartFragmentActivity
import com.jalbetra.finechat.find.model.Categories
import com.jalbetra.finechat.find.remote.resp.ChannelTypeResp
import com.jalbetra.finechat.find.vm.ChannelVM
import com.youzan.titan.QuickAdapter
import com.youzan.titan.TitanRecyclerView
import com.youzan.titan.holder.AutoViewHolder
import com.youzan.titan.internal.ItemClickSupport

class CreateChannelTypeFragment : BaseFragment() {
    private val channelData: ChannelVM by lazy {
        ViewModelProviders.of(this).get(ChannelVM::class.java)
    }
    private val mAdapter by lazy { createChannelAdapter() }
    /**
     * Read once from the arguments. It stays null when the caller passed no "mode" or a non-Int
     * value, and then taps on categories do nothing.
     */
    private val mode by lazy {
        getArguments()?.get("mode") as? Int
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        channelData.channelType(FCAccount.mInstance.uid)
        channelData.channel.observe(this, Observer {
            // cancelRefresh runs before the null check, so the refresh indicator stops even when
            // an emission carries no data.
            cancelRefresh()
            it?.run {
                // The payload must be a ChannelTypeResp or this cast throws. Categories replace
                // whatever the adapter already holds.
                mAdapter.setData((it.data as ChannelTypeResp).categories)
            }
        })

        LiveEventBus.get<Any>("STORAGE_CREATE_CHANNEL").observe(this, Observer {
            mActivity?.finish()
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return setView(R.layout.fragment_setting_list, container)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<TitanRecyclerView>(R.id.trv_setting_list)?.run {
            layoutManager =
                LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            adapter = mAdapter
        }

        // The same list is looked up again, this time without a null-safe call, so the layout must
        // contain trv_setting_list.
        requireView().findViewById<TitanRecyclerView>(R.id.trv_setting_list)
            .setOnItemClickListener(object : ItemClickSupport.OnItemClickListener {
                override fun onItemClick(
                    parent: RecyclerView,
                    view: View,
                    position: Int,
                    id: Long
                ) {
                    // Runs only when Utils.isFastClick() returns true and mode is set. Because
                    // mode is a lazy val, the !! below reads the same non-null value checked here.
                    if (Utils.isFastClick() && mode != null) {
                        val item = mAdapter.getItem(position) as Categories
                        val bundle = Bundle()
                        // The category name goes into the title, item.id goes under "item" and
                        // mode is passed on unchanged, alongside CreateChannelDetailFragment as
                        // the fragment class for StartFragmentActivity.
                        bundle.putString("EXTRA_TITLE", "创建" + item.name + "频道")
                        bundle.putInt("item", item.id)
                        bundle.putInt("mode", mode!!)
                        bundle.putSerializable(
                            "EXTRA_FRAGMENT_CLS",
                            CreateChannelDetailFragment::class.java
                        )
                        StartFragmentActivity.startActivity(mActivity, bundle)
                    }
                }
            })
    }

    private fun createChannelAdapter() =
        object : QuickAdapter<Categories>(R.layout.setting_list_item) {
            override fun bindView(holder: AutoViewHolder?, position: Int, model: Categories?) {
                super.bindView(holder, position, model)

                holder?.run {
                    getTextView(R.id.listViewItemTXT).text = model?.name + "频道"
                }

            }
        }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        super.onRefresh(refreshLayout)
        // Re-requests the categories; the observer in onCreate replaces the adapter data and
        // cancels the refresh indicator.
        channelData.channelType(FCAccount.mInstance.uid)
    }

}
