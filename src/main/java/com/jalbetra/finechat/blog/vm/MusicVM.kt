/*
 * Requests music blogs from either the recent list or the daily hot list.
 */
package com.jalbetra.finechat.blog.vm

import android.annotation.SuppressLint
import com.jalbetra.finechat.base.network.response.BaseResp
import com.jalbetra.finechat.find.remote.resp.BlogListResp
import io.reactivex.Observable
import retrofit2.Response

@SuppressLint("CheckResult")
class MusicVM : BaseBlogListVM() {

    companion object {
        const val TYPE_RECENT = "recent"
        const val TYPE_DAILY = "dailyHot"
    }

    /**
     * Read on each request: true sends TYPE_DAILY and false sends TYPE_RECENT, so changing it
     * affects the next page fetched.
     */
    var dailyHot = false

    override fun getBlogs(beforeBid: Long?): Observable<Response<BaseResp<BlogListResp>>> {
        val type = if (dailyHot) {
            TYPE_DAILY
        } else {
            TYPE_RECENT
        }
        return blogService.getMusicBlogs(beforeBid, type)
    }

}
