/*
 * Drives the typing indicator between this user and the chat peer. It turns on only when the
 * peer's reported client version passes a check. Input-type messages received from the peer show
 * or hide the peer's editing state in the title bar, and edit callbacks from the bottom bar send
 * start and end signals. A one-second Timer calls refresh, which resends start every 3 s while
 * editing, sends end 2 s after editing stops, and clears the peer indicator after 5 s. Sending
 * happens only while running is set, which needs message activity in the last 10 s; onCreate must
 * come first, and onDestroy cancels the timer.
 */
package com.jalbetra.finechat.message.delegate

import androidx.lifecycle.Observer
import com.dorritra.framework.utils.LogUtils
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.message.IMMessageType
import com.jalbetra.finechat.message.model.IMMessage
import com.jalbetra.finechat.message.remote.resp.UserReverseResp
import com.jalbetra.finechat.message.ui.ChatDetailActivity
import com.jalbetra.finechat.message.ui.view.ImBottomContainerView
import java.util.Timer
import java.util.TimerTask

class ChatEditDelegate(val activity: ChatDetailActivity) : ImBottomContainerView.OnEditListener {
    /**
     * Stays false until the userReverseResult observer sees a qualifying peer version; every
     * listener and refresh return early while it is false.
     */
    private var enable = false

    /**
     * Zero means no local edit; otherwise the time the last start signal went out. It is volatile
     * because the timer thread reads it.
     */
    @Volatile
    private var editStartTime: Long = 0

    /**
     * A nonzero value marks an end signal still to send once 2 s have passed.
     */
    @Volatile
    private var editEndTime: Long = 0
    /**
     * Time of the peer's last start signal; zero once the peer indicator is cleared.
     */
    private var peerStartEditTime: Long = 0
    private var recMsgTime: Long = 0
    private var sendMsgTime: Long = 0
    /**
     * Latched true by updateRunning and cleared by updateSendMsgTime, so each send starts a new
     * check of recent message activity.
     */
    private var running = false
    private var timer: Timer? = null
    private var timerTask: TimerTask? = null

    fun onCreate() {
        activity.chatVM.userReverseResult.observe(activity, Observer {
            it.data?.let {
                enable = it.isIOSGT("1.7.0") || it.isAndroidGT("1.4.13")
            }
        })
        activity.chatMsgVM.recMsgData.observe(activity, Observer {
            if (!enable) {
                return@Observer
            }
            if (it.msgType === IMMessageType.IMMessageTypeInput) {
                if (it.isEdit) {
                    peerStartEdit()
                } else {
                    peerEndEdit()
                }
            } else {
                updateRecMsgTime()
            }
        })
        activity.chatMsgVM.msgData.observe(activity, Observer {
            if (!enable) {
                return@Observer
            }
            if (it.isNotEmpty()) {
                // The timestamp is in seconds and is scaled to milliseconds so it compares with
                // currentTimeMillis.
                updateRecMsgTime(it.last().timestamp * 1000)
            }
        })
        activity.findViewById<ImBottomContainerView>(R.id.chatBottomBar)
            .setOnEditListener(this)
        timerTask = object : TimerTask() {
            override fun run() {
                refresh()
            }
        }
        // The first run is immediate, then every 1000 ms on the Timer's own thread.
        timer = Timer().also { it.schedule(timerTask, 0, 1000) }
    }

    fun onDestroy() {
        timer?.cancel()
        timer = null
    }

    @Synchronized
    fun updateSendMsgTime() {
        if (running) {
            sendMsgTime = System.currentTimeMillis()
        }
        editStartTime = 0
        running = false
    }

    /**
     * Zero, the default, means "now".
     */
    fun updateRecMsgTime(recMsgTime: Long = 0) {
        this.recMsgTime = if (recMsgTime != 0L) {
            recMsgTime
        } else {
            System.currentTimeMillis()
        }
        // Any ordinary message received from the peer also ends the peer's typing indicator.
        peerEndEdit()
    }

    override fun onStartEdit() {
        if (!enable) {
            return
        }
        startEdit()
    }

    fun startEdit() {
        updateRunning()
        if (!running) {
            return
        }
        editStartTime = System.currentTimeMillis()
        editEndTime = 0
        sendStartEditMsg()
    }

    override fun onEditing() {
        if (!enable) {
            return
        }
        editing()
    }

    fun editing() {
        updateRunning()
        if (!running) {
            return
        }
        // This covers typing that goes on after endEdit or updateSendMsgTime reset the start time
        // to zero.
        if (editStartTime == 0L) {
            editStartTime = System.currentTimeMillis()
            editEndTime = 0
            sendStartEditMsg()
        }
    }

    override fun onEndEdit() {
        if (!enable) {
            return
        }
        endEdit()
    }

    @Synchronized
    fun endEdit() {
        editEndTime = System.currentTimeMillis()
        editStartTime = 0
    }

    fun refresh() {
        if (!enable) {
            return
        }
        val curTime = System.currentTimeMillis()
        // This is locked so that a resend cannot race endEdit or updateSendMsgTime, which clear
        // editStartTime. Example: with a start at 10000, a tick at 13001 resends and sets it to
        // 13001.
        val resend = synchronized(this) {
            if (editStartTime > 0 && curTime > (editStartTime + 3000)) {
                editStartTime = curTime
                true
            } else {
                false
            }
        }
        if (resend) {
            sendStartEditMsg()
        }
        // Example: an end at 20000 sends the end signal once, on the first tick after 22000. A
        // startEdit before then zeroes editEndTime, so no end signal goes out.
        if (editEndTime > 0 && curTime > (editEndTime + 2000)) {
            editEndTime = 0
            sendEndEditMsg()
        }
        // If no new start arrives within 5 s, the peer indicator is dropped.
        if (peerStartEditTime > 0 && curTime > (peerStartEditTime + 5000)) {
            peerStartEditTime = 0
            peerEndEdit()
        }
    }

    /**
     * Each recorded time is used once and then zeroed. Example: recMsgTime 100000 and now 105000
     * gives 105000 < 110000, so running becomes true. A later call with no new message has
     * lastTime 0 and fails the check.
     */
    fun updateRunning() {
        if (running) {
            return
        }
        val curTime = System.currentTimeMillis()
        //运行时间以最近收发消息时间为首选,收到消息的时间优先于发送消息的时间
        var lastTime: Long = 0
        if (sendMsgTime > 0) {
            lastTime = sendMsgTime
            sendMsgTime = 0
        }
        if (recMsgTime > 0) {
            lastTime = recMsgTime
            recMsgTime = 0
        }
        if (curTime > lastTime && curTime < (lastTime + 10000)) {
            running = true
        }
    }

    fun sendStartEditMsg() {
        LogUtils.d("sendStartEditMsg")
        activity.chatMsgVM.sendEditMsg(true)
    }

    fun sendEndEditMsg() {
        LogUtils.d("sendEndEditMsg")
        activity.chatMsgVM.sendEditMsg(false)
    }

    fun peerStartEdit() {
        LogUtils.d("peerStartEdit")
        peerStartEditTime = System.currentTimeMillis()
        // refresh can call the peer methods from the Timer thread, so title bar changes are posted
        // to the UI thread.
        activity.runOnUiThread {
            activity.initTitleBar(true)
        }
    }

    fun peerEndEdit() {
        LogUtils.d("peerEndEdit")
        peerStartEditTime = 0
        activity.runOnUiThread {
            activity.initTitleBar(false)
        }
    }

    /**
     * Ends the edit so that a later timer tick sends the end signal.
     */
    fun onPause() {
        endEdit()
    }
}
