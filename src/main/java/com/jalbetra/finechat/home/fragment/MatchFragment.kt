/*
 * Runs a timed match: once the view exists it asks MatchVM for a match and schedules a check five
 * seconds later. The observer stores the matched user, or toasts failure and closes the screen
 * after one second when the result has no data. The check confirms the user's uid, finishes the
 * activity and opens the chat in match mode, or else fails the same way; onDestroy cancels it.
 */
package com.jalbetra.finechat.home.fragment

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.dorritra.framework.base.BaseFragment
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.ui.ITitleBar
import com.jalbetra.finechat.home.vm.MatchVM
import com.jalbetra.finechat.message.ui.ChatDetailActivity
import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.widget.BaseTitleBar

class MatchFragment : BaseFragment(), ITitleBar {

    private val matchVM by lazy {
        ViewModelProviders.of(this).get(MatchVM::class.java)
    }
    /**
     * Set only by the observer; stays null until a result with data arrives.
     */
    private var matchedUser: User? = null
    private val handler = Handler()

    /**
     * Reads matchedUser when it runs, so a result arriving after the five seconds is ignored here.
     */
    private val delayedRunnable = Runnable {
        if (matchedUser != null) {
            matchedUser.let {
                matchVM.confirmUser(it!!.uid!!)
                activity?.finish()
                ChatDetailActivity.startActivity(context, matchedUser!!, isMatch = true)
            }
        } else {
            createToast("匹配失败")
            // 1秒后 关闭当前页面
            handler.postDelayed({ activity?.finish() }, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null response or null data counts as a failed match.
        matchVM.matchUserData.observe(this, Observer {
            if (it?.data != null) {
                matchedUser = it.data.user
            } else {
                createToast("匹配失败")
                handler.postDelayed({ activity?.finish() }, 1000)
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return setView(R.layout.fragment_match, false, false, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        matchVM.matchUser()
        handler.postDelayed(delayedRunnable, (5000).toLong())
    }



    override fun onDestroy() {
        super.onDestroy()
        // 移除延迟任务
        handler.removeCallbacks(delayedRunnable)
    }


    override fun onTitleBarInited(titleBar: BaseTitleBar) {
        titleBar.setTitle("温暖的陌生人")
    }


    companion object {

    }
}
