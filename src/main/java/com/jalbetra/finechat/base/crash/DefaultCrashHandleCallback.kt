/*
 * Crash callback that records each crash through Tracker before handing report building to the
 * base class; the extra-data hook only forwards to the base implementation.
 */
package com.jalbetra.finechat.base.crash

import com.dorritra.framework.tracker.Tracker
import com.tencent.bugly.crashreport.CrashReport

/**
 * 先下手为强, 记录未捕获的异常
 */

class DefaultCrashHandleCallback() : CrashReport.CrashHandleCallback() {

    override fun onCrashHandleStart(crashType: Int,
                                    errorType: String?, errorMessage: String?, errorStack: String?): MutableMap<String, String> {
        // 先下手为强，记录未捕获的异常
        Tracker.onCrash()

        // Tracker.onCrash runs before the base map is built, so the record does not depend on that
        // step; the returned map is whatever the base class produces.
        return super.onCrashHandleStart(crashType, errorType, errorMessage, errorStack)
    }

    override fun onCrashHandleStart2GetExtraDatas(crashType: Int,
                                                  errorType: String?, errorMessage: String?, errorStack: String?): ByteArray {
        return super.onCrashHandleStart2GetExtraDatas(crashType, errorType, errorMessage,
                errorStack)
    }
}
