/*
 * BaseActivity is a base activity for other screens to extend. It can wrap a layout in a
 * pull-to-refresh container that reloads when a LiveEventBus tag fires. It sends fragment push and
 * pop calls to a TabView and counts nested progress-bar requests so they share one overlay. It
 * also keeps at most one countdown helper and sets system UI flags. Its lifecycle methods register
 * the activity with BaseApplication, report page start and end to Tracker, and redraw a floating
 * message tip. That tip is added through the window manager from the shared currentMessageTip and
 * removed again in onDestroy.
 */
package com.dorritra.framework.base

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.BaseApplication
import com.dorritra.framework.R
import com.dorritra.framework.data.MessageTip
import com.dorritra.framework.extension.loadImageCircle
import com.dorritra.framework.listener.CusOnClickListener
import com.dorritra.framework.tracker.Tracker
import com.dorritra.framework.utils.DateUtils
import com.dorritra.framework.utils.ScreenUtil
import com.dorritra.framework.utils.SdkLevelUtil
import com.dorritra.framework.utils.Utils
import com.dorritra.framework.view.CusToast
import com.dorritra.framework.view.TabView
import com.dorritra.framework.view.refresh.RefreshView
import com.dorritra.framework.view.refresh.header.MaterialHeader
import com.dorritra.framework.view.refresh.interfaces.OnLoadMoreListener
import com.dorritra.framework.view.refresh.interfaces.OnRefreshListener
import com.dorritra.framework.view.refresh.interfaces.RefreshLayout

/**
 * FileName: BaseActivity
 * Description: Activity加载流程顺序：构造方法，attachBaseContext()， onCreate()， onStart()， onResume()
 */
open class BaseActivity : AppCompatActivity(), CusOnClickListener, OnRefreshListener, OnLoadMoreListener {

    /**
     * 上下文对象
     */
    protected val mContext: BaseActivity by lazy {
        // Resolves to the activity itself; lazy only defers reading it until first use.
        this
    }

    /**
     * Subclasses override this to name the page reported to Tracker in onResume and onPause.
     */
    open val page: String
        get() = ""

    /**
     * Filled from supportFragmentManager in onCreate only when nothing assigned it earlier.
     */
    protected var mFragmentManager: FragmentManager? = null //FragmentManager

    /**
     * Non-null only after setView ran with isRefresh true; the refresh helpers use safe calls, so
     * they do nothing otherwise.
     */
    protected var mRefreshView: RefreshView? = null

    /**
     * Built on the first push or pop call and bound to supportFragmentManager.
     */
    val mTabView: TabView by lazy {
        TabView(this, supportFragmentManager)
    }

    /**
     * Holds at most one countdown; countDown replaces it and cancelTime clears it.
     */
    private var mDateUtils: DateUtils? = null
    /**
     * @return 是否正在显示progressBar
     */
    val isShowingProgressBar: Boolean
        get() = progressCount > 0
    
    /**
     * Set by fullScreenImmersiveSticky; the flags themselves are only applied in
     * onWindowFocusChanged.
     */
    private var isImmersiveMode = false

    /**
     * True from onResume until the next onPause.
     */
    private var mIsResume = false
    protected val isResume: Boolean
        get() = mIsResume

    /**
     * 是否允许自动加载更多
     * @param autoLoadMore true: 自动加载更多; false: 手动加载更多
     */
    fun setEnableAutoLoadMore(autoLoadMore: Boolean) {
        mRefreshView?.setEnableAutoLoadMore(autoLoadMore)
    }

    /**
     * 根据布局id创建View
     * @param layoutId layout资源id
     * @return View
     */
    protected fun addView(layoutId: Int): View {
        // With a null root, the layout_ attributes of the inflated root are not applied.
        return LayoutInflater.from(this).inflate(layoutId, null)
    }

    protected fun setView(@LayoutRes layoutId: Int, parent: ViewGroup): View {
        // Plain variant: no refresh wrapper and no event subscription.
        return setView(layoutId, false, parent)
    }
    
    /**
     * Passing an event tag always turns on the refresh wrapper listening on that tag.
     */
    protected fun setView(@LayoutRes layoutId: Int, eventTag: String, parent: ViewGroup): View {
        return setView(layoutId, true, eventTag, parent)
    }

    protected fun setView(@LayoutRes layoutId: Int, isRefresh: Boolean, parent: ViewGroup): View {
        return setView(layoutId, isRefresh, null, parent)
    }
    
    protected fun setView(@LayoutRes layoutId: Int, isRefresh: Boolean, eventTag: String?, parent: ViewGroup): View {
        if (isRefresh) {
            // Subscribes under eventTag, or under REFRESH when the tag is null or empty, with this
            // activity as lifecycle owner. Any non-null value posted there then calls autoRefresh,
            // so posting to REFRESH reloads every live screen built with the default tag.
            LiveEventBus.get<Any>(if (TextUtils.isEmpty(eventTag)) REFRESH else eventTag!!)
                    .observe(this, Observer<Any?> {
                        if (it != null && mRefreshView != null) {
                            mRefreshView!!.autoRefresh()
                        }
                    })
            // The layout goes inside the container as its content, is inflated against parent
            // without attaching, and the container is what the caller must add to its hierarchy.
            mRefreshView = RefreshView(this)
            mRefreshView!!.setOnRefreshListener(this)
            mRefreshView!!.setOnLoadMoreListener(this)
            mRefreshView!!.setEnableLoadMore(true)
            mRefreshView!!.setEnableOverScrollDrag(true)
            mRefreshView!!.setEnableNestedScroll(false)
            mRefreshView!!.addView(LayoutInflater.from(this).inflate(layoutId, parent, false))
            mRefreshView!!.setRefreshHeader(MaterialHeader(this))
            return mRefreshView!!
        } else {
            return LayoutInflater.from(this).inflate(layoutId, parent, false)
        }
    }

    /**
     * 是否允许加载更多
     * @param isEnableLoadMore true: 支持加载更多; false: 不支持加载更多
     */
    fun enableLoadMore(isEnableLoadMore: Boolean) {
        mRefreshView?.setEnableLoadMore(isEnableLoadMore)
    }

    /**
     * 在Fragment中添加Fragment时，使用此方法，push的Fragment tag默认使用其类全路径
     * @param f Fragment
     */
    fun push(f: Fragment) {
        // The tag defaults to the fragment's fully qualified class name.
        push(f, f.javaClass.name)
    }

    /**
     * 在Fragment中添加Fragment时，使用此方法，第一个参数为添加的Fragment，第二参数为Bundle，用于传递数据
     * @param f Fragment
     * @param b 保存传递数据的Bundle
     */
    fun push(f: Fragment, b: Bundle) {
        // The Bundle variant always uses the class name as tag.
        mTabView.push(f, b, f.javaClass.name)
    }

    /**
     * 第一个参数为添加的Fragment，第二参数为tag，push的Fragment tag默认使用其类全路径
     * @param f Fragment
     * @param tag String
     */
    fun push(f: Fragment, tag: String) {
        mTabView.push(f, tag)
    }

    /**
     * 在Fragment中退出当前显示的Fragment，返回上一层Fragment，弹出的tag为当前可见的Fragment全路径
     */
    fun pop() {
        mTabView.pop()
    }

    /**
     * pop 处理
     */
    fun pop(tag: String, flags: Int) {
        mTabView.pop(tag, flags)
    }

    /**
     * 根据颜色ID获取颜色值
     * @param resId 颜色Id
     */
    fun getResColor(resId: Int): Int {
        return resources.getColor(resId)
    }

    /**
     * 获取数组
     * @param resId 数组值
     */
    fun getResArrStr(resId: Int): Array<String> {
        return resources.getStringArray(resId)
    }

    /**
     * 开启 倒计时
     * millisInFuture:  开启定时时间（单位：秒）
     */
    fun countDown(millisInFuture: Long): DateUtils {
        // Converts seconds to milliseconds with a one-second tick: countDown(60) runs 60000 ms,
        // ticking every 1000 ms.
        return countDown(millisInFuture * 1000, 1000)
    }

    protected fun countDown(millisInFuture: Long, countDownInterval: Long): DateUtils {
        // Cancels any earlier timer first so two countdowns never run at once.
        cancelTime()
        mDateUtils = DateUtils(millisInFuture, countDownInterval)
        return mDateUtils!!
    }

    /**
     * 取消 倒计时
     */
    protected fun cancelTime() {
        // Safe to call repeatedly; after the first call mDateUtils is null.
        if (mDateUtils != null) {
            mDateUtils!!.cancel()
            mDateUtils = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val decorView = window.decorView
        // Assigning only this flag replaces any other system UI flags and gives dark status bar
        // icons.
        val option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        decorView.systemUiVisibility = option
        if (mFragmentManager == null) {
            mFragmentManager = supportFragmentManager
        }

        // Paired with popActivity in onDestroy.
        BaseApplication.mApplication.pushActivity(this)

        // Any post on this tag redraws the tip with its entrance animation; showFloatAudioView
        // posts here itself when a subclass asks to remove the tip.
        LiveEventBus.get<Any>("EVENT_MESSAGE_TIP").observe(this, Observer<Any?> {
            showFloatAudioView(true)
        })
    }

    override fun onResume() {
        super.onResume()
        this.mIsResume = true
        // Redraws without the entrance animation, since the shared tip may have changed while this
        // activity was paused.
        showFloatAudioView(false)
        Tracker.onPageStart(page)
    }

    override fun onPause() {
        super.onPause()
        this.mIsResume = false
        Tracker.onPageEnd(page)
    }

    override fun onDestroy() {
        // A view added through the window manager must be removed before the activity goes away,
        // or the window leaks.
        if (messageTipView != null) {
            this@BaseActivity.windowManager?.removeView(messageTipView)
            messageTipView = null
        }
        cancelTime()
        BaseApplication.mApplication.popActivity(this)
        super.onDestroy()
    }

    protected fun fullScreenWithTextNavigationTrans() {
        // 布局延伸到状态栏和导航栏下方，系统栏保持可见
        val decorView = window.decorView
        // Content is laid out behind the status and navigation bars, while both bars stay visible.
        var option = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

        decorView.systemUiVisibility = option

        // Bar colors can only be set from Lollipop on.
        if (SdkLevelUtil.isLollipop()) {
            window.setNavigationBarColor(Color.TRANSPARENT)
            window.setStatusBarColor(Color.TRANSPARENT)
        }
    }

    protected fun fullScreenImmersiveSticky() {
        isImmersiveMode = true
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplied each time the window regains focus, so the sticky immersive flags return after
        // focus comes back.
        if (isImmersiveMode && hasFocus && SdkLevelUtil.isKitKatOrLater()) {
            val decorView = window.decorView
            var flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            flag = flag or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            flag = flag or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            flag = flag or View.SYSTEM_UI_FLAG_FULLSCREEN
            flag = flag or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            flag = flag or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            decorView.systemUiVisibility = flag
        }
    }

    private var progressCount = 0
    private var progressView: View? = null

    fun showProgressBar() {
        // Show and hide calls are counted so nested requests share one view: two shows and one
        // hide keep it visible, and the second hide removes it.
        progressCount++
        if (progressCount == 1) {
            // Added centered on the decor view so it sits over the whole content.
            progressView = LayoutInflater.from(this).inflate(R.layout.default_progressbar, null)
            val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.gravity = Gravity.CENTER
            window.decorView.let {
                decorView -> decorView as ViewGroup
            }.addView(progressView, layoutParams)
        }
    }

    fun hideProgressBar() {
        // Extra hide calls when the count is zero are ignored.
        if (progressCount > 0) {
            progressCount--
            if (progressCount == 0) {
                window.decorView.let {
                    decorView -> decorView as ViewGroup
                }.removeView(progressView)
            }
        }
    }

    /**
     * 设置View的显示或隐藏
     */
    protected fun setVisibleView(views: List<View>, vararg isVisible: Boolean) {
        // isVisible[i] sets the visibility of views[i]; false means GONE, not INVISIBLE.
        for ((i, view) in views.withIndex()) {
            view.visibility = if (isVisible[i]) View.VISIBLE else View.GONE
        }
    }

    protected fun cancelRefresh() {
        mRefreshView?.finishRefresh()
        mRefreshView?.finishLoadMore()
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // On a touch down, hides the soft keyboard unless focus sits in an AppCompatEditText.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val currentView = currentFocus
            if (currentView != null && currentView !is AppCompatEditText) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(currentView.windowToken,
                        InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }
        return super.onTouchEvent(ev)
    }
    /**
     * 显示自定义TOAST
     */
    fun createToast(content: String?) {
        CusToast.view(mContext, R.layout.toast_style, R.id.toast_tv, content)
    }

    /**
     * @param animate 是否启用动画
     */
    private fun showFloatAudioView(animate: Boolean = false) {
        // Removes any earlier tip first, so each activity shows at most one tip view.
        if (messageTipView != null) {
            this@BaseActivity.windowManager?.removeView(messageTipView)
            messageTipView = null
        }
        // The tip is shared through the companion, so the activity that resumes last shows it.
        val messageTip = currentMessageTip ?: return

        // A subclass can drop the tip: other observing activities are told through the event, and
        // the shared tip is cleared.
        if (shouldRemoveMessageTip()) {
            LiveEventBus.get<Any>("EVENT_MESSAGE_TIP").post("EVENT_MESSAGE_TIP")
            currentMessageTip = null
            return
        }

        if (!shouldShowMessageTip()) return

        val messageTipView = layoutInflater.inflate(R.layout.message_tip, null)
        messageTipView.findViewById<ImageView>(R.id.ivAvatar).loadImageCircle(messageTip.avatar)
        if (messageTip.isVip == 1) {
            messageTipView.findViewById<ImageView>(R.id.ivVipOrShop).setImageResource(R.drawable.vip_identification)
        } else {
            messageTipView.findViewById<ImageView>(R.id.ivVipOrShop).setImageDrawable(null)
        }

        // The badge is capped for display: 12 shows "9+", 5 shows "5".
        if (messageTip.badge > 9) {
            messageTipView.findViewById<TextView>(R.id.tvBadge).text = "9+"
        } else {
            messageTipView.findViewById<TextView>(R.id.tvBadge).text = messageTip.badge.toString()
        }

        messageTipView.setOnClickListener {
            // The click event is posted only when Utils.isFastClick returns true.
            if (Utils.isFastClick()) {
                LiveEventBus.get<Any>("EVENT_MESSAGE_TIP_CLICK").post("EVENT_MESSAGE_TIP_CLICK")
            }
        }

        try {
            // A view inflated with a null parent has no layoutParams, so the params from
            // createFloatLayoutParams are used.
            val layoutParams = (messageTipView.layoutParams ?: createFloatLayoutParams()) as WindowManager.LayoutParams
            // Event-driven redraws animate in; redraws on resume only get the exit animation.
            if (animate) {
                layoutParams.windowAnimations = R.style.rightAnim
            } else {
                layoutParams.windowAnimations = R.style.rightAnimOnlyExit
            }
            this@BaseActivity.windowManager?.addView(messageTipView, layoutParams)
            this.messageTipView = messageTipView
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun createFloatLayoutParams(): WindowManager.LayoutParams {
        val layoutParams = WindowManager.LayoutParams()
        // 显示在右上角
        layoutParams.gravity = Gravity.TOP or Gravity.RIGHT
        layoutParams.x = 0
        // Puts the tip at the right edge, 46 dp below the top of the decor view.
        layoutParams.y = window.decorView.top + ScreenUtil.dp2px(46.0f)

        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

        layoutParams.format = PixelFormat.RGBA_8888

        // 不获取焦点
        layoutParams.flags = layoutParams.flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        return layoutParams
    }

    /**
     * Hook for subclasses; returning true clears the shared tip the next time it would be drawn.
     */
    open fun shouldRemoveMessageTip(): Boolean {
        return false
    }

    /**
     * Hook for subclasses; returning false skips drawing without clearing the shared tip.
     */
    open fun shouldShowMessageTip(): Boolean {
        return true
    }

    private var messageTipView: View? = null

    companion object {
        /**
         * Static and shared by every BaseActivity instance; read whenever a tip is drawn.
         */
        var currentMessageTip: MessageTip? = null

        /**
         * 默认刷新事件标识
         */
        val REFRESH = "refresh"
    }

    /**
     * 下拉刷新
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {

    }

    /**
     * 上拉 加载更多
     */
    override fun onLoadMore(refreshLayout: RefreshLayout) {}

    /**
     * Empty defaults; subclasses override the ones they need.
     */
    override fun onClick(v: View) {

    }

    override fun onClick(v: View, responseCode: Bundle) {

    }
}
