/*
 * Shows one blog post and its list in a vertical recycler, fed by a BlogEntity passed in the
 * fragment arguments. On attach the status bar is made transparent, and onCreate subscribes to a
 * delete event that closes the host screen. onViewCreated wires up the lazily built adapter. It
 * also adds a scroll listener that swaps the title text for a copy of the post header bound
 * through AllVH. onActivityCreated then hands the post to the adapter. The adapter's lazy builder
 * reads the root view, so it must first be touched after onCreateView has returned a view.
 */
package com.jalbetra.finechat.home.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.BarUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.extension.setPaddingBottom
import com.dorritra.framework.extension.setPaddingLeft
import com.dorritra.framework.extension.setPaddingTop
import com.dorritra.framework.utils.extraDelegate
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.adapter.vh.GroupAdapter
import com.jalbetra.finechat.base.adapter.vh.group.AllVH
import com.jalbetra.finechat.base.ui.ITitleBar
import com.jalbetra.finechat.base.ui.StartFragmentActivity
import com.jalbetra.finechat.blog.vm.BlogVM
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.home.entity.BlogEntity
import com.jalbetra.finechat.widget.BaseTitleBar
import com.youzan.titan.TitanRecyclerView

/**
 * Fields are lazy or delegated, so arguments and extras are read only when the lifecycle callbacks
 * below first use them.
 */
class PersionDynamicFragment : BaseFragment(), ITitleBar {


    /**
     * 个人动态 设置时需要用到的数据源
     * {@link BlogEntity} 动态要用到的数据集合。
     */
    private val mBlogEntity: BlogEntity by lazy {
        // A missing or wrongly typed argument throws, with the key as the message. Because of the
        // lazy, that happens on first access rather than when the fragment is created.
        arguments?.get(PERSION_BLOG_ENTITY) as? BlogEntity
            ?: throw IllegalArgumentException(PERSION_BLOG_ENTITY)
    }

    /**
     * 预加载出来的图片数据集
     */
    private val mPreImage by extraDelegate<ArrayList<String>>("EXTRA_PRE_LOAD_IMAGE")
    private val mTitle by extraDelegate<String>("EXTRA_TITLE")
    private val blogVM by lazy { ViewModelProviders.of(this).get(BlogVM::class.java) }

    private val blogListData by lazy { arrayListOf<Blog>() }

    private val mRecommendManager by lazy { LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false) }
    /**
     * Built on first use. requireView() inside means the first access must come once the view
     * exists, as in onViewCreated. The blog!! throws if the entity carries no blog.
     */
    private val dynamicAdapter by lazy {
        GroupAdapter.Builder()
            .setContext(mActivity)
            .setLifecycleOwner(this)
            .setModeVM(blogVM)
            .setBigImageBlogId(mBlogEntity.blog!!.id)
            .setTitanRecyclerView(requireView().findViewById(R.id.trv_recommend_list))
            .setSpokes(true)
            .setMainChannel(false)
            .setFollow(true)
            .setPreImage(mPreImage)
            .builder()
    }

    companion object {
        const val PERSION_BLOG_ENTITY = "PERSION_BLOG_ENTITY"
    }


    /**
     * 默认状态栏为透明
     */
    private fun fullScreenWithTextNavigationTrans() {
        BarUtils.transparentStatusBar(requireActivity())
        // The content view's parent is painted white, and the content view gets a top margin equal
        // to the status bar height, so layout starts below the now transparent bar.
        val view = activity!!.findViewById<View>(android.R.id.content)
        (view.parent as ViewGroup).setBackgroundColor(getColor(R.color.white))
        BarUtils.addMarginTopEqualStatusBarHeight(view)
    }

    /*****************************************************生命周期相关***********************************************************/


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any non-null event, whatever its payload, closes this screen, but only when the host is
        // a StartFragmentActivity. The observer is tied to this fragment's lifecycle.
        LiveEventBus.get<Any>("EVENT_DELETE_BLOG_REFRESH").observe(this, Observer {
            if (it != null) {
                if (mActivity is StartFragmentActivity) {
                    mActivity?.onBackPressed()
                }
            }
        })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Runs at attach, before any view of this fragment exists, so it works on the host
        // activity's content view.
        fullScreenWithTextNavigationTrans()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return setView(R.layout.activity_dynamic_list, false, false, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val trvRecommendList = requireView().findViewById<TitanRecyclerView>(R.id.trv_recommend_list)
        trvRecommendList?.run {
            layoutManager = mRecommendManager
            adapter = dynamicAdapter
            // The cast result is kept in a local so the scroll callback does not recast on every
            // call.
            val layoutManager = layoutManager as LinearLayoutManager
            // 列表滚过头部动态后，标题栏显示该动态的头部信息
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Nothing changes when the entity has no blog.
                    mBlogEntity.blog?.run {
                        val findFirstCompletelyVisibleItemPosition =
                            layoutManager.findFirstVisibleItemPosition()
                        // First visible positions from 1 up to the child count of group 0 show the
                        // header copy in the title bar. Position 0, or anything past that count,
                        // restores the plain title. For example, with 3 children in group 0,
                        // position 2 shows the header and position 4 shows the title.
                        if (findFirstCompletelyVisibleItemPosition > 0 && findFirstCompletelyVisibleItemPosition <= dynamicAdapter.getChildCount(
                                0
                            )
                        ) {
                            requireView().findViewById<View>(R.id.titleBlogHeader).visibility =
                                View.VISIBLE
                            requireView().findViewById<TextView>(R.id.tv_title_content).visibility =
                                View.GONE
                        } else {
                            requireView().findViewById<View>(R.id.titleBlogHeader).visibility =
                                View.GONE
                            requireView().findViewById<TextView>(R.id.tv_title_content).visibility =
                                View.VISIBLE
                        }
                    }
                }

            })
        }
        // The header view loses its top, bottom and left padding. It is then constrained from the
        // back button's end to the parent's end with zero width, so it fills that gap and is
        // centred vertically.
        requireView().findViewById<View>(R.id.titleBlogHeader).setPaddingTop(0)
        requireView().findViewById<View>(R.id.titleBlogHeader).setPaddingBottom(0)
        requireView().findViewById<View>(R.id.titleBlogHeader).setPaddingLeft(0)
        (requireView().findViewById<View>(R.id.titleBlogHeader).layoutParams as ConstraintLayout.LayoutParams).apply {
            width = 0
            startToEnd = R.id.img_logo
            topToTop = ConstraintSet.PARENT_ID
            bottomToBottom = ConstraintSet.PARENT_ID
            endToEnd = ConstraintSet.PARENT_ID
        }

        // Binds the post into the title bar header view at position 0 through AllVH, using the
        // list's adapter.
        mBlogEntity.blog?.run {
            AllVH(
                requireView().findViewById<View>(R.id.titleBlogHeader),
                dynamicAdapter
            ).bind(0, this)
        }
        requireView().findViewById<TextView>(R.id.tv_title_content).text = mTitle
        requireView().findViewById<ImageButton>(R.id.img_logo).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // The back button defers to the host activity's back handling.
                activity?.onBackPressed()

            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The list holds only the post from the arguments, or stays empty if there is none, before
        // it goes to removeDuplicate.
        mBlogEntity.blog?.run {
            blogListData.add(this)
        }
        dynamicAdapter.removeDuplicate(blogListData, true)
    }



    override fun onTitleBarInited(titleBar: BaseTitleBar) {
        // The base title bar is hidden because this layout supplies its own title row with back
        // button, title text and header.
        titleBar.visibility = View.GONE
    }

}
