/*
 * Times page visits and app foreground sessions and reports them through LogUploadHelper as named
 * events. onPageStart stamps a start time per page name, and onPageEnd removes that stamp and
 * reports the elapsed seconds. onAppForeground stamps lastForegroundTime, and onAppBackground
 * reports the span since then and clears it.
 */
package com.jalbetra.finechat.base.track

import com.dorritra.framework.tracker.ITrack
import com.jalbetra.finechat.base.util.LogUploadHelper

class DefaultTrack : ITrack {

    /**
     * Start time in milliseconds for each page name; calling onPageStart again for the same name
     * overwrites the earlier stamp.
     */
    private val pageMap = HashMap<String, Long>()
    private var lastForegroundTime: Long = 0L

    override fun onPageStart(page: String) {
        pageMap[page] = System.currentTimeMillis()
    }

    override fun onPageEnd(page: String) {
        if (pageMap.containsKey(page)) {
            // Removing the entry means a repeated onPageEnd without a new start reports nothing.
            // The duration is in seconds as a float, so 1500 ms becomes 1.5.
            val t = pageMap.remove(page)
            t?.let {
                val endTime = System.currentTimeMillis()
                LogUploadHelper.instance.report("page",
                    page,
                    0,
                    null,
                    null,
                    (endTime - it) / 1000f)
            }
        }


    }

    override fun onAppBackground() {
        // Zero means there was no foreground since the last background, so nothing is reported.
        if (lastForegroundTime > 0) {
            val currentTimeMillis = System.currentTimeMillis()
            LogUploadHelper.instance.report("app_time",
                "app_time_${currentTimeMillis / 1000}",
                0,
                null,
                null,
                (currentTimeMillis - lastForegroundTime) / 1000f)
        }
        // Reset so that a second background call without a foreground in between reports nothing.
        lastForegroundTime = 0
    }

    override fun onAppLaunch() {
        val currentTimeMillis = System.currentTimeMillis()
        LogUploadHelper.instance.report("app_launch",
            "app_launch_${currentTimeMillis / 1000}",
            0)
    }

    override fun onAppForeground() {
        lastForegroundTime = System.currentTimeMillis()
        LogUploadHelper.instance.report("app_active",
            "app_active_${lastForegroundTime / 1000}",
            0)
    }

    override fun onCrash() {
        val currentTimeMillis = System.currentTimeMillis()
        LogUploadHelper.instance.report("crash_report",
            "crash_report_${currentTimeMillis / 1000}",
            0,
            null,
            null,
            null,
            false)
    }
}
