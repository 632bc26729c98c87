/*
 * Shows a tab strip over a pager whose first page is always a goods-classification page, followed
 * by one photo-wall page per category loaded from PhotoWallVM. The category request is sent in
 * onCreate, before any view exists, and the result is delivered through photoCategory LiveData
 * that onViewCreated observes. The two lazy lists, fragments and subtopic, are kept index-aligned:
 * entry i of subtopic is the tab title for entry i of fragments. Both lists are handed to the
 * adapter together.
 */
package com.jalbetra.finechat.find.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.dorritra.framework.base.BaseFragment
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.adapter.TabPagerAdapter
import com.jalbetra.finechat.find.vm.PhotoWallVM
import kotlinx.android.synthetic.main.fragment_spokesman.*

class SpokesmanFragment : BaseFragment() {

    // Scoped to this fragment, so the same ViewModel and its cached category result survive view
    // re-creation.
    private val photoVM by lazy {
        ViewModelProviders.of(this).get(PhotoWallVM::class.java)
    }
    private val mPagerAdapter: TabPagerAdapter by lazy {
        TabPagerAdapter(childFragmentManager)
    }

    // Pages in tab order; must stay the same length as subtopic.
    private val fragments: MutableList<BaseFragment> by lazy {
        mutableListOf<BaseFragment>()
    }

    private val subtopic: ArrayList<String> by lazy {
        arrayListOf<String>()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The `!!` throws if no uid is set, so this fragment must only be opened after an account
        // has signed in.
        photoVM.requestCategory(FCAccount.mInstance.uid!!)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return setView(R.layout.fragment_spokesman, false, false, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Clearing first keeps a re-created view from repeating the fixed first tab and earlier
        // categories.
        fragments.clear()
        subtopic.clear()
        fragments.add(FindGoodsClassificationFragment())
        subtopic.add("推荐")
        cvpSpokesMan.adapter = mPagerAdapter

        photoVM.photoCategory.observe(viewLifecycleOwner, Observer { results ->
            val categories = results?.data
            if (results?.error == null && categories != null) {

                // Appends after the fixed first page. For example, 3 categories give 4 tabs, with
                // category i at index i+1.
                for (item in categories.categories) {
                    subtopic.add(item.name)
                    fragments.add(PhotoWallShowFragment.getInstance(item.id.toString()))
                }
                mPagerAdapter.setFragmentList(fragments)//添加分组fragment
                mPagerAdapter.setTitleList(subtopic)
                try {
                    mPagerAdapter.notifyDataSetChanged()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Keeps every page alive, so swiping never recreates a category page; with 4 pages
                // the limit is 4.
                cvpSpokesMan?.offscreenPageLimit = fragments.size
            }
        })
        // Links the tab strip to the pager so its titles come from the adapter's title list.
        ctlSpokesMan.setupWithViewPager(cvpSpokesMan)
    }
}
