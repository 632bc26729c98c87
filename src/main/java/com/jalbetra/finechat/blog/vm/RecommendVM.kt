/*
 * Supplies the recommended-blog feed to the shared list view model by calling
 * limit().recommendBlogs with the given offset, which may be null.
 */
package com.jalbetra.finechat.blog.vm

import com.jalbetra.finechat.base.network.response.BaseResp
import com.jalbetra.finechat.blog.remote.resp.BlogListResp
import io.reactivex.Observable
import retrofit2.Response

class RecommendVM : BaseBlogListVM() {
  override fun loadBlogList(offset: Long?): Observable<Response<BaseResp<BlogListResp>>> {
    return limit().recommendBlogs(offset)
  }
}
