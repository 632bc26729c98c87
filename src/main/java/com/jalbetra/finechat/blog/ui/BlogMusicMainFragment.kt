/*
 * Hosts two BlogMusicFragment pages in a ViewPager linked to tabs: the recent list (dailyHot
 * false) and the daily-hot list (dailyHot true). The adapter pairs fragmentList and titleList by
 * index, so both lists must stay in the same order.
 */
package com.jalbetra.finechat.blog.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorritra.framework.base.BaseFragment
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.adapter.TabPagerAdapter
import kotlinx.android.synthetic.main.fragment_blog_music_main.*

class BlogMusicMainFragment : BaseFragment() {

    companion object {
        fun newInstance(): BlogMusicMainFragment {
            return BlogMusicMainFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_blog_music_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = mutableListOf<BaseFragment>()
        list.add(BlogMusicFragment.newInstance(false))
        list.add(BlogMusicFragment.newInstance(true))

        // The child fragment manager ties the pages to this fragment's lifecycle, not the
        // activity's.
        viewpager.adapter = TabPagerAdapter(childFragmentManager).apply {
            fragmentList = list
            titleList = mutableListOf(
                    getString(R.string.recent)
                    , getString(R.string.daily_hot)
            )
        }

        // With only two pages this keeps both page fragments retained, so switching tabs does not
        // tear down the other list.
        viewpager.offscreenPageLimit = 2
        tabs.setupWithViewPager(viewpager)
    }
}
