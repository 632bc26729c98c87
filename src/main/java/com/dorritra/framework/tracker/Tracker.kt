/*
 * Singleton that forwards each page and app event to the registered tracks in the order they were
 * registered.
 */
package com.dorritra.framework.tracker

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Passes page and app events to every registered [ITrack].
 */
object Tracker {
    /**
     * The copy-on-write list lets tracks be added during a dispatch without breaking the running
     * loop.
     */
    private val tracks = CopyOnWriteArrayList<ITrack>()

    /** Starts with no track registered. */
    fun initTrack() = tracks.clear()

    /**
     * Duplicates are not filtered, so a track registered twice gets each event twice.
     */
    fun registerTrack(track: ITrack) {
        tracks.add(track)
    }

    fun onPageStart(page: String) = tracks.forEach { it.onPageStart(page) }

    fun onPageEnd(page: String) = tracks.forEach { it.onPageEnd(page) }

    fun onAppLaunch() = tracks.forEach { it.onAppLaunch() }

    fun onAppForeground() = tracks.forEach { it.onAppForeground() }

    fun onAppBackground() = tracks.forEach { it.onAppBackground() }

    fun onCrash() = tracks.forEach { it.onCrash() }
}
