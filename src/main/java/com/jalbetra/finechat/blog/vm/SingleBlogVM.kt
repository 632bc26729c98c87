/*
 * Loads one blog's details by id through a Retrofit service on the IO scheduler. Each successful
 * result is published to blogResult as LiveResult.success for observers on the main thread.
 */
package com.jalbetra.finechat.blog.vm

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.blog.remote.BlogService
import com.jalbetra.finechat.find.model.Blog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SingleBlogVM : ViewModel() {

    /**
     * Created on first access, so the Retrofit service is built only when a detail request first
     * runs.
     */
    private val blogService by lazy {
        RetrofitService.createService(BlogService::class.java)
    }

    val blogResult by lazy {
        MutableLiveData<LiveResult<Blog>>()
    }

    fun getMsgBlogDetail(blogId: Long) {
        blogService.getBlogDetail(blogId)
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<Blog>() {
                override fun onNext(t: Blog) {
                    blogResult.postValue(LiveResult.success(t))
                }

                // Failures go only to the base observer's handling, and nothing is posted to
                // blogResult for them.
                override fun onError(e: Throwable) {
                    super.onError(e)
                }
            })
    }
}
