/*
 * Told when a RefreshLayout starts loading more, with that layout passed in.
 */
package com.dorritra.framework.view.refresh.interfaces

interface OnLoadMoreListener {
    fun onLoadMore(refreshLayout: RefreshLayout)
}
