/*
 * Loads pages of the video feed through VideoService, runs them through CommonTransformer and then
 * an RxCache layer chosen by the caller's strategy, and posts the outcome to videoListResult. The
 * isLoad flag makes getVideoList drop any call made while a request is still pending. isRefresh
 * tells readers of a result which kind of load produced it. updateList replaces the held list and
 * posts null to wake observers.
 */
package com.jalbetra.finechat.video.vm

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.reflect.TypeToken
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.response.BaseResp
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.find.remote.resp.BlogListResp
import com.jalbetra.finechat.video.remote.VideoService
import com.zchu.rxcache.RxCache
import com.zchu.rxcache.data.CacheResult
import com.zchu.rxcache.stategy.CacheStrategy
import com.zchu.rxcache.stategy.IObservableStrategy
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.Response

class VideoListVM : ViewModel() {

    val videoListResult: MutableLiveData<LiveResult<BlogListResp>> by lazy { MutableLiveData<LiveResult<BlogListResp>>() }

    val videoService: VideoService by lazy {
        RetrofitService.createService(VideoService::class.java)
    }

    /**
     * Set before a request starts and cleared only in onNext or onError.
     */
    private var isLoad: Boolean = false

    /**
     * Holds the isRefresh argument of the last call that got past the isLoad guard.
     */
    var isRefresh: Boolean = false

    private var mList: MutableList<Blog>? = null

    val list: MutableList<Blog>?
        get() = mList


    /**
     * Observers receive null here instead of a LiveResult and must handle that case.
     */
    fun updateList(list: MutableList<Blog>) {
        mList = list

        videoListResult.postValue(null)
    }

    fun getVideoList(
        prev: Long? = null,
        isRefresh: Boolean = false,
        strategy: IObservableStrategy = CacheStrategy.none()
    ) {
        // A call made while one is pending returns at once, and its prev, isRefresh and strategy
        // are ignored.
        if (isLoad) return
        isLoad = true

        this.isRefresh = isRefresh

        val observable: Observable<BlogListResp> = videoService.getVideos(prev).compose(
            CommonTransformer<BlogListResp>()
        )

        // The cache key is fixed and does not include prev. The default strategy none() skips the
        // cache, so only callers that pass another strategy use it.
        val cacheResultObservable = RxCache.getDefault()
            .transformObservable<BlogListResp>(
                "EVENT_LOAD_CACHE_FEED_VIDEO",
                object : TypeToken<BlogListResp>() {}.type,
                strategy
            )

        val compose = observable.compose(cacheResultObservable)

        compose.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<CacheResult<BlogListResp>>(null) {
                override fun onNext(t: CacheResult<BlogListResp>) {
                    // t.data is the payload whether the strategy served it from the cache or the
                    // network.
                    videoListResult.postValue(LiveResult.success(t.data))
                    isLoad = false
                }

                override fun onError(t: Throwable) {
                    super.onError(t)

                    // Clearing isLoad after the post lets the next getVideoList call go ahead.
                    videoListResult.postValue(LiveResult.error(t))
                    isLoad = false
                }
            })
    }
}
