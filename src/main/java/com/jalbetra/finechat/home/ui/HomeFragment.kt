/*
 * Hosts the home screen's three swipeable tabs and a floating music control that is added to the
 * activity's WindowManager. onCreate subscribes to LiveEventBus keys that switch tabs, forward
 * refresh requests, and show, hide or detach the float. onActivityCreated builds the pager and may
 * prompt for notification permission. audioCallback and onResume push the player's playing state
 * into refreshAudioBtnStatus, which attaches the float when it is needed. The float is removed on
 * the stop event or in onDestroy, and it is hidden while the app is in the background, which
 * isBackground tracks.
 */
package com.jalbetra.finechat.home.ui

import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView

import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager

import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.player.nice.NiceVideoPlayerManager
import com.dorritra.framework.utils.AppUtils
import com.dorritra.framework.utils.ScreenUtil
import com.dorritra.framework.utils.Utils
import com.dorritra.framework.view.CusTabLayout
import com.dorritra.framework.view.CusViewPager
import com.dorritra.framework.view.DialogView
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.audio.AudioIjkPlayer
import com.jalbetra.finechat.base.audio.AudioServiceHelper
import com.jalbetra.finechat.base.audio.IPlayback
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.base.util.NotificationHelper
import com.jalbetra.finechat.find.fragment.ChannelSearchFragment
import com.jalbetra.finechat.find.fragment.FindPhotoWallFragment
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.home.fragment.RecommendFragment
import com.jalbetra.finechat.home.fragment.WorldFragmentV2
import com.jalbetra.finechat.home.view.MusicFloatView
import com.jalbetra.finechat.rtc.FloatWindowPermissionHelper

/**
 * 主页的首页页面
 */
open class HomeFragment : BaseFragment(), Utils.OnAppStatusChangedListener {

    /**
     * Built once, on first access, from the fragment's context. The same instance is added to and
     * removed from the window manager across play and stop cycles, so every path checks
     * isAttachedToWindow first.
     */
    private val floatMusicView by lazy { MusicFloatView(context) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each observer is bound to this fragment as lifecycle owner. getMusicService() can return
        // null when onCreate runs, so the start event is where the callback is registered once the
        // service exists.
        LiveEventBus.get<Any>("EVENT_AUDIO_SERVICE_STAR").observe(this, object:Observer<Any>{
            override fun onChanged(t: Any?) {
                AudioServiceHelper.getMusicService()?.registerCallback(audioCallback)
            }
        })
        LiveEventBus.get<Any>("EVENT_AUDIO_SERVICE_STOP").observe(this, object:Observer<Any>{
            override fun onChanged(t: Any?) {
            // Removing a view that is not attached makes WindowManager throw, hence the check. The
            // view is detached rather than hidden, so a later playing state re-adds it.
            if (floatMusicView.isAttachedToWindow)
                activity?.windowManager?.removeView(floatMusicView)
            }
        })
        LiveEventBus.get<Any>("EVENT_PUBLISH_START").observe(this, object:Observer<Any>{
            override fun onChanged(t: Any?) {
                // Any non-null payload returns the pager to tab 0 (recommend). requireView()
                // throws if the event arrives while no view exists.
                if(t !=null){
                    requireView().findViewById<CusViewPager>(R.id.homeViewPager)?.setCurrentItem(0,true)
                }
            }
        })
        LiveEventBus.get<Any>("EVENT_PUBLISH_START_RECOMMEND").observe(this, object:Observer<Any>{
            override fun onChanged(t: Any?) {
                if(t !=null){
                    // Unlike the handler above, only this exact string payload switches tabs; any
                    // other value is ignored.
                    if(t == "EVENT_PUBLISH_START_RECOMMEND"){
                        requireView().findViewById<CusViewPager>(R.id.homeViewPager)?.setCurrentItem(0,true)
                    }
                }
            }
        })
        LiveEventBus.get<Any>("EVENT_DELETE_BLOG_REFRESH").observe(this, object:Observer<Any>{
            override fun onChanged(t: Any?) {
            refreshAudioBtnStatus()
            }
        })
        LiveEventBus.get<Any>("refresh").observe(this, object:Observer<Any>{
            override fun onChanged(t: Any?) {
                val isRefresh = t
                // 0 表示刷新首页，把当前页的下标发出去
                if (isRefresh == 0) {
                    // Posts the current tab index, for example 2 while the same-city tab is
                    // showing, so listeners know which page to reload. The !! throws if the pager
                    // is not found.
                    LiveEventBus.get<Any>("EVENT_HOME_REFRESH").post(requireView().findViewById<CusViewPager>(R.id.homeViewPager)?.currentItem!!)
                }
            }
        })
        LiveEventBus.get<Any>("EVENT_MUSIC_FLOAT_SHOW").observe(this, object:Observer<Any>{
            override fun onChanged(t: Any?) {
                // While the app is backgrounded the request is dropped, and the float stays hidden
                // until onForeground.
                if (isBackground) return
                // The float is shown only for a payload that is exactly true and only when
                // shouldShow() agrees; any other payload, including null, hides it. Neither branch
                // attaches or detaches the window.
                if (t == true && MusicFloatView.shouldShow()) {
                    floatMusicView.visibility = View.VISIBLE
                } else {
                    floatMusicView.visibility = View.GONE
                }
            }
        })
        // Delivers onBackground and onForeground below, which keep isBackground current.
        AppUtils.registerAppStatusChangedListener(this, this)
        // Registers the callback when the service already exists; otherwise the start event above
        // does it.
        AudioServiceHelper.getMusicService()?.registerCallback(audioCallback)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return setView(R.layout.fragment_home,container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.searchEntry).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View) {
                // The search screen opens only when Utils.isFastClick() returns true.
                if(Utils.isFastClick()){
                    CommonFragmentActivity.Launcher(context).setFragmentCls(ChannelSearchFragment::class.java).setString("EXTRA_TITLE_TYPE","搜索频道和come号").launch()
                }
            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Titles and fragments are paired by position: 0 is recommend, 1 is find and 2 is same
        // city. onPageSelected and the bus handlers depend on these indexes.
        requireView().findViewById<CusViewPager>(R.id.homeViewPager).adapter = requireView().findViewById<CusViewPager>(R.id.homeViewPager).create(childFragmentManager)
                .setTitles(arrayListOf(getString(R.string.app_recommend), getString(R.string.app_find), getString(R.string.same_city)))
                .setTitleSize(16)
                .setFragment(RecommendFragment(), FindPhotoWallFragment(), WorldFragmentV2())
                .setLinePagerIndicator(getColor(R.color.colorAccent))
                .initTabs(mActivity, requireView().findViewById<CusTabLayout>(R.id.tabsHome),
                        requireView().findViewById<CusViewPager>(R.id.homeViewPager))
        // With three pages, a limit of 2 keeps every page alive from any position; on page 0, for
        // example, pages 1 and 2 stay created.
        requireView().findViewById<CusViewPager>(R.id.homeViewPager).offscreenPageLimit = 2
        requireView().findViewById<CusViewPager>(R.id.homeViewPager)?.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }
            override fun onPageSelected(position: Int) {
                // Every tab change calls resumeStop on the shared video player manager before any
                // page-specific work.
                NiceVideoPlayerManager.instance().resumeStop()
                // Index 2 is the same-city tab, so selecting it asks for a location refresh.
                if(position == 2){
                    LiveEventBus.get<Any>("EVENT_MAIN_REFRESH_LOCATION").post("EVENT_MAIN_REFRESH_LOCATION")
                }
            }

        })
        requireView().findViewById<CusViewPager>(R.id.homeViewPager)?.setCurrentItem(0,true)
        // This check runs on every onActivityCreated, so the prompt comes back on each recreation
        // while notifications stay off.
        if(!AppUtils.isNotificationEnabled(activity)){
            DialogView.create(activity)
                .setTitles("\"come\"想给你发送通知")
                .setContentOnly("为了能及时收到消息提醒，请打开通知权限。\n打开方式：App设置->通知管理->允许通知->类别->新消息通知->允许通知。")
                .setLeftTxt("取消").setRightTxt("去设置")
                .setListener(object: DialogView.DialogOnClickListener{
                    override fun onDialogClick(isConfirm: Boolean, content: String?) {
                        // Runs for both buttons before the branch; the settings branch calls it
                        // again with true, true after launching settings.
                        NotificationHelper.initNotifyHelper(activity!!,false,false)
                        if(isConfirm){

                        }else{
                            // Builds an intent for the system app-details screen of this package,
                            // using a data URI of the form package:<packageName>.
                            val intent = Intent()
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            if(Build.VERSION.SDK_INT >= 9){
                                intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                                intent.data = Uri.fromParts("package",activity?.packageName,null)
                            }else if(Build.VERSION.SDK_INT <= 0){
                                intent.action = Intent.ACTION_VIEW
                                intent.setClassName("com.android.settings","com.android.setting.InstalledAppDetails")
                                intent.putExtra("com.android.settings.ApplicationPkgName", activity?.packageName?:null)
                            }
                            startActivity(intent)
                            NotificationHelper.initNotifyHelper(activity!!,true,true)
                        }
                    }
                })
                .show()
        }
    }
    override fun onResume() {
        super.onResume()
        // Resyncs the float with the player, which may have started or stopped while this fragment
        // was not resumed.
        refreshAudioBtnStatus()
    }
    override fun onPause() {
        super.onPause()
    }
    override fun onDestroy() {
        super.onDestroy()
        // Detaches the overlay before the fragment goes away, then unregisters the callback so the
        // service stops calling into this fragment.
        if (floatMusicView.isAttachedToWindow)
            activity?.windowManager?.removeView(floatMusicView)
        AudioServiceHelper.getMusicService()?.unregisterCallback(audioCallback)
    }
    /**
     * Written only by onBackground and onForeground, and read by the EVENT_MUSIC_FLOAT_SHOW
     * handler.
     */
    private var isBackground = false

    override fun onClick(v: View) {
        super.onClick(v)
        // Only the float view gets this fragment as click listener (in showFloatAudioView); every
        // other view falls through to the base handling.
        if (v == floatMusicView) {
            if (Utils.isFastClick()) {
                //跳转到AudioActivity
                NiceVideoPlayerManager.instance().resumePause()
                // Video playback goes through resumePause first, then the audio screen opens.
                // context!! throws when the fragment is detached.
                AudioActivity.start(context!!)
            }
        }
    }
    private fun refreshAudioBtnStatus() {
        // Reads the state from the AudioIjkPlayer singleton, for callers that have no flag at
        // hand.
        refreshAudioBtnStatus(AudioIjkPlayer.getInstance().isPlaying)
    }
    private fun showFloatAudioView() {
        // Adding a view that is already attached makes WindowManager throw, so a repeated playing
        // state does nothing here.
        if(floatMusicView.isAttachedToWindow) return
        // Without overlay permission nothing is added; a dialog explains why, and each later call
        // asks again.
        if (!FloatWindowPermissionHelper.hasPermission(activity!!)) {
            FloatWindowPermissionHelper.showPermissionDialog(activity!!,"你的手机没有授权come获取浮窗权限，音乐浮窗不能正常使用")
            return
        }
        try {
            val params: WindowManager.LayoutParams
            // The first add builds the params and sets the click listener once. A re-add after
            // removal reuses the params the view still carries, which keeps its last position.
            if (floatMusicView.layoutParams == null) {
                params = createFloatLayoutParams()
                floatMusicView.setOnClickListener(this)
            } else {
                params = floatMusicView.layoutParams as WindowManager.LayoutParams
            }

            activity?.windowManager?.addView(floatMusicView, params)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    private fun createFloatLayoutParams(): WindowManager.LayoutParams {
        val params = WindowManager.LayoutParams()
        // With left-top gravity, x and y are offsets from the top-left corner. For example, a
        // 1080x2340 screen with decorView.top 0 gives x 1080 and y 780: the right edge, a third of
        // the way down.
        params.gravity = Gravity.LEFT or Gravity.TOP
        params.x = ScreenUtil.getScreenWidth(context)
        params.y = (activity!!.window.decorView.top + ScreenUtil.getScreenHeight(context)/3)
        params.width = WindowManager.LayoutParams.WRAP_CONTENT
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        params.format = PixelFormat.RGBA_8888 // 设置图片格式，效果为背景透明

        // From API 26 on, overlay windows use TYPE_APPLICATION_OVERLAY; older releases use
        // TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= 26) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
        }
        // The window is not focusable, so key input keeps going to the window underneath.
        params.flags = (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        return params
    }
    private fun refreshAudioBtnStatus(isPlaying: Boolean) {
        // Playing attaches the float if needed before calling play(). Stopping only calls stop()
        // and leaves the view attached.
        if(isPlaying){
            showFloatAudioView()
            floatMusicView.play()
        }else{
            floatMusicView.stop()
        }
    }

    /**
     * Registered in onCreate or on the service-start event, and unregistered in onDestroy.
     */
    private val audioCallback: IPlayback.SimpleCallback = object : IPlayback.SimpleCallback() {
        override fun onPlayStatusChanged(isPlaying: Boolean) {
            super.onPlayStatusChanged(isPlaying)
            refreshAudioBtnStatus(isPlaying)
        }
        // Completion carries no flag, so the current player state is read instead.
        override fun onComplete(next: Blog?) {
            super.onComplete(next)
            refreshAudioBtnStatus()
        }
    }
    /**
     * Called when the application goes to the background
     */
    override fun onBackground() {
        // Hides the float without detaching it, so it keeps its window and position.
        isBackground = true
        floatMusicView.visibility = View.GONE
    }

    /**
     * Called when the application goes to the foreground
     */
    override fun onForeground() {
        // Shows the float without checking MusicFloatView.shouldShow(), which only the
        // EVENT_MUSIC_FLOAT_SHOW handler consults.
        isBackground = false
        floatMusicView.visibility = View.VISIBLE
    }
}
