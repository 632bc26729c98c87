/*
 * Builds the settings menu as a list of localized label strings, shows it in a RecyclerView, and
 * routes each tap by comparing the tapped label with getString results. A red dot is drawn on the
 * About row whenever the "STORAGE_UPDATE" preference is non-empty. An UPDATE_APK event re-binds
 * all rows, so the dot follows that preference. Screens open either through
 * CommonFragmentActivity.Launcher or through StartFragmentActivity with a Bundle naming the
 * fragment class and title. Logout asks for confirmation in a DialogView first.
 */
package com.jalbetra.finechat.mine.ui

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.utils.Constant
import com.dorritra.framework.utils.ShareParamUtils
import com.dorritra.framework.view.DialogView
import com.jalbetra.finechat.App
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.network.SwitchSurrounding
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.base.ui.StartFragmentActivity
import com.jalbetra.finechat.blog.ui.BlogRecycleFragment
import com.jalbetra.finechat.message.ui.ChatDetailActivity
import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.user.ui.ClearCacheFragment
import com.jalbetra.finechat.user.ui.CreatorFragment
import com.jalbetra.finechat.user.ui.MsgNotificationFragment
import com.youzan.titan.QuickAdapter
import com.youzan.titan.TitanRecyclerView
import com.youzan.titan.holder.AutoViewHolder
import com.youzan.titan.internal.ItemClickSupport

/**
 *
 * 描述：设置界面
 *
 */
class SettingsFragment : BaseFragment() {

    /**
     * Kept as a field so the event observer registered in onCreate can refresh it. It stays null
     * until onActivityCreated, so an event that arrives earlier is ignored by the ?. call.
     */
    private var mAdapter: QuickAdapter<String>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return setView(R.layout.fragment_setting_list, false, false, container)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observing with the fragment as lifecycle owner ties the subscription to the fragment's
        // lifecycle. Registering it in onCreate makes it happen once per fragment instance rather
        // than once per view.
        LiveEventBus.get<Any>(Constant.UPDATE_APK).observe(this, Observer<Any> {
            mAdapter?.notifyDataSetChanged()
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Labels appear in this order. Clicks are matched by text rather than by resource ID, so
        // if two resources produced the same text, the earlier when branch would handle both.
        val list: List<String> = listOf(getString(R.string.settings_creator), getString(R.string.settings_custom_tag),
                getString(R.string.settings_history_box), getString(R.string.settings_me_love_blog), getString(R.string.settings_me_favorite_blog),
                getString(R.string.me_channel_list),
                getString(R.string.app_private), getString(R.string.clear_cache),
                getString(R.string.msg_notification), getString(R.string.settings_help), getString(R.string.about), getString(R.string.action_logout))
        val list1: List<String> = listOf(getString(R.string.action_release), getString(R.string.action_pre), getString(R.string.action_qa))
        val list2: List<Int> = listOf(R.color.blue, R.color.blue, R.color.blue)
        // The adapter is created empty; data is supplied right after through setData and a
        // refresh.
        mAdapter = object : QuickAdapter<String>(R.layout.setting_list_item) {
            override fun bindView(holder: AutoViewHolder?, position: Int, model: String?) {
                super.bindView(holder, position, model)
                holder?.getTextView(R.id.listViewItemTXT)?.text = model
                // The preference is read on every bind, so the notifyDataSetChanged triggered by
                // UPDATE_APK picks up its current value.
                val mStorage = ShareParamUtils.getString("STORAGE_UPDATE")
                // For example, the About row with a non-empty stored value shows the dot, while
                // any other row, or an empty or missing value, hides it. The else branch matters
                // because a recycled holder can still carry the VISIBLE state from the About row.
                if (model == getString(R.string.about) && !TextUtils.isEmpty(mStorage)) {
                    holder?.getImageView(R.id.redPoint)?.visibility = android.view.View.VISIBLE
                } else {
                    holder?.getImageView(R.id.redPoint)?.visibility = android.view.View.GONE
                }
                // The arrow is hidden on every row here.
                holder?.getImageView(R.id.listViewItemArray)?.visibility = android.view.View.GONE
            }
        }
        mAdapter?.setData(list)
        mAdapter?.notifyDataSetChanged()
        // The layout manager is set before the adapter so the list lays out vertically from its
        // first pass.
        view!!.findViewById<TitanRecyclerView>(R.id.trv_setting_list)?.let {
            it.layoutManager = LinearLayoutManager(it.context, LinearLayoutManager.VERTICAL, false)
            it.adapter = mAdapter
        }
        view!!.findViewById<TitanRecyclerView>(R.id.trv_setting_list).setOnItemClickListener(object : ItemClickSupport.OnItemClickListener {
            override fun onItemClick(recyclerView: RecyclerView?, view: View?, position: Int, id: Long) {
                // The position is valid for list because the same list was handed to the adapter.
                val item = list[position]
                // Each branch subject is a getString call, evaluated in order until one equals the
                // tapped label.
                when (item) {
                    getString(R.string.settings_creator) -> {
                        CommonFragmentActivity.Launcher(context).setFragmentCls(CreatorFragment::class.java).launch()
                    }
                    getString(R.string.settings_custom_tag) -> {
                        // Custom tags open as a plain activity with no extras.
                        startActivity(Intent(mActivity, CustomTagActivity::class.java))
                    }
                    getString(R.string.me_channel_list) -> {
                        // Screens opened through StartFragmentActivity get a Bundle that carries
                        // the fragment class under EXTRA_FRAGMENT_CLS and the title under
                        // EXTRA_TITLE.
                        val bundle = Bundle()
                        bundle.putString("EXTRA_TITLE", getString(R.string.me_channel_list))
                        bundle.putSerializable("EXTRA_FRAGMENT_CLS", MeChannelFragment::class.java)
                        StartFragmentActivity.startActivity(mActivity, bundle)
                    }
                    getString(R.string.settings_history_box) -> {
                        // This is the only StartFragmentActivity entry that puts no EXTRA_TITLE.
                        val bundle = Bundle()
                        bundle.putSerializable("EXTRA_FRAGMENT_CLS", BlogRecycleFragment::class.java)
                        StartFragmentActivity.startActivity(mActivity, bundle)
                    }
                    getString(R.string.settings_me_love_blog) -> {
                        val bundle = Bundle()
                        bundle.putString("EXTRA_TITLE", getString(R.string.settings_me_love_blog))
                        bundle.putSerializable("EXTRA_FRAGMENT_CLS", ILoveBlogsFragment::class.java)
                        StartFragmentActivity.startActivity(mActivity, bundle)
                    }
                    getString(R.string.settings_me_favorite_blog) -> {
                        val bundle = Bundle()
                        bundle.putString("EXTRA_TITLE", getString(R.string.settings_me_favorite_blog))
                        bundle.putSerializable("EXTRA_FRAGMENT_CLS", FavoriteBlogsFragment::class.java)
                        StartFragmentActivity.startActivity(mActivity, bundle)
                    }
                    getString(R.string.app_private) -> {
                        // The privacy screen goes through the Launcher builder instead of a
                        // Bundle, using the same resource for its title.
                        CommonFragmentActivity.Launcher(context).setTitle(getString(R.string.app_private)).setFragmentCls(PrivateFragment::class.java).launch()
                    }
                    getString(R.string.clear_cache) -> {
                        val bundle = Bundle()
                        bundle.putString("EXTRA_TITLE", getString(R.string.clear_cache))
                        bundle.putSerializable("EXTRA_FRAGMENT_CLS", ClearCacheFragment::class.java)
                        StartFragmentActivity.startActivity(mActivity, bundle)
                    }
                    getString(R.string.msg_notification) -> {
                        val bundle = Bundle()
                        bundle.putString("EXTRA_TITLE", getString(R.string.msg_notification))
                        bundle.putSerializable("EXTRA_FRAGMENT_CLS", MsgNotificationFragment::class.java)
                        StartFragmentActivity.startActivity(mActivity, bundle)
                    }
                    getString(R.string.settings_help) -> {
                        // Help opens a chat screen with a User built from only a fixed uid.
                        ChatDetailActivity.startActivity(context, User(uid = "10000000000"))
                    }
                    getString(R.string.about) -> {
                        val bundle = Bundle()
                        // The About title is a literal string rather than a string resource, so it
                        // is the same in every locale.
                        bundle.putString("EXTRA_TITLE", "关于come")
                        bundle.putSerializable("EXTRA_FRAGMENT_CLS", AboutFragment::class.java)
                        StartFragmentActivity.startActivity(mActivity, bundle)
                    }
                    getString(R.string.action_logout) -> {
                        // activity!! requires the fragment to still be attached when the row is
                        // tapped.
                        DialogView.create(activity!!).setContent(R.string.settings_logout_tip)
                                .setListener(object : DialogView.DialogOnClickListener {
                                    override fun onDialogClick(cancel: Boolean, tag: String?) {
                                        // A cancel press returns early, so only confirming reaches
                                        // logout; if App.instance() is null, nothing happens.
                                        if (cancel) return
                                        App.instance()?.logout()
                                    }
                                })
                                .show()
                    }
                    getString(R.string.action_switch_surrounding) -> {
                        DialogView.createList(context, list1, list2)
                                .setOnItemListener(object : AdapterView.OnItemClickListener {
                                    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                                        val item = list1[position]
                                        when (item) {
                                            context?.getString(R.string.action_release) -> {
                                                listener?.setBaseUri("http://www.app.example")
                                            }
                                            context?.getString(R.string.action_pre) -> {
                                                listener?.setBaseUri("http://pre.app.example")
                                            }
                                            context?.getString(R.string.action_qa) -> {
                                                listener?.setBaseUri("http://qa.app.example")
                                            }
                                        }
                                    }
                                }).show()
                    }
                }
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        DialogView.createList(null, null)
        DialogView.create(null)
    }

    companion object {
        /**
         * Plain factory with no arguments, equivalent to calling the constructor directly.
         */
        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }

        /**
         * Because it lives in the companion, one listener is shared by every SettingsFragment and
         * outlives any single instance. Each call to setSwitchListener replaces the previous
         * listener.
         */
        private var listener: SwitchSurrounding? = null
        fun setSwitchListener(switchSurrounding: SwitchSurrounding) {
            listener = switchSurrounding
        }
    }

}
