/*
 * Hosts a two-page ViewPager, with MainFragment at position 0 and UserCenterFragment at position
 * 1. Swiping between pages starts disabled. LiveEventBus events turn swiping on or off, switch to
 * the user page, and stage a user for the user center. That staged user is applied only when page
 * 1 is selected, through the shared curUser and userChanged fields. The activity also forwards
 * notification intents to VideoChatActivity, opens chats from message tips, and requests a Huawei
 * push token.
 */
package com.jalbetra.finechat.main.ui

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseActivity
import com.dorritra.framework.huawei.android.hms.agent.HMSAgent
import com.dorritra.framework.huawei.android.hms.agent.common.handler.ConnectHandler
import com.dorritra.framework.player.nice.NiceVideoPlayerManager
import com.dorritra.framework.utils.LogUtils
import com.dorritra.framework.utils.StatusBarUtils
import com.dorritra.framework.view.CusViewPager
import com.jalbetra.finechat.R
import com.jalbetra.finechat.message.TIMControl
import com.jalbetra.finechat.message.ui.ChatDetailActivity
import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.publish.CheckBindPhone
import com.jalbetra.finechat.rtc.ui.VideoChatActivity
import com.jalbetra.finechat.user.ui.UserCenterFragment
import com.jalbetra.finechat.video.IVideoListPager
import com.tencent.imsdk.log.QLog
import com.tencent.imsdk.utils.IMFunc

class MainActivity : BaseActivity(), IVideoListPager {

    /**
     * Assigned in onCreate and released in onDestroy, so it is null only outside that window.
     */
    private var checkBindPhone: CheckBindPhone? = null

    /**
     * Written by the feed page-select event and read in onPageSelected; userChanged makes the
     * staged user apply at most once per event.
     */
    private var curUser: User? = null
    private var userChanged = false
    /**
     * Runs when the existing activity receives a new intent; the same intent, extras included, is
     * retargeted to VideoChatActivity for the video-chat action.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            val action = intent.getStringExtra("notification_action_key")
            if (action == "ac_video_chat") {
                intent.setClass(this, VideoChatActivity::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * Reuses a fragment the FragmentManager already restored after recreation, so a second
     * MainFragment is not created next to it.
     */
    val mainFragment: MainFragment by lazy {
        val fragment = supportFragmentManager.fragments.firstOrNull { it is MainFragment } as? MainFragment
        fragment ?: MainFragment()
    }

    val userCenterFragment: UserCenterFragment by lazy {
        val fragment = supportFragmentManager.fragments.firstOrNull { it is UserCenterFragment } as? UserCenterFragment
        fragment ?: UserCenterFragment()
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkBindPhone = CheckBindPhone.getInstance(this)
        checkBindPhone!!.configLoginTokenPortDialog()
        checkBindPhone!!.let{
            if (!it.hasBindPhone()){
                it.preLoadPhone()
                it.preCheckBind()
            }
        }
        setContentView(R.layout.activity_main)

        // Arguments are set before the adapter first attaches the fragment.
        val args = Bundle()
        args.putBoolean("EXTRA_NO_STATUS_BAR", true)
        userCenterFragment.arguments = args

        val fragments = mutableListOf<Fragment>(mainFragment, userCenterFragment)
        findViewById<CusViewPager>(R.id.pager).apply {
            // Item order fixes the page indexes 0 and 1 used by selectVideoPage, selectUserPage,
            // onResume and onBackPressed.
            adapter = object : FragmentPagerAdapter(supportFragmentManager) {
                override fun getItem(position: Int) = fragments[position]
                override fun getCount() = fragments.size
            }
        }
        findViewById<CusViewPager>(R.id.pager).addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                if (position == 0) {
                    if (positionOffset > 0) {
                    }
                }
            }

            // Page 1 applies any staged user, calls resumePause on the shared player and uses a
            // light status bar; page 0 calls playVideo and uses a black status bar.
            override fun onPageSelected(position: Int) {
                if (position == 1) {
                    userCenterFragment.apply {
                        // Inside apply, updateUser is called on userCenterFragment; clearing the
                        // flag stops a later return to page 1 from reapplying the same user.
                        if (userChanged && curUser != null) {
                            updateUser(curUser!!)
                            userChanged = false
                        }
                    }
                    NiceVideoPlayerManager.instance().resumePause()
                    StatusBarUtils.lightNoStatusBar(this@MainActivity)
                } else {
                    mainFragment.playVideo()
                    StatusBarUtils.blackNoStatusBar(this@MainActivity)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        // Swiping starts disabled; only EVENT_MAIN_PAGER_CAN_SCROLL changes it afterwards.
        findViewById<CusViewPager>(com.jalbetra.finechat.R.id.pager).setScanScroll(false)

        // The payload is cast to User, so any other type throws; the fragment is cleared and
        // pre-filled now, and the full update waits for page 1.
        LiveEventBus.get<Any>("EVENT_FEED_VIDEO_LIST_PAGE_SELECT").observe(this, Observer {
            curUser = it as User
            userChanged = true
            userCenterFragment.apply {
                clearUser()
                preUpdateUser(curUser!!)
            }
        })

        // Scrolling to page 1 fires onPageSelected, which applies the staged user.
        LiveEventBus.get<Any>("EVENT_FEED_VIDEO_LIST_AVATAR_CLICK").observe(this, Observer {
            selectUserPage()
        })

        // The payload must be a Boolean; true allows swiping and false blocks it.
        LiveEventBus.get<Any>("EVENT_MAIN_PAGER_CAN_SCROLL").observe(this, Observer {
            val  isScroll = it as Boolean
            findViewById<CusViewPager>(R.id.pager).setScanScroll(isScroll)
        })

        // The savedInstanceState check stops a recreated activity, for example after rotation,
        // from launching the video chat a second time.
        if(intent != null && savedInstanceState == null) {
            val action = intent.getStringExtra("notification_action_key")
            if (action == "ac_video_chat") {
                getIntent().setClass(this, VideoChatActivity::class.java)
                startActivity(getIntent())
            }
        }

        // Does nothing when currentMessageTip is null; otherwise it opens the chat for the tip's
        // uid and then clears the tip.
        LiveEventBus.get<Any>("EVENT_MESSAGE_TIP_CLICK").observe(this, Observer {
            currentMessageTip?.apply {
                ChatDetailActivity.startActivity(this@MainActivity, User(uid = uid))
                TIMControl.mConversationMgr.notifyMessageTip(null)
            }
        })

        LiveEventBus.get<Any>("EVENT_HUAWEI_PUSH_REGISTER").observe(this, Observer {
            huaweiGetPushToken()
        })

        //华为推送需要手动请求token
        huaweiGetPushToken()
    }

    /**
     * Runs only on Huawei devices; connect and getToken are issued one after the other without
     * waiting for onConnect, and the token is only logged here.
     */
    private fun huaweiGetPushToken(){
        if (IMFunc.isBrandHuawei()) {
            HMSAgent.connect(this, object : ConnectHandler {
                override fun onConnect(p0: Int) {
                    QLog.i(this@MainActivity::class.java.simpleName, "huawei push HMS connect end:$p0")
                }
            })
            HMSAgent.Push.getToken {
                LogUtils.i("HMSAgent getToken:$it")
            }
        }
    }

    /**
     * Playback restarts only when page 0 is showing, so returning on the user page keeps the video
     * stopped.
     */
    override fun onResume() {
        super.onResume()
       findViewById<CusViewPager>(com.jalbetra.finechat.R.id.pager).apply {
           if (currentItem == 0){
               mainFragment.playVideo()
           }
       }
    }

    /**
     * Makes the same player call as selecting page 1.
     */
    override fun onPause() {
        super.onPause()
        NiceVideoPlayerManager.instance().resumePause()
    }

    override fun onDestroy() {
        super.onDestroy()
        checkBindPhone?.destroy()
    }

    /**
     * Passing true animates the scroll.
     */
    override fun selectVideoPage() {
        findViewById<CusViewPager>(R.id.pager).setCurrentItem(0, true)
    }

    override fun selectUserPage() {
        findViewById<CusViewPager>(R.id.pager).setCurrentItem(1, true)
    }

    /**
     * Both message-tip queries are answered by mainFragment.
     */
    override fun shouldShowMessageTip() = mainFragment.shouldShowMessageTip()

    override fun shouldRemoveMessageTip() = mainFragment.shouldRemoveMessageTip()

    /**
     * On the user page, back returns to the video page; on the video page the task moves to the
     * background instead of the activity finishing.
     */
    override fun onBackPressed() {
        findViewById<CusViewPager>(R.id.pager).apply {
            if (currentItem == 1){
                selectVideoPage()
            }else{
                moveTaskToBack(true)
            }
        }

    }

    /**
     * Fixed answers: a title is shown, and neither a back icon nor a bottom comment view is shown.
     */
    override fun showTitle() = true

    override fun isShowBackIcon() = false

    override fun isShowBottomCommentView(): Boolean = false
}
