package com.dorritra.framework.tracker

/**
 * Receives the page and app events that [Tracker] fans out.
 */
interface ITrack {
    fun onPageStart(page: String)
    fun onPageEnd(page: String)
    fun onAppLaunch()
    fun onAppForeground()
    fun onAppBackground()
    fun onCrash()
}
