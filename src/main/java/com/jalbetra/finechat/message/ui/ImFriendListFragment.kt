/*
 * Shows three BaseFriendFragment pages in a tabbed pager and keeps a title view in step with the
 * current page. The title comes from the selected fragment's getTitle(). It is refreshed on every
 * page change and whenever a non-null value is posted on the EVENT_FIREND_CHANGE_TITLE bus
 * channel. The fragments list built in onViewCreated is shared with updateTitle, which indexes it
 * by the pager's currentItem, so its order must match the titles list.
 */
package com.jalbetra.finechat.message.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.view.CusViewPager
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.ui.CommonFragmentActivity

class ImFriendListFragment : BaseFragment() {

    companion object {
        /**
         * Created lazily and only once, with creation guarded by a lock so that concurrent first
         * reads get the same instance.
         */
        val INSTANCE by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { ImFriendListFragment() }
    }

    private var fragments : List<BaseFriendFragment>? = null

    /**
     * Resolved on first use from mActivity; the cast throws if mActivity is null at that moment.
     */
    private val inputKeyBoard by lazy {
        mActivity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The observer is tied to this fragment's lifecycle, and null payloads are ignored.
        LiveEventBus.get<Any>("EVENT_FIREND_CHANGE_TITLE").observe(this, object : Observer<Any> {
            override fun onChanged(t: Any?) {
                t?.let {
                    updateTitle()
                }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return setView(R.layout.fragment_im_friend_list, false, false, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The back press is forwarded only when the host is a CommonFragmentActivity, but the
        // keyboard is hidden in every case.
        requireView()?.findViewById<ImageButton>(R.id.ivFriendBack)?.setOnClickListener {
            if (mActivity is CommonFragmentActivity) {
                mActivity?.onBackPressed()
            }

            hideMsgIputKeyboard()
        }

        fragments = arrayListOf(
            FocusOnFragment(),
            PayAttentionToMyFragment(),
            FocusOnEachOtherFragment()
        )

        val titles = arrayListOf(getString(R.string.friend_me_foucs_to), getString(R.string.friend_focus_me),
            getString(R.string.friend_each))

        val homeViewPager = requireView().findViewById<CusViewPager>(R.id.homeViewPager)
        val homeTabAdapter = homeViewPager.create(childFragmentManager)
            .setTitles(titles)
            .setTitleSize(12)

        homeViewPager.setAdapter(
            homeTabAdapter
                .setFragment(fragments!!)
                .setLinePagerIndicator(getColor(R.color.colorAccent))
                .initTabs(
                    mActivity,
                    requireView().findViewById(R.id.tabsHome),
                    requireView().findViewById<CusViewPager>(R.id.homeViewPager),
                    true
                )
        )
        homeViewPager?.setCurrentItem(0)
        // With three pages the limit is 3, so every friend list stays alive when switching tabs.
        homeViewPager.setOffscreenPageLimit(fragments!!.size)
        homeViewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                updateTitle()
            }
        })
    }

    /**
     * Does nothing when there is no activity, when the window's softInputMode equals
     * SOFT_INPUT_STATE_HIDDEN, or when no view has focus; otherwise it hides the keyboard for the
     * focused view's window.
     */
    fun hideMsgIputKeyboard() {
        mActivity?.let {
            val softInputMode = it.window.attributes.softInputMode
            if (softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
                val currentFocus = it.currentFocus
                if (currentFocus != null) {
                    inputKeyBoard.hideSoftInputFromWindow(
                        currentFocus.windowToken,
                        InputMethodManager.HIDE_NOT_ALWAYS
                    )
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        requireView().findViewById<CusViewPager>(R.id.homeViewPager).onDestory()
    }

    private fun updateTitle() {
        // Example: after swiping to the second tab currentItem is 1, so the title comes from the
        // PayAttentionToMyFragment page; a null fragments list sets the title to null.
        requireView().findViewById<TextView>(R.id.tvTitle).text =
            fragments?.get(requireView().findViewById<CusViewPager>(R.id.homeViewPager).currentItem)?.getTitle()
    }
}
