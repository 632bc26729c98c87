/*
 * Fetches a page of blogs on a background thread and hands the result back on the main thread.
 * Subclasses supply only the request, through the abstract getBlogs(beforeBid). The public
 * getBlogs sets the refresh flag, composes that request with CommonTransformer and subscribes. It
 * then forwards either the BlogListResp the observer receives or the error to a
 * BlogResultListener.
 */
package com.jalbetra.finechat.blog.vm

import android.annotation.SuppressLint
import com.dorritra.framework.base.BaseVM
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.response.BaseResp
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.blog.remote.BlogService
import com.jalbetra.finechat.find.remote.resp.BlogListResp
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.Response

@SuppressLint("CheckResult")
abstract class BaseBlogListVM : BaseVM() {

    /**
     * Created on first use and shared by the requests of every subclass.
     */
    protected val blogService: BlogService by lazy {
        RetrofitService.createService(BlogService::class.java)
    }

    /**
     * beforeBid goes unchanged to the subclass request, null included, and the refresh flag is set
     * before the request is built.
     */
    fun getBlogs(beforeBid: Long?, isRefesh: Boolean, listener: BlogResultListener) {
        setRefresh(isRefesh)
        getBlogs(beforeBid).compose(CommonTransformer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<BlogListResp>() {
                    override fun onNext(t: BlogListResp) {
                        listener.onResult(t)
                    }

                    // The base observer's error handling runs before the listener is told of the
                    // error.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        listener.onError(e)
                    }
                })
    }

    abstract fun getBlogs(beforeBid: Long?): Observable<Response<BaseResp<BlogListResp>>>

    /**
     * Defaults to true, and BlogCommonVM overrides it to return false.
     */
    protected open fun cacheEnable(): Boolean {
        return true
    }

    interface BlogResultListener {

        fun onResult(it: BlogListResp)

        fun onError(e: Throwable)
    }
}
