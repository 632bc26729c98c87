/*
 * Requests public blogs filtered by optional sub-topic, column and location ids, and treats an id
 * of 0 as no filter.
 */
package com.jalbetra.finechat.blog.vm

import android.annotation.SuppressLint
import com.jalbetra.finechat.base.network.response.BaseResp
import com.jalbetra.finechat.blog.remote.BlogService
import com.jalbetra.finechat.find.remote.resp.BlogListResp
import io.reactivex.Observable
import retrofit2.Response

@SuppressLint("CheckResult")
class BlogCommonVM : BaseBlogListVM() {

    var subTopicId: Long? = null
    var columnId: Long? = null
    var locationId: Long? = null

    /**
     * Zero ids are rewritten to null on the fields themselves, so the change lasts. With columnId
     * = 0 this call sends null, and columnId stays null for later pages until it is set again.
     */
    override fun getBlogs(beforeBid: Long?): Observable<Response<BaseResp<BlogListResp>>> {
        if (subTopicId != null && subTopicId == 0L) {
            subTopicId = null
        }
        if (columnId != null && columnId == 0L) {
            columnId = null
        }
        if (locationId != null && locationId == 0L) {
            locationId = null
        }
        return blogService.getPublicBlogs(
            beforeBid,
            subTopicId,
            columnId,
            locationId
        )
    }

    override fun cacheEnable(): Boolean {
        return false
    }

}
