/*
 * Shows two fixed entries, followed channels and created channels. Tapping one opens a
 * CommonFragmentActivity that hosts FollowFragment or MeCreateChannelFragment, with the entry's
 * text as the title. Each label string is both the shown text and the key in the click switch, so
 * changing a label means changing its when branch too.
 */
package com.jalbetra.finechat.mine.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.dorritra.framework.base.BaseFragment
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.home.fragment.FollowFragment
import com.youzan.titan.QuickAdapter
import com.youzan.titan.holder.AutoViewHolder
import com.youzan.titan.internal.ItemClickSupport

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.fragment_me_channel.*

class MeChannelFragment : BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return setView(R.layout.fragment_me_channel, container)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val channelList: ArrayList<String> = ArrayList()
        channelList.add("我关注的频道")
        channelList.add("我创建的频道")

        trvChannelList?.apply {
            // Throws if the fragment has no context at this point.
            layoutManager = LinearLayoutManager(this@MeChannelFragment.context ?: throw NullPointerException(), RecyclerView.VERTICAL, false)
        }
        trvChannelList?.apply {
            // The adapter binds channelList directly with no header, so adapter positions equal
            // list indexes.
            adapter = object : QuickAdapter<String>(R.layout.setting_list_item, channelList) {
                override fun bindView(vh: AutoViewHolder?, position: Int, model: String?) {
                    super.bindView(vh, position, model)
                    vh?.get<TextView>(R.id.tvTitle)?.let {
                        it.text = model
                    }
                }
            }
        }

        trvChannelList?.apply {
            onItemClickListener = object : ItemClickSupport.OnItemClickListener {
                override fun onItemClick(
                    parent: RecyclerView?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Matches the label found at the clicked position. A label with no branch does
                    // nothing.
                    when (channelList[position]) {
                        "我关注的频道" -> {
                            // Throws if the fragment is no longer attached to an activity.
                            CommonFragmentActivity.Launcher(activity ?: throw NullPointerException())
                                .setTitle("我关注的频道")
                                .setFragmentCls(FollowFragment::class.java)
                                .launch()
                        }
                        "我创建的频道" -> {
                            CommonFragmentActivity.Launcher(activity ?: throw NullPointerException())
                                .setTitle("我创建的频道")
                                .setFragmentCls(MeCreateChannelFragment::class.java)
                                .launch()
                        }
                    }
                }
            }
        }
    }
}
