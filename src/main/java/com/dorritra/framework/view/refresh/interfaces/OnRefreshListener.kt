/*
 * Told when a RefreshLayout starts a refresh, with that layout passed in.
 */
package com.dorritra.framework.view.refresh.interfaces

interface OnRefreshListener {
    fun onRefresh(refreshLayout: RefreshLayout)
}
