/*
 * Shows the signed-in user's profile header (name and tag) above a pager that holds one MeFragment
 * page, plus a settings button and an update dot. The profile is loaded through
 * FriendListVM.detailHomePage with a remote-first cache strategy. It is loaded again when the
 * user-info-changed event fires or the network reconnects, and the userInfo LiveData observer
 * writes the result into the header. Event-bus observers are bound to this fragment's lifecycle.
 * They refresh the dot on the update event, and they forward the pager's current page index when a
 * "refresh" event carries 4. The dot's visibility comes only from the stored "STORAGE_UPDATE"
 * string.
 */
package com.jalbetra.finechat.mine.ui

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.blankj.utilcode.util.NetworkUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.player.nice.NiceVideoPlayerManager
import com.dorritra.framework.utils.Constant
import com.dorritra.framework.utils.ShareParamUtils
import com.dorritra.framework.view.CusToast
import com.dorritra.framework.view.CusViewPager
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.ui.StartFragmentActivity
import com.jalbetra.finechat.base.widget.TagTextView
import com.jalbetra.finechat.message.vm.FriendListVM
import com.zchu.rxcache.stategy.CacheStrategy

class MineFragment : BaseFragment(), NetworkUtils.OnNetworkStatusChangedListener {

    /**
     * Created lazily on first use and scoped to this fragment, so every fetch and the userInfo
     * observer share one instance.
     */
    private val friendListVM by lazy { ViewModelProviders.of(this).get(FriendListVM::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets onConnected re-request the profile after connectivity returns; onDestroyView
        // removes the listener.
        NetworkUtils.registerNetworkStatusChangedListener(this)

        NiceVideoPlayerManager.instance().resumeStop()

        // The uid!! throws if the account has no uid yet, so this fragment assumes a signed-in
        // user.
        friendListVM.detailHomePage(FCAccount.getInstance().uid!!, CacheStrategy.firstRemote())

        // Another screen posts this event after editing the profile, and the header is fetched
        // again so it does not show stale data.
        LiveEventBus.get<Any>("EVENT_CHANGE_USER_INFO").observe(this, object : Observer<Any> {
            override fun onChanged(t: Any?) {
                friendListVM.detailHomePage(FCAccount.getInstance().uid!!, CacheStrategy.firstRemote())
            }
        })

        friendListVM.userInfo.observe(this, Observer {
            if (it != null) {
                // The header is written only when the response's user matches the current account.
                // A mismatched response with no error falls to the else branch and is ignored
                // without a toast.
                if (it.data != null && it.data?.user?.uid == FCAccount.getInstance().uid) {
                    requireView().findViewById<TextView>(R.id.tvUserName).text = it.data!!.user.name
                    // The tag view shows only for a non-null tag whose text has non-whitespace
                    // characters; for example, a tag of "  " leaves it GONE.
                    requireView().findViewById<TagTextView>(R.id.tvUserTag).visibility =
                        if (it.data?.user?.tag != null && it.data!!.user.tag!!.tag.isNotEmpty() && !it.data!!.user.tag!!.tag.isBlank()) View.VISIBLE else View.GONE
                    if (it.data?.user?.tag != null) {
                        // The tag is still bound when its text is blank; only its visibility
                        // differs.
                        requireView().findViewById<TagTextView>(R.id.tvUserTag).setCusTag(it.data!!.user.tag!!)
                    }
                } else {
                    if (it.error != null) CusToast.view(mActivity as Context, R.layout.toast_style, R.id.toast_tv, it.error!!.message)
                }
            }
        })
        LiveEventBus.get<Any>(Constant.UPDATE_APK).observe(this, object : Observer<Any> {
            override fun onChanged(t: Any?) {
                showDot()
            }

        })

        LiveEventBus.get<Any>("refresh").observe(this, object : Observer<Any> {
            override fun onChanged(t: Any?) {
                // This is equality on a boxed value, so an Int 4 matches but a Long 4L or the
                // string "4" does not; the posted payload is the pager's current page index.
                if (t == 4) LiveEventBus.get<Any>("EVENT_MINE_REFRESH").post(requireView().findViewById<CusViewPager>(R.id.mineViewpager)?.currentItem)
            }

        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View? =
        setView(R.layout.fragment_mine, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The pager holds a single page, and offscreenPageLimit below is set to the list size, so
        // that page stays alive.
        val mList: MutableList<Fragment> = mutableListOf()
        mList.add(MeFragment())
        // The chain builds the pager adapter and binds the mineTitles strip to the pager; the
        // returned object is installed as the adapter just below.
        val cusTabLayout = requireView().findViewById<CusViewPager>(R.id.mineViewpager)
            .create(childFragmentManager)
            .setFragment(mList)
            .setShowIndicator(false)
            .initTabs(
                mActivity as Context,
                requireView().findViewById(R.id.mineTitles),
                requireView().findViewById(R.id.mineViewpager)
            )

        requireView().findViewById<CusViewPager>(R.id.mineViewpager).adapter = cusTabLayout
        // Stops the parent view hierarchy's save and restore pass from reaching the pager and its
        // pages.
        requireView().findViewById<CusViewPager>(R.id.mineViewpager).isSaveFromParentEnabled = false
        requireView().findViewById<CusViewPager>(R.id.mineViewpager).offscreenPageLimit =
            mList.size

        // Only scroll-state changes matter here; each one calls the shared player manager, as
        // onCreate does.
        requireView().findViewById<CusViewPager>(R.id.mineViewpager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                NiceVideoPlayerManager.instance().resumeStop()
            }
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }
            override fun onPageSelected(position: Int) {

            }
        })

        // Opens SettingsFragment inside StartFragmentActivity, which receives the title and the
        // fragment class through the bundle.
        requireView().findViewById<ImageView>(R.id.ivSettings).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val bundle = Bundle()
                bundle.putString("EXTRA_TITLE", "设置")
                bundle.putSerializable("EXTRA_FRAGMENT_CLS", SettingsFragment::class.java)
                StartFragmentActivity.startActivity(mActivity as Context, bundle)
            }
        })

        // Sets the initial dot state once the view exists; the update event refreshes it later.
        showDot()
    }

    /**
     * The dot is visible only when a non-empty "STORAGE_UPDATE" value is stored; TextUtils.isEmpty
     * treats null as empty. requireView throws if this runs without a view.
     */
    fun showDot() {
        if (!TextUtils.isEmpty(ShareParamUtils.getString("STORAGE_UPDATE"))) {
            requireView().findViewById<ImageView>(R.id.mineDotImg).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ImageView>(R.id.mineDotImg).visibility = View.GONE
        }
    }

    override fun onDisconnected() {

    }

    /**
     * Reloads the profile with the same remote-first strategy used in onCreate.
     */
    override fun onConnected(networkType: NetworkUtils.NetworkType?) {
        friendListVM.detailHomePage(FCAccount.getInstance().uid!!, CacheStrategy.firstRemote())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        NetworkUtils.unregisterNetworkStatusChangedListener(this)
    }
}
