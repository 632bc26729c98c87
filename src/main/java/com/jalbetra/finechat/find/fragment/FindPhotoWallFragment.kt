/*
 * Shows a two-column grid of blogs with an optional horizontal tag strip as its header, and a
 * long-press menu for dislike, report and favorite. Data comes from PhotoWallVM as pages: each
 * response sets the paging cursor and more-flag, updates the grid and tag strip, and decides
 * whether the header is attached. The grid asks for the next page through the list's load-more
 * callback and also from a scroll check that requests more once the last item is on screen. BlogVM
 * handles the menu actions, and its result observers show toasts, remove a disliked blog or hide
 * the progress bar.
 */
package com.jalbetra.finechat.find.fragment

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.VibrateUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.extension.doOnLayout
import com.dorritra.framework.extension.setPaddingBottom
import com.dorritra.framework.extension.setPaddingTop
import com.dorritra.framework.utils.LogUtils
import com.dorritra.framework.utils.ScreenUtil
import com.dorritra.framework.view.CusToast
import com.dorritra.framework.view.DialogView
import com.dorritra.framework.view.recycleview.divider.GridDividerItemDecoration
import com.dorritra.framework.view.refresh.interfaces.RefreshLayout
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.blog.vm.BlogVM
import com.jalbetra.finechat.find.adapter.PhotoWallAbreastAdapter
import com.jalbetra.finechat.find.adapter.TagAdapter
import com.jalbetra.finechat.find.divider.TagVerticalDivider
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.find.model.BlogTag
import com.jalbetra.finechat.find.view.FindPopMenu
import com.jalbetra.finechat.find.view.LongTouchTitanView
import com.jalbetra.finechat.find.vm.PhotoWallVM
import com.youzan.titan.QuickAdapter
import com.youzan.titan.TitanRecyclerView
import com.youzan.titan.divider.VerticalDivider
import com.youzan.titan.holder.AutoViewHolder
import com.youzan.titan.internal.ItemClickSupport
import com.zchu.rxcache.stategy.CacheStrategy
import kotlinx.android.synthetic.main.photo_wall_show_list.*

class FindPhotoWallFragment : BaseFragment(), TitanRecyclerView.OnLoadMoreListener {
    // Scoped to this fragment, so its LiveData survives view re-creation while the fragment lives;
    // first touched in onCreate, before any view exists.
    private val photoVM: PhotoWallVM by lazy {
        ViewModelProviders.of(this).get(PhotoWallVM::class.java)
    }
    internal val blogVM: BlogVM by lazy {
        ViewModelProviders.of(this).get(BlogVM::class.java)
    }
    private val photoWallAdapter: PhotoWallAbreastAdapter by lazy {
        PhotoWallAbreastAdapter()
    }
    private val tagAdapter: TagAdapter by lazy {
        TagAdapter()
    }

    // Kept so the photoWall observer can set headerViewCount (0 or 1) when the tag header is
    // removed or attached.
    private var gridDividerItemDecoration: GridDividerItemDecoration?=null

    // Replaced by a new FindPopMenu on every long press; dismissal goes through this reference.
    private var popMenu: FindPopMenu? = null
    // Snapshot of the latest response's tags, given to tagAdapter at the same moment, so a tag
    // click position indexes the same list the strip shows.
    private var tags: List<BlogTag>? = null
    // Built once per view in onViewCreated and attached as the grid's header only while tags is
    // non-empty.
    private var tagHeaderView: TitanRecyclerView? = null

    // Paging cursor taken from the last response's prev, sent with each load-more request;
    // refreshes send null instead.
    private var mPrev: Long = 0
    // Item count seen by the previous scroll check; loadMoreIfAllVisiable compares against it to
    // tell whether the list has grown since then.
    private var preItemCount = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return setView(R.layout.photo_wall_show_list, true, false, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Two spans per row, matching the grid divider.
        trvPhotoWallList?.layoutManager = GridLayoutManager(mActivity, 2)
        trvPhotoWallList?.setOnLoadMoreListener(this)
        trvPhotoWallList?.adapter = photoWallAdapter

        //crate divider
        val dividerSize = getDim(R.dimen.line)
        gridDividerItemDecoration = GridDividerItemDecoration(dividerSize)

        trvPhotoWallList?.addItemDecoration(gridDividerItemDecoration!!)

        // Runs the visibility check after every scroll, so a page too short to scroll can still
        // pull the next one.
        trvPhotoWallList?.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                loadMoreIfAllVisiable()
            }
        })

        trvPhotoWallList.setOnLongTouchListener(object : LongTouchTitanView.OnLongTouchListener {
            override fun onLongTouch(downX: Int, downY: Int) {
                trvPhotoWallList.findChildViewUnder(downX.toFloat(), downY.toFloat())?.let {
                    // Adapter positions include header views, so the header count is subtracted;
                    // with the tag header attached, adapter position 3 maps to data index 2.
                    val position = ((trvPhotoWallList.layoutManager) as GridLayoutManager).getPosition(it) - photoWallAdapter.customHeaderNum
                    // Checks that the touched child's position is within the loaded data
                    // before indexing data, so a touch on an item that is no longer there does
                    // nothing.
                    if (position in 0..(photoWallAdapter.data.size - 1)) {
                        VibrateUtils.vibrate(10)
                        showPopWindow(photoWallAdapter.data[position] as Blog, downX, downY)
                    }
                }
            }

        })


        // The tag strip is a separate horizontal RecyclerView, handed to the grid adapter as a
        // header view rather than placed in the layout.
        tagHeaderView = TitanRecyclerView(context)
        tagHeaderView!!.setAdapter(tagAdapter)
        tagHeaderView!!.setPaddingTop(getDim(R.dimen.padding5))
        tagHeaderView!!.setPaddingBottom(getDim(R.dimen.padding5))
        tagHeaderView!!.setLayoutManager(LinearLayoutManager(context, RecyclerView.HORIZONTAL, false))
        val divider = TagVerticalDivider(VerticalDivider.Builder(context)
            .sizeResId(R.dimen.margin10)
            .colorResId(R.color.white)
            .showLastDivider())

        tagHeaderView!!.addItemDecoration(divider)

        tagHeaderView!!.setOnItemClickListener(object : ItemClickSupport.OnItemClickListener {
            override fun onItemClick(recyclerView: RecyclerView, itemView: View, itemPosition: Int, id: Long) {
                // tags is set alongside tagAdapter's data, so it is non-null whenever the strip
                // has items that can be clicked.
                val tmpTag = tags!![itemPosition]
                CommonFragmentActivity.Launcher(context)
                    .setFragmentCls(FeedTagFragment::class.java)
                    .setParcelable("EXTRA_TAG", tmpTag)
                    .setTitle(tmpTag.name)
                    .launch()
            }

        })

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The first page is requested as a refresh with no cursor, remote data first; the result
        // arrives through the photoWall observer registered below.
        photoVM.photoWallDataReq(FCAccount.mInstance.uid!!, null, true, CacheStrategy.firstRemote())

        LiveEventBus
            .get<Any>("EVENT_HOME_REFRESH")
            .observe(this, Observer {
                // Only the payload 1 triggers a refresh; scrolling is stopped first so the list
                // does not keep flinging while the new first page loads.
                if (it == 1) {
                    trvPhotoWallList?.stopScroll()
                    onRefresh()
                }
            })

        // Every response, whether data or error, ends the pull-refresh and progress states before
        // anything else.
        photoVM.photoWall.observe(this, Observer { liveResult ->
            cancelRefresh()
            hideProgressBar()
            liveResult?.let {
                it.data?.let {
                    mPrev = it.prev
                    trvPhotoWallList.setHasMore(it.more)
                    // The refresh flag is read from the VM here, so the adapter and the
                    // scroll-to-top below both follow the kind of request that produced this
                    // result.
                    photoWallAdapter.removeRepeatList(it.blogs, photoVM.isRefresh, it.bigIds)
                    if (photoVM.isRefresh) {
                        trvPhotoWallList?.scrollToPosition(0)
                    }
                    tags = it.tags
                    tagAdapter.setData(tags)
                    // Header attach and divider header count change together; if they differed,
                    // the divider would treat the first grid cell as a header or the header as a
                    // grid cell.
                    if (tags.isNullOrEmpty()){
                        gridDividerItemDecoration?.headerViewCount = 0
                        photoWallAdapter.removeHeaderView()
                    }else{
                        //the tag list is the one header item
                        gridDividerItemDecoration?.headerViewCount = 1
                        photoWallAdapter.headerView = tagHeaderView
                    }
                } ?: run {
                    it.error?.let {
                        createToast(it.message)
                    }
                }
            }
        })

        blogVM.favoriteBlogResult.observe(this, Observer { result ->
            if (result?.error == null){
                createToast("收藏成功")
            }else{
                LogUtils.e("favorite blog fail,error is ${result?.error}")
                createToast("收藏失败，请检查网络")
            }
        })
        blogVM.dontLike.observe(this, Observer {result->
            if (result != null && result.error == null){
                // result.data is passed to removeBlogById as the blog id, so the disliked blog
                // leaves the grid only after the request succeeds.
                photoWallAdapter.removeBlogById(result.data)
            }else{
                LogUtils.e("dislike blog fail,error is ${result?.error}")
            }
        })
        blogVM.reportResp.observe(this, Observer { result ->
            if (result != null && result.error == null){
                CusToast.txt(R.string.action_report_success)
            }
            // Hidden on every result, pairing with the showProgressBar call made when a report is
            // sent.
            hideProgressBar()
        })

    }
    // Builds a fresh menu for the pressed blog, then places it next to the touch point: below the
    // finger if it fits inside the list, otherwise above it.
    private fun showPopWindow(blog: Blog, x: Int, y: Int){
        popMenu = FindPopMenu(context!!)
        // menuAdapter is one shared instance, so every popup shows the same three items in
        // menuItems order, and itemPosition maps straight to that list.
        popMenu!!.menuView.setAdapter(menuAdapter)

        popMenu!!.menuView.setOnItemClickListener(object : ItemClickSupport.OnItemClickListener {
            override fun onItemClick(recyclerView: RecyclerView, itemView: View, itemPosition: Int, id: Long) {
                val menuItem = menuAdapter.data[itemPosition] as MenuItem
                when(menuItem.action) {
                    MenuAction.DISLIKE -> {
                        blogVM.onDontLike(blog.id)
                        popMenu?.dismiss()
                    }
                    MenuAction.FEEDBACK -> {
                        DialogView.create(context)
                            .setTitles(R.string.blog_report_title)
                            .setEdit(true)
                            .setEditMaxLength(50)
                            .setListener(object : DialogView.DialogOnClickListener{
                                // Cancel closes the dialog without sending anything; confirming
                                // sends the typed text, which is capped at 50 characters.
                                override fun onDialogClick(cancel: Boolean, edit: String?) {
                                    if (cancel){
                                        return
                                    }
                                    blogVM.reportBlog(blog, edit)
                                    showProgressBar()
                                }
                            })
                            .show()
                        popMenu?.dismiss()
                    }
                    MenuAction.COLLECT -> {
                        blogVM.favoriteBlog(blog)
                        popMenu?.dismiss()
                    }
                }
            }

        })
        // Touch coordinates are relative to the list, so the list's window offset is added to the
        // y position when showing the popup.
        val location = IntArray(2)
        trvPhotoWallList.getLocationInWindow(location)
        val popMenuHeight = popMenu!!.menuView.contentHeight
        val screenWidth = ScreenUtil.getScreenWidth(activity)
        val popMenuWidth = popMenu!!.width
        // The menu is centered horizontally, so its left edge sits at this padding; with a 1080 px
        // screen and an 800 px menu, padding is 140, and a touch at x 500 puts the pointer at 360.
        val padding = (screenWidth - popMenuWidth) / 2

        var triangleX = x - padding
        // The pointer is kept inside the menu: negative values become 20, and values above width
        // minus 60 (740 for an 800 px menu) are clamped to that.
        if (triangleX < 0) {
            triangleX = 20
        }

        if (triangleX > popMenuWidth - 60){
            triangleX = popMenuWidth - 60
        }
        var createY = y
        // Example: list height 1600, menu height 400, touch y 1300, so 1700 does not fit, and the
        // menu is drawn above with y shifted up to 900.
        if (y + popMenuHeight < trvPhotoWallList.height) {
            //在手指的下方绘制PopWindow
            popMenu!!.menuView.setTriangle(true,triangleX)
        } else {
            popMenu!!.menuView.setTriangle(false,triangleX)
            //在手指上方绘制PopWindow
            createY -= popMenuHeight
        }
        popMenu!!.showAtLocation(trvPhotoWallList, Gravity.TOP or Gravity.CENTER,0,createY+location[1])
        val lp = activity!!.window.attributes
        // The host window is dimmed to 0.7 alpha while the menu shows; the dismiss listener below
        // sets it back to 1.
        lp.alpha = 0.7f
        activity!!.window.attributes = lp
        popMenu!!.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                //设置Activity的透明度
                val lp = activity!!.window.attributes
                lp.alpha = 1f
                activity!!.window.attributes = lp
            }

        })
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        super.onRefresh(refreshLayout)
        // Pull-to-refresh sends the same kind of request as the first load: refresh true, no
        // cursor.
        photoVM.requestPhotoWallData(FCAccount.mInstance.uid!!, null, true, CacheStrategy.firstRemote())
    }

    override fun onLoadMore() {
        // Sends the cursor from the last response with refresh false, so the adapter adds this
        // page to the current list.
        photoVM.requestPhotoWallData(FCAccount.mInstance.uid!!, mPrev, false, CacheStrategy.firstRemote())
    }

    companion object {
        /**
         * Row order here is the order shown in every popup, and the click handler reads the action
         * from the row's item, not from its position.
         */
        val menuItems = arrayListOf(
            MenuItem(MenuAction.DISLIKE, "不喜欢", "", "💔"),
            MenuItem(MenuAction.FEEDBACK, "反馈", "内容令人不适，搬运抄袭，低俗，标题党", "😣"),
            MenuItem(MenuAction.COLLECT, "收藏", "", "\uD83C\uDE50")
        )
    }

    enum class MenuAction {
        DISLIKE,
        FEEDBACK,
        COLLECT
    }

    data class MenuItem(val action: MenuAction, val title: String, val hint: String, val emoji: String)

    // The hint row is hidden when its hint is empty, so only the feedback item shows a second
    // line.
    internal val menuAdapter = object : QuickAdapter<MenuItem>(R.layout.find_menu_item, menuItems) {
        override fun bindView(holder: AutoViewHolder, position: Int, model: MenuItem) {
            super.bindView(holder, position, model)
            holder.getTextView(R.id.menuTitle).text = model.title
            holder.getTextView(R.id.menuHint).text = model.hint
            holder.getTextView(R.id.menuIcon).text = model.emoji

            if (model.hint.isEmpty()){
                holder.getTextView(R.id.menuHint).visibility = View.GONE
            }else{
                holder.getTextView(R.id.menuHint).visibility = View.VISIBLE
            }
        }
    }

    override fun getPage(): String = "discovery"

    // Runs after layout so the item counts and visible positions describe the current frame.
    // itemCount includes the header view.
    private fun loadMoreIfAllVisiable() {
        trvPhotoWallList.doOnLayout {
            val layoutManager = trvPhotoWallList.layoutManager as LinearLayoutManager

            // item还未加载完全
            val lastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition()
            val firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition()
            val itemCount = layoutManager.itemCount


            // Example: after the first page, 6 items all fit on screen and preItemCount is still
            // 0, so this branch requests the next page.
            if (preItemCount != itemCount && itemCount != 0 && firstCompletelyVisibleItemPosition == 0 && lastCompletelyVisibleItemPosition != -1 && lastCompletelyVisibleItemPosition == itemCount - 1) {
                onLoadMore()
            }else if (preItemCount != itemCount && itemCount != 0 && layoutManager.findLastVisibleItemPosition() == itemCount - 1){
                //items加载过少，自动请求更多items
                onLoadMore()
            }else{
                // This branch also fires whenever the last item is visible, whatever the count
                // change. With no items, findLastVisibleItemPosition gives -1, which equals
                // itemCount - 1, so it requests more then too.
                if (layoutManager.findLastVisibleItemPosition() == itemCount - 1){

                    // 此时加载更多
                    onLoadMore()
                }
            }
            // Stored on every check, so the next check's growth tests compare against this frame.
            preItemCount = itemCount
            true
        }
    }

}
