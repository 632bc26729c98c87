/*
 * Shows the blacklist in a pull-to-refresh list and lets the user remove entries from it. The view
 * model is created lazily on first access in onCreate, which also starts the first load and
 * registers both observers. Every list result replaces the adapter's data and clears the refresh
 * and progress indicators. Removal starts from three places: the adapter's remove button, a
 * confirmation dialog on item long press, and the popup built by bouncedMessageFunction.
 */
package com.jalbetra.finechat.message.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.extension.getColorCompat
import com.dorritra.framework.view.DialogView
import com.dorritra.framework.view.refresh.interfaces.RefreshLayout
import com.jalbetra.finechat.R
import com.jalbetra.finechat.message.model.BlackListItem
import com.jalbetra.finechat.message.vm.BlacklistVM
import com.youzan.titan.divider.HorizontalDivider
import kotlinx.android.synthetic.main.fragment_common_list.*

/**
 * @Description   黑名单
 */
class BlackListFragment: BaseFragment() {
    private val quickAdapter = BlackListAdapter(this, R.layout.blacklist_list_item)
    // Public so the adapter can call removeBlack, and scoped to this fragment through
    // ViewModelProviders.
    val blacklistVM: BlacklistVM by lazy{
        ViewModelProviders.of(this).get(BlacklistVM::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The request is issued before the observers attach, and LiveData still delivers its
        // latest value to them once the fragment is started.
        blacklistVM.getBlacklist()
        blacklistVM.blacklistResult.observe(this, Observer {
            cancelRefresh()
            hideProgressBar()
            // A null result or null data is passed to the adapter as null rather than ignored.
            quickAdapter.data = it?.data
        })
        blacklistVM.removeBlackResult.observe(this, Observer {
            // Only the progress bar is cleared here, and the list changes only on a later
            // getBlacklist result.
            hideProgressBar()
            it?.error
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return setView(R.layout.fragment_common_list, true, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.recyclerView.adapter = quickAdapter
        // Disables load-more, so the list reloads only through getBlacklist in onCreate and
        // onRefresh.
        this.recyclerView.setHasMore(false)
        this.recyclerView.setOnItemLongClickListener {
            recyclerView: RecyclerView, view: View, position: Int, id: Long ->
            DialogView.create(this.context!!).setContentOnly(R.string.action_delete_tip).setListener { always: Boolean, sureString: String? ->
                if(always) return@setListener
                // Reads the uid at the long-pressed position from the adapter's current data when
                // the dialog is confirmed.
                blacklistVM.removeBlack(quickAdapter.data[position].uid, true)
                showProgressBar()
            }.show()
            true
        }
        val color = this.context!!.getColorCompat(R.color.horizontal_line)
        // The divider takes its color from R.color.horizontal_line and its thickness from a
        // dimension resource, and it is added after the adapter is set.
        val divider = HorizontalDivider.Builder(this.context)
                .color(color)
                .sizeResId(R.dimen.horizontal_divider_height)
                .build()
        this.recyclerView.addItemDecoration(divider)
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        super.onRefresh(refreshLayout)
        // Pull-to-refresh reloads the list, and the blacklistResult observer then stops the
        // refresh animation.
        blacklistVM.getBlacklist()
    }

    /**
     * 弹出移除记录窗口
     */
    fun bouncedMessageFunction(model: BlackListItem, msgContent: TextView){
        // The popup is anchored to the row's name view, and onView gets a bottom flag that picks
        // which arrow background is used.
        DialogView.popuWindow(mActivity as Context, msgContent, R.layout.default_popo_list,  object: DialogView.OnPopuListener{
            override fun onView(view: View, bottom: Boolean) {
                //位置
                view.findViewById<LinearLayout>(R.id.defaultPopuL).setBackgroundResource(if (bottom) R.drawable.bg_dialog_arrow_bottom else R.drawable.bg_dialog_arrow_top)
                // 取消
                val top: TextView = view.findViewById(R.id.top)
                top.text = "取消"
                val del = view.findViewById<TextView>(R.id.del)
                // The top entry is relabelled as cancel and only closes the popup.
                top.setOnClickListener {
                    DialogView.cancelPopu()
                }
                del.setOnClickListener {
                    // Unlike the adapter's button and the dialog path, this removal does not show
                    // the progress bar.
                    blacklistVM.removeBlack(model.uid, true)
                    DialogView.cancelPopu()
                }
            }
        })
    }

}
