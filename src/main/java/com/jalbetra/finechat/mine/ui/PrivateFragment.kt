/*
 * Shows a three-row privacy menu and opens a different screen for each row. The rows are string
 * resource IDs held in items, and the same IDs serve two jobs: each is the label bound into its
 * row, and each is the key the click listener switches on. The list and the when branches
 * therefore have to stay in step. Views are wired in onActivityCreated, after setView has inflated
 * the shared list layout in onCreateView.
 */
package com.jalbetra.finechat.mine.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorritra.framework.base.BaseFragment
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.message.ui.BlackListFragment
import com.jalbetra.finechat.message.ui.BlogBlackListFragment
import com.youzan.titan.QuickAdapter
import com.youzan.titan.TitanRecyclerView
import com.youzan.titan.holder.AutoViewHolder
import com.youzan.titan.internal.ItemClickSupport

/**
 *
 * 描述：隐私页面
 *
 */
class PrivateFragment : BaseFragment() {

    /**
     * The order of this list is the on-screen order. Clicks map a position back through this same
     * list, so reordering it only moves rows and does not change where they lead.
     */
    private val items by lazy { mutableListOf(R.string.black_list, R.string.action_nosea_blog_me, R.string.action_nosea_blog) }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return setView(R.layout.fragment_common_list, container)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // view!! depends on onCreateView having returned a view, which it has by the time
        // onActivityCreated runs.
        view!!.findViewById<TitanRecyclerView>(R.id.recyclerView).adapter = object : QuickAdapter<Int>(R.layout.setting_list_item, items) {
            override fun bindView(holder: AutoViewHolder, position: Int, model: Int) {
                super.bindView(holder, position, model)
                // setText(Int) resolves the resource ID, so the model itself is the label.
                holder.itemView.findViewById<TextView>(R.id.listViewItemTXT).setText(model)
                // Every row shows the arrow, since each one opens another screen.
                holder.itemView.findViewById<ImageView>(R.id.listViewItemArray).visibility = View.VISIBLE
            }
        }

        view!!.findViewById<TitanRecyclerView>(R.id.recyclerView).setOnItemClickListener(object : ItemClickSupport.OnItemClickListener {
            override fun onItemClick(recyclerView: RecyclerView?, view: View?, position: Int, id: Long) {
                // The tapped position indexes items; an ID that matches no branch does nothing.
                when (items[position]) {
                    R.string.black_list ->
                        CommonFragmentActivity.Launcher(context).setFragmentCls(BlackListFragment::class.java)
                                .setTitle(getString(R.string.app_blacklist)).launch()
                    R.string.action_nosea_blog_me -> {
                        // Both blog rows open BlogBlackListFragment and differ only in the "type"
                        // string passed to it, notSeeMe here and notSeeHe below.
                        CommonFragmentActivity.Launcher(context).setFragmentCls(BlogBlackListFragment::class.java).setString("type", "notSeeMe")
                                .setTitle(getString(R.string.action_nosea_blog_me)).launch()
                    }
                    R.string.action_nosea_blog -> {
                        CommonFragmentActivity.Launcher(context).setFragmentCls(BlogBlackListFragment::class.java).setString("type", "notSeeHe")
                                .setTitle(getString(R.string.action_nosea_blog)).launch()
                    }
                }
            }
        })
    }
}
