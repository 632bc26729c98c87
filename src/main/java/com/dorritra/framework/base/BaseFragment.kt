/*
 * Base fragment that ties itself to the host BaseActivity's shared tab view (title, top bar, tab
 * bar, tips overlay), builds content layouts that can be wrapped in a pull-to-refresh RefreshView,
 * reports page start and end to Tracker, and keeps at most one countdown timer. onAttach stores
 * the host in mActivity, and almost every helper reaches the tab view through safe calls on it, so
 * they do nothing before attach. onViewCreated registers one page-change listener on every
 * ViewPager ancestor, and onDestroyView removes it. isExactResume walks the same ancestor chain to
 * decide whether onResume, onHiddenChanged and page selection should report a page start.
 * setVisibleCommTips(data, tips) saves its arguments so onResume can apply them again.
 */
package com.dorritra.framework.base

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.R
import com.dorritra.framework.listener.CusOnClickListener
import com.dorritra.framework.tracker.Tracker
import com.dorritra.framework.utils.DateUtils
import com.dorritra.framework.utils.NetworkUtils
import com.dorritra.framework.view.CusToast
import com.dorritra.framework.view.NavigationTopView
import com.dorritra.framework.view.TabView
import com.dorritra.framework.view.refresh.RefreshView
import com.dorritra.framework.view.refresh.header.MaterialHeader
import com.dorritra.framework.view.refresh.interfaces.OnLoadMoreListener
import com.dorritra.framework.view.refresh.interfaces.OnRefreshListener
import com.dorritra.framework.view.refresh.interfaces.RefreshHeader
import com.dorritra.framework.view.refresh.interfaces.RefreshLayout

/**
 * Fragment虚拟基类
 */
abstract class BaseFragment : Fragment(), View.OnClickListener, AdapterView.OnItemClickListener, OnRefreshListener,
    OnLoadMoreListener {

    var mActivity: BaseActivity? = null
    /**
     * The single live timer: countDown cancels and replaces it, while cancelTime and onDestroy
     * cancel it and set it to null.
     */
    var mDateUtils: DateUtils? = null
    /**
     * Set only by setView with isRefresh true, so enableLoadMore, cancelRefresh, onRefresh() and
     * setTouchListener do nothing for layouts built without the refresh wrapper.
     */
    protected var mRefreshView: RefreshView? = null
    /**
     * Set to true by the LiveEventBus observer in setView; nothing in this class sets it back to
     * false.
     */
    protected var mIsRefresh : Boolean = false
    /**
     * Tips view for the FrameLayout overload only, separate from the activity's shared tab-view
     * tips.
     */
    private var mCommTipsView: View? = null
    /**
     * mData, mTips and mCommTipsApplied snapshot the last setVisibleCommTips(data, tips) call so
     * onResume can replay it.
     */
    private var mData: List<*>? = null
    private var mTips: String? = null
    private var mCommTipsApplied = false
    private var autoHideInput = true//输入源以外触摸是否收起键盘

    interface OnCallListener<T> {
        fun OnCall(t: T?)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must be a BaseActivity; the cast throws ClassCastException otherwise.
        mActivity = activity as BaseActivity
    }

    /**
     * A set, so a pager reached twice is registered only once; it is cleared in onDestroyView and
     * rebuilt for each new view.
     */
    private val parentPagers = mutableSetOf<ViewPager>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 添加父view链上的所有ViewPager, 监听其滚动事件
        var current: View? = getView()
        // The climb ends at the first null parent or non-View parent (the window root), and it
        // collects nested pagers at every level.
        while (current != null) {
            val parent: ViewParent = current.parent ?: break
            if (parent is ViewPager) {
                parentPagers.add(parent)
            }
            if (parent !is View) break
            current = parent
        }
        // onPageChangeListener is lazy, so this is the same instance that onDestroyView later
        // removes.
        parentPagers.forEach { it.addOnPageChangeListener(onPageChangeListener) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregisters from the pagers before the set is cleared; without this, a pager would keep
        // calling the listener of a fragment whose view is gone.
        parentPagers.forEach { it.removeOnPageChangeListener(onPageChangeListener) }
        parentPagers.clear()
    }

    override fun onResume() {
        super.onResume()
        // Re-applies the last data and tips, if any were set, because the tab view is shared across
        // fragments of the activity.
        if (mCommTipsApplied) {
            setVisibleCommTips(mData, mTips)
        }
        // A resumed fragment on a ViewPager page that is not the current one, or under a GONE
        // view, is not reported as started.
        if (isExactResume()) {
            Tracker.onPageStart(getPage())
        }
    }

    override fun onPause() {
        super.onPause()
        // Ends the page unconditionally, even when onResume skipped the start.
        Tracker.onPageEnd(getPage())
    }

    /**
     * Subclasses override this to give Tracker the page name used by every start and end call.
     */
    open fun getPage(): String {
        return ""
    }

    /**
     * Fragment刷新时间监听
     */
    fun onFragmentResume() {

    }

    /**
     * Fragment滚动隐藏事件监听
     */
    open fun onFragmentPause() {

    }

    /**
     * RefreshListener onDraging触摸事件监听
     */
    fun setTouchListener(listener: RefreshView.OnTouchEventListener?){
        mRefreshView?.setOnTouchListener(listener)
    }

    /**
     * 输入源以外触摸是否收起键盘
     */
    protected fun setAutoHideInput(autoHideInput: Boolean){
        this.autoHideInput = autoHideInput
    }

    /**
     * 添加并返回布局文件
     */
    protected fun addView(i: Int): View{
        // Inflating with a null root drops the layout params on the XML root; activity!! throws if
        // the fragment is detached.
        return LayoutInflater.from(activity!!).inflate(i, null)
    }

    /**
     * 添加并返回布局文件
     */
    protected fun setView(@LayoutRes i: Int, parent: ViewGroup?): View{
        return setView(i, isRefresh = false, isMore = false, tag = null, parent = parent)
    }

    /**
     * Always enables refresh; the tag becomes the event-bus key that marks this fragment for
     * refresh.
     */
    protected fun setView(@LayoutRes i: Int, tag: String?, parent: ViewGroup?): View{
        return setView(i, isRefresh = true, isMore = false, tag = tag, parent = parent)
    }

    protected fun setView(@LayoutRes i: Int, isRefresh: Boolean, parent: ViewGroup?): View{
        return setView(i, isRefresh = isRefresh, isMore = false, tag = null, parent = parent)
    }

    protected fun setView(@LayoutRes i: Int, isRefresh: Boolean, isMore: Boolean, parent: ViewGroup?): View{
        return setView(i, isRefresh = isRefresh, isMore = isMore, tag = null, parent = parent)
    }

    /**
     * First hides the activity's shared tips view. With isRefresh, it observes the event key (the
     * tag, or "refresh" when the tag is null or empty) for the fragment's lifecycle, and wraps the
     * inflated layout in a RefreshView whose refresh and load-more callbacks go to this fragment's
     * onRefresh and onLoadMore overrides. Each call with isRefresh adds another observer.
     */
    protected fun setView(@LayoutRes i: Int, isRefresh: Boolean, isMore: Boolean, tag: String?, parent: ViewGroup?): View{
        setVisibleCommTips(false)
        if (isRefresh) {
            // 收到刷新事件后标记需要刷新
            LiveEventBus.get<Any>(if (TextUtils.isEmpty(tag)) "refresh" else tag!!).observe(this, object : Observer<Any> {
                override fun onChanged(t: Any?) {
                    mIsRefresh = true
                }
            })
            val refreshView = RefreshView(context!!)
            mRefreshView = refreshView.apply {
                setOnRefreshListener(this@BaseFragment)//下拉刷新
                setOnLoadMoreListener(this@BaseFragment)//加载更多
                // 是否启用越界拖动（仿苹果效果）true,启用  false 禁用
                setEnableOverScrollDrag(true)
                // 禁用越界回弹  true:禁用，false开启
                setEnableOverScrollBounce(false)
                // 是否启用加载控件
                setEnableLoadMore(isMore)
                // 设置滚动代理Nested comptroller
                setEnableNestedScroll(true)
                // Inflating against parent keeps the root's layout params, and attachToRoot false
                // leaves it free to be added to the RefreshView.
                addView(LayoutInflater.from(context!!).inflate(i, parent, false))
                // 进度HeaderView
                setRefreshHeader(MaterialHeader(context!!))
            }
            return refreshView
        } else {
            return LayoutInflater.from(context!!).inflate(i, parent, false)
        }
    }

    /**
     * 是否开启加载更多监听
     */
    fun enableLoadMore(enableLoadMore: Boolean) {
        mRefreshView?.setEnableLoadMore(enableLoadMore)
    }

    /**
     * 显隐底部TabBar
     */
    protected fun setVisibleTabBar(isVisible: Boolean) {
        // Like the title, tips and left/right helpers below, this delegates to the activity's
        // shared mTabView and does nothing when the host or its tab view is null.
        mActivity?.mTabView?.setVisibleTabBar(isVisible)
    }

    /**
     * 标题名称
     */
    fun setTitle(title: String?) {
        mActivity?.mTabView?.setTitle(title)
    }

    fun setTitle(title: Int){
        mActivity?.mTabView?.setTitle(title)
    }

    /**
     * 显隐顶部
     */
    protected fun setVisibleTop(isVisible: Boolean) {
        mActivity?.mTabView?.setVisibleTop(isVisible)
    }

    /**
     * 两者选一即可判断
     */
    protected fun setVisibleCommTips(frameLayout: FrameLayout, data: List<*>?, isVisible: Boolean, tips: String?) {
        if(!isVisible) return
        if (data != null && data.isNotEmpty()) {
            mCommTipsView?.let { frameLayout.removeView(it) }
        } else {
            // The tips view is inflated only once, reused by later calls, and added again whenever it has been removed.
            if (mCommTipsView == null) {
                mCommTipsView = getView(activity, R.layout.default_comm_tips)
            }
            // addView throws if the view already has a parent, so it is added only when detached.
            if (mCommTipsView!!.parent == null) {
                frameLayout.addView(mCommTipsView)
            }
            val defaultCommExceptionImg = mCommTipsView!!.findViewById<ImageView>(R.id.defaultCommExceptionImg)//图片
            val defaultCommExceptionTxt = mCommTipsView!!.findViewById<TextView>(R.id.defaultCommExceptionTxt)//文字
            if(!NetworkUtils.isConnected()){
                defaultCommExceptionImg.setImageResource(R.drawable.no_wifi)
                defaultCommExceptionTxt.text = getString(R.string.no_wifi)
            }else{
                defaultCommExceptionImg.setImageResource(R.drawable.no_content)
                // With null or empty tips, the text keeps whatever the layout or an earlier call
                // put there.
                if(!tips.isNullOrEmpty()){
                    defaultCommExceptionTxt.text = tips
                }
            }
        }
    }

    /**
     * CommTip图片
     */
    protected fun setVisibleCommTips(isVisible: Boolean) {
        mActivity?.mTabView?.setVisibleCommTips(isVisible)
    }

    /**
     * CommTip图片跟随这data，文字跟随data可选
     */
    fun setVisibleCommTips(data: List<*>?, tips: String?) {
        // Shows the shared tips only when data is null or empty, yet non-empty tips still
        // overwrite the text. For example, listOf(1) with "x" hides the tips view but sets its
        // text to "x".
        this@BaseFragment.mData = data
        this@BaseFragment.mTips = tips
        this@BaseFragment.mCommTipsApplied = true
        setVisibleCommTips(data.isNullOrEmpty())
        if(!TextUtils.isEmpty(tips)){
            setCommTipsTxt(tips)
        }
    }

    fun setVisibleCommTips(data: List<*>?) {
        setVisibleCommTips(data, null)
    }

    /**
     * 项目异常提示
     */
    protected fun setCommTips(commTip: Int) {
        mActivity?.mTabView?.setCommTips(commTip)
    }

    protected fun setCommTips(view: View?) {
        mActivity?.mTabView?.setCommTips(view)
    }

    /*CommTip图片*/
    protected fun setCommTipsImg(resImg: Int) {
        mActivity?.mTabView?.setCommTipsImg(resImg)
    }

    /*CommTip图片*/
    protected fun getCommTipsImg(): ImageView? {
        return mActivity?.mTabView?.getCommTipsImg()
    }

    /*CommTip文字*/
    protected fun setCommTipsTxt(resTxt: Int) {
        mActivity?.mTabView?.setCommTipsTxt(resTxt)
    }

    /*CommTip文字*/
    protected fun setCommTipsTxt(txt: String?) {
        mActivity?.mTabView?.setCommTipsTxt(txt)
    }

    /*CommTip文字颜色*/
    protected fun setCommTipsTxtColor(@ColorRes resTxt: Int) {
        mActivity?.mTabView?.setCommTipsTxtColor(resTxt)
    }

    /*CommTip文字大小*/
    protected fun setCommTipsTxtSize(size: Int) {
        mActivity?.mTabView?.setCommTipsTxtSize(size)
    }

    /*CommTip文字对象*/
    protected fun getCommTipsTxt(): TextView? {
        return mActivity?.mTabView?.getCommTipsTxt()
    }

    /*CommTop*/
    protected fun getTopView(): NavigationTopView?{
        return mActivity?.mTabView?.getTopView()
    }

    /**
     * 左，右名称
     */
    protected fun setLeftName(name: String?) {
        mActivity?.mTabView?.setLeftName(name)
    }

    protected fun setRightName(name: String?) {
        mActivity?.mTabView?.setRightName(name)
    }

    /**
     * 左，右点击事件
     */
    protected fun setOnLeftClick(listener: CusOnClickListener?) {
        mActivity?.mTabView?.setOnLeftClick(listener)
    }

    protected fun setOnRightClick(listener: CusOnClickListener?) {
        mActivity?.mTabView?.setOnRightClick(listener)
    }

    /**----------------------------------------------------*/

    /**
     * 界面跳转
     */
    fun push(fragment: Fragment) : BaseFragment{
        // Uses the fragment's class name as its back-stack tag.
        push(fragment, fragment.javaClass.name)
        return this@BaseFragment
    }

    /**
     * 界面跳转
     */
    fun push(fragment: Fragment?, bundle: Bundle?) : BaseFragment{
        // Both arguments must be non-null because !! throws otherwise; it returns this for
        // chaining even when mActivity is null.
        mActivity?.push(fragment!!, bundle!!)
        return this@BaseFragment
    }

    /**
     * 界面跳转
     */
    fun push(fragment: Fragment?, tag: String?) : BaseFragment{
        mActivity?.push(fragment!!, tag!!)
        return this@BaseFragment
    }

    /**
     * 界面退出
     */
    fun pop(){
        mActivity?.pop()
    }

    fun pop(tag: String?, flag: Int){
        // A null tag throws through !!; flag is passed through unchanged.
        mActivity?.pop(tag!!, flag)
    }

    /**----------------------------------------------------*/

    /**
     * 开启定时器
     */
    fun countDown(second: Long) : DateUtils {
        // Converts seconds to milliseconds with a one-second tick; for example, 60 becomes
        // countDown(60000, 1000).
        return countDown(second * 1000, 1000)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Forwards the change to child fragments so nested pages also report start and end.
        childFragmentManager.fragments.forEach { it.onHiddenChanged(hidden) }
        if (hidden) {
            Tracker.onPageEnd(getPage())
        } else if (isExactResume()) {
            Tracker.onPageStart(getPage())
        }
    }

    /**
     * 判断当前fragment或所在ViewPager是否处于resume状态.
     */
    fun isExactResume(): Boolean {
        // 从当前view开始向上遍历查找父控件,是否有被隐藏的或者是不在currentItem中的ViewPager
        var view = getView()
        while (view != null) {
            // The topmost view that has no parent is never checked for GONE, because the method
            // returns before reaching that check.
            val parent = view.parent ?: return true
            if (view.visibility == View.GONE) return false
            // Compares by child index, so it relies on the pager's child order matching page
            // positions. For example, with currentItem 0 and this view at index 2, getChildAt(0)
            // != view, so the method returns false.
            if (parent is ViewPager && parent.getChildAt(parent.currentItem) != view) {
                // 如果父控件是viewPager 但不处于自己的currentItem
                return false
            }
            if (parent is View) {
                view = parent
            } else {
                return true
            }
        }
        return true
    }

    /**
     * mActivity监听Fragment切换
     */
    private val onPageChangeListener by lazy {
        // One listener per fragment, shared by all ancestor pagers. Any selection in any of them
        // re-checks visibility, so pages elsewhere can cause repeated onPageEnd reports.
        object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {//被选中执行TracKer
                if (isExactResume()) { //被选中（抽屉展开后也能走此接口,所以要排除这种情况）
                    Tracker.onPageStart(getPage())
                } else { //不被选中
                    Tracker.onPageEnd(getPage())
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        }
    }

    /**
     * 开启定时器
     */
    protected fun countDown(millisInFuture: Long, countDownInterval: Long) : DateUtils {
        // Cancels the previous timer first, so only one DateUtils is held; the new one is returned
        // for the caller to use.
        cancelTime()
        mDateUtils = DateUtils(millisInFuture, countDownInterval)
        return mDateUtils!!
    }

    /**
     * 取消定时器
     */
    protected fun cancelTime() {
        if (mDateUtils != null) {
            mDateUtils!!.cancel()
            mDateUtils = null
        }
    }

    /**
     * IOnListener onClick
     */
    override fun onClick(v: View) {

    }

    /**
     * IOnListener Item点击
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {

    }

    /**
     * 加载布局文件
     */
    protected fun getView(context: Context?, @LayoutRes i: Int): View{
        // A null root drops the XML root's layout params; context!! throws when context is null.
        return LayoutInflater.from(context!!).inflate(i, null)
    }

    /**
     * 设置View显示与隐藏
     */
    protected fun setVisibleView(views: List<View>, vararg isVisible: Boolean){
        // Flags pair with views by position: extra flags are ignored, and fewer flags than views
        // throw ArrayIndexOutOfBoundsException.
        var index = 0
        for (view in views){
            view.visibility = (if(isVisible[index])  View.VISIBLE else View.GONE)
            index++
        }
    }

    /**
     * 结束刷新与加载更多
     */
    protected fun cancelRefresh(){
        mRefreshView?.finishRefresh()
        mRefreshView?.finishLoadMore()
    }

    /**
     * 颜色值
     */
    fun getColor(resColor: Int): Int{
        return resources.getColor(resColor)
    }

    /**
     * 大小值
     */
    fun getDim(resDim: Int): Int{
        // Returns the dimension converted to whole pixels.
        return resources.getDimensionPixelSize(resDim)
    }

    /**
     * 开启ProgressBar
     */
    fun showProgressBar(){
        mActivity?.showProgressBar()
    }

    /**
     * 隐藏ProgressBar
     */
    fun hideProgressBar(){
        mActivity?.hideProgressBar()
    }

    /**
     * 销毁Fragment
     */
    override fun onDestroy() {
        // Hides the host's progress bar and cancels the timer before super, so neither outlives
        // the fragment.
        hideProgressBar()
        cancelTime()
        super.onDestroy()
    }

    /**
     * 刷新重载
     */
    override fun onLoadMore(refreshLayout: RefreshLayout) {

    }

    override fun onRefresh(refreshLayout: RefreshLayout) {

    }

    fun onRefresh(){
        // Starts a refresh in code; it does nothing when the layout was built without the refresh
        // wrapper.
        mRefreshView?.autoRefresh()
    }

    /**
     * Toast创建
     */
    fun createToast(message: String?){
        // A null message shows no toast.
        if(message != null){
            CusToast.view(mActivity, R.layout.toast_style, R.id.toast_tv, message)
        }
    }

    companion object{

        /**
         * Same string as the default key setView observes when no tag is given, so posting to it
         * marks every fragment built that way.
         */
        const val REFRESH = "refresh"

    }
}
