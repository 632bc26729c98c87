package com.dorritra.framework.view.refresh.interfaces

/**
 * A pull-to-refresh container as its listeners see it.
 */
interface RefreshLayout {
    /** Starts a refresh as if pulled; false when refreshing is off or something is loading. */
    fun autoRefresh(): Boolean

    fun finishRefresh()

    fun finishLoadMore()
}
