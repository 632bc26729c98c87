/*
 * Hosts a two-page swipe pager: page 0 is a VideoListFragment that receives the launching intent's
 * extras, and page 1 is a UserCenterFragment asked to hide the status bar. LiveEventBus events
 * record the user behind the current video and raise a flag. The user page is updated lazily, once
 * a drag away from page 0 starts. Selecting a page switches the status bar style and resumes or
 * pauses playback. Pressing back on the user page returns to the videos instead of closing the
 * activity.
 */
package com.jalbetra.finechat.video

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseActivity
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.player.nice.NiceVideoPlayerManager
import com.dorritra.framework.utils.StatusBarUtils
import com.jalbetra.finechat.R
import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.user.ui.UserCenterFragment
import kotlinx.android.synthetic.main.activity_video_list.*

class VideoListActivity : BaseActivity(), IVideoListPager{
    override fun isShowBackIcon(): Boolean {
        return true
    }

    override fun isShowBottomCommentView(): Boolean {
        return true
    }

    override fun showTitle(): Boolean {
        return false
    }

    // Set when a page-select event arrives and cleared once the user is pushed to the user page,
    // so the same user is not re-sent on every scroll frame.
    private var userChanged:Boolean = false
    private var curUser:User? = null

    companion object{
        /**
         * The position is stored under "EXTRA_CUR_INDEX", the key VideoListFragment reads to pick
         * its initial scroll position.
         */
        fun start(context: Context,position:Int){
            val intent = Intent(context,VideoListActivity::class.java)
            intent.putExtra("EXTRA_CUR_INDEX",position)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_list)
        StatusBarUtils.blackNoStatusBar(this)

        val userCenterFragment = UserCenterFragment()
        val bundle = Bundle()
        bundle.putBoolean("EXTRA_NO_STATUS_BAR",true)
        userCenterFragment.arguments = bundle

        val videoListFragment = VideoListFragment()
        // Passes all intent extras, so the fragment sees the start index given to start().
        videoListFragment.arguments = intent.extras


        // List order is the page index (0 = videos, 1 = user), which onPageSelected, onResume,
        // onBackPressed and the select methods all rely on.
        val list:MutableList<BaseFragment> = mutableListOf(videoListFragment,userCenterFragment)

        pager.adapter = object :FragmentPagerAdapter(supportFragmentManager){
            override fun getItem(position: Int): Fragment {
                return list[position]
            }

            override fun getCount(): Int {
                return list.size
            }
        }
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Position 0 with a positive offset (e.g. 0.3) means a drag from the video page
                // toward the user page is under way, so the user page gets the new user before it
                // becomes visible.
                if(position == 0 && positionOffset > 0 && userChanged && curUser != null){
                    userCenterFragment.updateUser(curUser!!)
                    userChanged = false
                }
            }

            override fun onPageSelected(position: Int) {
                if(position == 1){
                    StatusBarUtils.lightStatusBar(this@VideoListActivity)
                    NiceVideoPlayerManager.instance().resumePause()
                }else{
                    StatusBarUtils.blackNoStatusBar(this@VideoListActivity)
                    videoListFragment.play()
                }
            }

        })

        LiveEventBus.get<Any>("EVENT_FEED_VIDEO_LIST_PAGE_SELECT").observe(this, Observer {
            // The payload is cast to User, so a payload of any other type on this key throws a
            // ClassCastException.
            curUser = it as User
            userChanged = true
        })

        LiveEventBus.get<Any>("EVENT_FEED_VIDEO_LIST_AVATAR_CLICK").observe(this, Observer {
            selectUserPage()
        })
    }

    override fun onResume() {
        super.onResume()
        // Playback is resumed only while the video page is showing, so returning to the user page
        // stays silent.
        if(pager.currentItem == 0) NiceVideoPlayerManager.instance().resumeNiceVideoPlayer()
    }

    override fun onPause() {
        super.onPause()
        NiceVideoPlayerManager.instance().resumePause()
    }

    override fun selectVideoPage() {
        pager.setCurrentItem(0,true)
    }

    override fun selectUserPage(){
        pager.setCurrentItem(1,true)
    }

    override fun onBackPressed() {
        if(pager.currentItem == 1){
            selectVideoPage()
        }else{
            super.onBackPressed()
        }
    }
}
