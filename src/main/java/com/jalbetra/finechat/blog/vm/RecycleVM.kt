/*
 * Manages the recycle bin of blogs: listing its blogs, clearing it, and deleting or reverting a
 * single blog. Unlike the listener path of the base class, each operation here composes its
 * request with CommonTransformer and observes on the main thread. It then posts a success or error
 * LiveResult to its own LiveData, which observers read for the outcome. The listing reuses the
 * base refresh flag and the getBlogs(beforeBid) request.
 */
package com.jalbetra.finechat.blog.vm

import android.annotation.SuppressLint
import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.response.BaseResp
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.blog.remote.UserWasteService
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.find.remote.resp.BlogListResp
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.Response

@SuppressLint("CheckResult")
class RecycleVM : BaseBlogListVM() {

    companion object {
        const val ACTION_DELETE = 1
        const val ACTION_REVERT = 2
    }

    /**
     * Pairs the result with the blog and action that were sent, because the server reply is not
     * passed on, so observers can tell which item to remove or restore.
     */
    data class WasteResult(val blog: Blog, val action: Int)

    private val userWasteService: UserWasteService by lazy {
        RetrofitService.createService(UserWasteService::class.java)
    }

    /**
     * Each LiveData is created on first access and receives the success and error results of its
     * matching request below.
     */
    val clearWasteResult by lazy {
        MutableLiveData<LiveResult<Any>>()
    }

    val wasteActionResult by lazy {
        MutableLiveData<LiveResult<WasteResult>>()
    }

    val blogsResult by lazy {
        MutableLiveData<LiveResult<BlogListResp>>()
    }

    /**
     * Serves both the listener-based getBlogs of the base class and the LiveData-based overload
     * below.
     */
    override fun getBlogs(beforeBid: Long?): Observable<Response<BaseResp<BlogListResp>>> {
        return userWasteService.getRecycleBlogs(beforeBid)
    }

    fun clearWaste() {
        userWasteService.clearWaste()
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<Any>() {
                override fun onNext(t: Any) {
                    clearWasteResult.postValue(LiveResult.success(t))
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    clearWasteResult.postValue(LiveResult.error(e))
                }
            })
    }

    /**
     * action is sent unchanged together with blog.id, and ACTION_DELETE and ACTION_REVERT are the
     * values defined for it.
     */
    fun wasteAction(blog: Blog, action: Int) {
        userWasteService.wasteAction(blog.id, action)
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<Any>() {
                override fun onNext(t: Any) {
                    wasteActionResult.postValue(LiveResult.success(WasteResult(blog, action)))
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    wasteActionResult.postValue(LiveResult.error(t))
                }
            })
    }

    /**
     * Unlike the listener-based getBlogs, this passes context to both the transformer and the
     * observer, and it posts results to blogsResult instead of calling a listener.
     */
    fun getBlogs(context: Context, beforeBid: Long?, isRefesh: Boolean) {
        setRefresh(isRefesh)
        getBlogs(beforeBid).compose(CommonTransformer(context))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<BlogListResp>(context) {
                override fun onNext(t: BlogListResp) {
                    blogsResult.postValue(LiveResult.success(t))
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    blogsResult.postValue(LiveResult.error(e))
                }
            })
    }

}
