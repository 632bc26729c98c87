/*
 * Samples received traffic once a second on a Timer thread and posts the download rate as text to
 * a Handler. startShowNetSpeed records a baseline count and time. On each tick, the change since
 * the previous tick is computed and the baseline moves forward, so each rate covers only the last
 * interval.
 */
package com.jalbetra.finechat.base.network

import android.content.Context
import android.net.TrafficStats
import android.os.Handler

import java.util.Timer
import java.util.TimerTask

/**
 * 开始计算网速
 */
class NetWorkSpeedUtils constructor(context: Context, mHandler: Handler) {
    /**
     * 总接收字节，每次取出新值后，保存在当前总值totalRxBytes中
     */
    private var lastTotalRxBytes: Long = 0

    /**
     * 最后刷新的时间戳，每次取得系统时间后，保存到lastTimeStamp中
     */
    private var lastTimeStamp: Long = 0

    /**
     * 上下文
     */
    val context: Context

    /**
     * 用于发送网速Message的Handler
     */
    val mHandler: Handler
    var task: TimerTask = object : TimerTask() {
        override fun run() {
            showNetSpeed()
        }
    }

    /**
     * 向Handler发送显示网速的Message
     */
    fun startShowNetSpeed() {
        lastTotalRxBytes = getTotalRxBytes()
        lastTimeStamp = System.currentTimeMillis()
        // Call this once per instance, because scheduling the same TimerTask a second time throws
        // IllegalStateException.
        Timer().schedule(task, 1000, 1000) // 1s后启动任务，每1s执行一次
    }

    /**
     * 获取总的接收字节流量，包括mobile和wifi等
     *
     * @return 总的接收字节流量
     */
    private fun getTotalRxBytes(): Long {
        // Returns device-wide received bytes divided by 1024, or 0 when the per-app counter for
        // this uid reports UNSUPPORTED.
        return if (TrafficStats.getUidRxBytes(context.applicationInfo.uid) == TrafficStats.UNSUPPORTED.toLong()) 0 else TrafficStats.getTotalRxBytes() / 1024
    } // 转为KB

    /**
     * 向Handler发送Message，将显示网速的TextView内容更新
     */
    private fun showNetSpeed() {
        val totalRxBytes = getTotalRxBytes()
        val nowTimeStamp = System.currentTimeMillis()
        // The integer part of the rate in KB per second. If two samples share a millisecond, the
        // divisor is zero and this throws ArithmeticException.
        val speed = (totalRxBytes - lastTotalRxBytes) * 1000 / (nowTimeStamp - lastTimeStamp) // 毫秒转换
        // Gives one tenths digit. For example, 3 KB over 2000 ms gives 3000/2000 = 1 and (3000 %
        // 2000) * 10 / 2000 = 5, shown as 1.5 kb/s.
        val speed2 =
            (totalRxBytes - lastTotalRxBytes) * 1000 % (nowTimeStamp - lastTimeStamp) * 10 / (nowTimeStamp - lastTimeStamp) // 毫秒转换
        // Moving the baseline after computing makes the next tick measure only its own interval.
        lastTimeStamp = nowTimeStamp
        lastTotalRxBytes = totalRxBytes
        // Sent from the Timer thread with what = 100 and the rate string in obj.
        val msg = mHandler.obtainMessage()
        msg.what = 100
        msg.obj = "$speed.$speed2 kb/s" // 网速
        mHandler.sendMessage(msg)
    }

    init {
        this.context = context
        this.mHandler = mHandler
    }
}
