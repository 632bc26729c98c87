/*
 * Loads photo-wall data, category tags and goods for a user through a Retrofit service and
 * publishes each outcome, success or error, to its own LiveData as a LiveResult. Each request runs
 * through CommonTransformer, subscribes on the IO scheduler and is observed on the main thread.
 * All four public request methods share one isLoad flag, so while any of them is in flight the
 * others return without doing anything. The photo-wall request also passes through RxCache under a
 * per-user key, and the private cache reader reads that same key back.
 */
package com.jalbetra.finechat.find.vm

import androidx.lifecycle.MutableLiveData
import com.google.gson.reflect.TypeToken
import com.dorritra.framework.base.BaseVM
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.find.remote.PhotoWallService
import com.jalbetra.finechat.find.remote.resp.CategoriesResp
import com.jalbetra.finechat.find.remote.resp.PhotoWallResp
import com.jalbetra.finechat.home.remote.resp.DynamicResp
import com.zchu.rxcache.RxCache
import com.zchu.rxcache.data.CacheResult
import com.zchu.rxcache.stategy.IObservableStrategy
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * 照片墙数据 逻辑处理
 */
class PhotoWallVM : BaseVM() {


    private val photoWallService: PhotoWallService by lazy {
        RetrofitService.createService(
            PhotoWallService::class.java
        )
    }

    /**
     * Set before a request starts and cleared in its onNext or onError; a call made while it is
     * true is dropped, not queued, so calling requestGoods while requestCategory is running posts
     * nothing to photoGoods.
     */
    private var isLoad: Boolean = false

    val photoWall by lazy { MutableLiveData<LiveResult<PhotoWallResp>>() }

    /**
     * Same response type as photoWall but fed only by requestPhotoWallCategories, so observers of
     * the two streams never receive each other's results.
     */
    val photoWallCategories by lazy { MutableLiveData<LiveResult<PhotoWallResp>>() }

    val photoCategory by lazy { MutableLiveData<LiveResult<CategoriesResp>>() }

    val photoGoods by lazy { MutableLiveData<LiveResult<DynamicResp>>() }

    //标签
    fun requestPhotoWallCategories(uid: String, prev: Long?, isRefresh: Boolean) {

        if (isLoad) {
            return
        }
        setRefresh(isRefresh)
        isLoad = true
        photoWallService.requestPhotoWallCategories(uid, size, prev)
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(
                object : BaseObserver<PhotoWallResp>() {
                    override fun onNext(t: PhotoWallResp) {
                        isLoad = false

                        photoWallCategories.postValue(LiveResult.success(t))
                    }

                    override fun onError(e: Throwable) {
                        // super.onError runs first so BaseObserver's own error handling still
                        // applies, then the flag is cleared and the error is forwarded to
                        // observers.
                        super.onError(e)
                        isLoad = false

                        photoWallCategories.postValue(LiveResult.error(e))
                    }
                }
            )
    }


    /**
     * Forwards its arguments unchanged to requestPhotoWallData, so it follows the same isLoad
     * guard and caching.
     */
    fun photoWallDataReq(uid: String, prev: Long?, isRefresh: Boolean, strategy: IObservableStrategy) :
        Unit {
        requestPhotoWallData(uid, prev, isRefresh, strategy)
    }


    //照片墙数据
    fun requestPhotoWallData(
        uid: String,
        prev: Long?,
        isRefresh: Boolean,
        strategy: IObservableStrategy
    ) {
        if (isLoad) {
            return
        }
        // Unlike requestPhotoWallCategories, the flag is set before setRefresh; in both methods
        // these happen before the network call is built.
        isLoad = true
        setRefresh(isRefresh)

        val observable = photoWallService.requestPhotoWallData(uid, size, prev)
            .compose(CommonTransformer())

        // One cache entry per user: uid "42" gives the key "EVENT_LOAD_CACHE_PHOTO42", the same
        // key photoWallCache reads, so the two must change together.
        val key = "EVENT_LOAD_CACHE_PHOTO$uid"
        val rxCache = RxCache.getDefault()
        // The strategy decides whether the cache, the network or both feed the stream; the
        // TypeToken supplies the full type so the cached entry is read back as PhotoWallResp.
        val disposableObservable =
            observable.compose(rxCache.transformObservable(
                key, object : TypeToken<PhotoWallResp>() {}.type,
                strategy
            ))

        // 发起网络请求并处理数据
        disposableObservable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<CacheResult<PhotoWallResp>>() {

                // Depending on the strategy this can run more than once for one request, for
                // example once for cached and once for network data; each call posts only t.data
                // and drops the CacheResult's other fields.
                override fun onNext(t: CacheResult<PhotoWallResp>) {
                    super.onNext(t)
                    isLoad = false
                    photoWall.postValue(LiveResult.success(t.data))
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    isLoad = false
                    photoWall.postValue(LiveResult.error(t))
                }
            })

    }

    /**
     * Reads the cached photo wall for uid without a network request and posts it to photoWall;
     * when loading fails, onError posts nothing and isLoad is left unchanged.
     */
    private fun photoWallCache(uid: String) {
        val rxCache = RxCache.getDefault()
        val key = "EVENT_LOAD_CACHE_PHOTO$uid"
        val observable = rxCache.load<PhotoWallResp>(key, object : TypeToken<PhotoWallResp>() {}.type)
        observable.subscribe(object : BaseObserver<CacheResult<PhotoWallResp>>() {
            override fun onNext(t: CacheResult<PhotoWallResp>) {
                photoWall.postValue(LiveResult.success(t.data))
            }

            override fun onError(t: Throwable) {

            }
        })
    }

    //标签
    fun requestCategory(uid: String) {
        // This method takes no refresh argument and does not call setRefresh, but it still shares
        // the isLoad guard with the other requests.
        if (isLoad) {
            return
        }
        isLoad = true
        photoWallService.requestCategory(uid)
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<CategoriesResp>() {
                override fun onNext(t: CategoriesResp) {
                    super.onNext(t)
                    isLoad = false
                    photoCategory.postValue(LiveResult.success(t))
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    isLoad = false
                    photoCategory.postValue(
                        LiveResult.error(e)
                    )
                }

            })
    }

    //商品
    fun requestGoods(
        uid: String,
        prev: Long?, isRefresh: Boolean
    ) {
        if (isLoad) {
            return
        }
        setRefresh(isRefresh)
        isLoad = true
        photoWallService.requestGoods(uid, size, prev)
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<DynamicResp>() {
                // Goods come back as DynamicResp, the home module's response type, and are posted
                // to photoGoods.
                override fun onNext(t: DynamicResp) {
                    super.onNext(t)
                    isLoad = false
                    photoGoods.postValue(LiveResult.success(t))
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    isLoad = false
                    photoGoods.postValue(
                        LiveResult.error(t)
                    )
                }
            })

    }


}
