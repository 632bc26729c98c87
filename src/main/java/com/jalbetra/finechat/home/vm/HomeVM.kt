/*
 * Loads the home-screen feeds (followed users, recommendations, a music recommendation list and a
 * city-wide list), sends friend requests and uploads the user's coordinate, and publishes each
 * result as a LiveResult through one of the lazy MutableLiveData fields. Each request is a
 * Retrofit observable subscribed on the io scheduler and observed on the main thread. The
 * recommend and city-wide flows pair a network call with an RxCache entry under a fixed key:
 * recommendReq and rworldReq emit the cached copy, and when the device is online they also start
 * the network request that goes through RxCache's transformObservable under the same key. One
 * shared isLoading flag limits overlap between recommend, world and musicRecommend.
 */
package com.jalbetra.finechat.home.vm

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.blankj.utilcode.util.NetworkUtils
import com.google.gson.reflect.TypeToken
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseVM
import com.dorritra.framework.utils.LogUtils
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.home.remote.HomeService
import com.jalbetra.finechat.home.remote.resp.FollowResp
import com.jalbetra.finechat.home.remote.resp.RecommendResp
import com.jalbetra.finechat.home.remote.resp.WorldResp
import com.jalbetra.finechat.home.remote.resp.WorldRespV2
import com.jalbetra.finechat.message.remote.FriendListService
import com.zchu.rxcache.RxCache
import com.zchu.rxcache.data.CacheResult
import com.zchu.rxcache.stategy.IObservableStrategy
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class HomeVM : BaseVM() {

    /**
     * Created on first use, so screens that never call a feed method never build this service.
     */
    private val iHome by lazy {
        RetrofitService.createService(
            HomeService::class.java
        )
    }

    private val friendAffairs by lazy {
        RetrofitService.createService(
            FriendListService::class.java
        )
    }

    /*关注*/
    val follow by lazy {
        MutableLiveData<LiveResult<FollowResp>>()
    }

    /*为你推荐*/
    val recommend by lazy {
        MutableLiveData<LiveResult<RecommendResp>>()
    }

    /*推荐list*/
    val musicRecommend by lazy {
        MutableLiveData<LiveResult<RecommendResp>>()
    }

    /*缓存中的同城列表*/
    val world by lazy {
        MutableLiveData<LiveResult<WorldResp>>()
    }

    /*同城列表*/
    val worldV2 by lazy {
        MutableLiveData<LiveResult<WorldRespV2>>()
    }

    /**
     *  点击关注
     */
    val floowFriend by lazy {
        MutableLiveData<LiveResult<Any>>()
    }

    @Volatile
    var isLoading = false

    fun followList(uid: String?, start: Int?, isRefresh: Boolean) {
        setRefresh(isRefresh)
        iHome.follow(uid, start)
            .compose(CommonTransformer(null))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<FollowResp>(null) {
                override fun onNext(t: FollowResp) {
                    super.onNext(t)
                    // postValue rather than setValue, so this works on whatever thread emits.
                    follow.postValue(LiveResult.success(t))

                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    follow.postValue(LiveResult.error(e))
                }
            })
    }

    fun addToEachOtherAsFriends(
        context: Context, friendUid: String, remark: String?
    ) {
        friendAffairs.addFriend(friendUid, remark)
            .compose(CommonTransformer(context))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<Any>(context) {
                override fun onNext(t: Any) {
                    // The LiveData carries the friend's uid rather than the server response, so
                    // observers learn which user was added.
                    floowFriend.postValue(LiveResult.success(friendUid))
                    // Also broadcasts the uid on the EVENT_FOLLOW_FRIEND bus key, so screens
                    // outside this ViewModel can react to the new friend.
                    LiveEventBus.get<String>("EVENT_FOLLOW_FRIEND").post(friendUid)
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    floowFriend.postValue(LiveResult.error(t))

                }
            })


    }


    /**
     *  为你推荐：有网络时先读缓存再请求，无网络时只读缓存
     */
    fun recommendReq(
        beforeBid: Long?,
        isRefresh: Boolean,
        newSession: Boolean?,
        strategy: IObservableStrategy
    ) {
        // When the device is offline, only the cached copy is published and no request is made.
        if (NetworkUtils.isConnected()) {
            // Runs in GlobalScope, so it is not cancelled when this ViewModel is cleared.
            GlobalScope.async {
                val gJob = async { cacheRecommend() }
                // Waiting here means the cache read is subscribed before the network request
                // starts. The cached data is therefore posted to recommend ahead of the network
                // result, as long as the load emits synchronously.
                gJob.await()
                // mediaType is fixed at 0 on this path.
                recommend(beforeBid, isRefresh, newSession, 0, strategy)
            }
        } else {
            cacheRecommend()
        }

    }

    /**
     *  为你推荐，按 mediaType 获取不同的数据
     */
    @Synchronized
    fun recommend(
        beforeBid: Long?,
        isRefresh: Boolean,
        newSession: Boolean?,
        mediaType: Int,
        strategy: IObservableStrategy
    ) {
        // Because the method is @Synchronized, the check-and-set on isLoading is atomic against
        // world and musicRecommend, which hold the same monitor.
        if (isLoading) {
            return
        }
        setRefresh(isRefresh)
        isLoading = true
        // The key passed to transformObservable is the same one cacheRecommend reads, which is how
        // a later cache read finds this feed's data.
        iHome.recommend(beforeBid, newSession, mediaType)
            .compose(CommonTransformer())
            .compose(
                RxCache.getDefault().transformObservable(
                    "EVENT_LOAD_CACHE_RECOMMEND_BLOG",
                    object : TypeToken<RecommendResp>() {}.type,
                    strategy
                )
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<CacheResult<RecommendResp>>() {
                override fun onNext(t: CacheResult<RecommendResp>) {
                    super.onNext(t)
                    // isLoading is cleared in both onNext and onError; if neither ran, later
                    // recommend and world calls would keep returning early.
                    isLoading = false
                    // t.data unwraps the CacheResult, so observers cannot tell a cached emission
                    // from a network one.
                    recommend.postValue(LiveResult.success(t.data))
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    isLoading = false
                    recommend.postValue(LiveResult.error(t))
                }
            })
    }

    /**
     * 为你推荐缓存
     */
    private fun cacheRecommend() {
        // No subscribeOn is applied, so the cache load is subscribed on the calling thread. That
        // is the coroutine's thread when online and the caller's thread when offline.
        RxCache.getDefault()
            .load<RecommendResp>("EVENT_LOAD_CACHE_RECOMMEND_BLOG", object : TypeToken<RecommendResp>() {}.type)
            .subscribe(object : BaseObserver<CacheResult<RecommendResp>>() {
                override fun onNext(t: CacheResult<RecommendResp>) {
                    recommend.postValue(LiveResult.success(t.data))
                }

                // A failed cache read is only logged; recommend receives no error in that case.
                override fun onError(t: Throwable) {
                    LogUtils.e("获取缓存失败:${t.message}")
                }
            })
    }


    /**
     *  推荐list
     */
    @Synchronized
    fun musicRecommend(isRefresh: Boolean) {
        // A refresh goes ahead even while isLoading is set. For example, a pending recommend call
        // plus musicRecommend(true) still issues the music request, while musicRecommend(false)
        // returns.
        if (isLoading && !isRefresh) {
            return
        }
        setRefresh(isRefresh)
        isLoading = true
        iHome.musicRecommend()
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<RecommendResp>(null) {
                override fun onNext(t: RecommendResp) {
                    super.onNext(t)
                    musicRecommend.postValue(LiveResult.success(t))
                    isLoading = false
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    musicRecommend.postValue(LiveResult.error(t))
                    isLoading = false
                }
            })
    }


    fun rworldReq(
        uid: String?,
        prev: String?,
        isRefresh: Boolean,
        city: String?,
        coordinate: String?,
        strategy: IObservableStrategy
    ) {
        if (NetworkUtils.isConnected()) {
            GlobalScope.async {
                // The cache read is started but not awaited, so the cached and network results may
                // reach their LiveData fields in either order.
                async { worldCache(uid) }
                world(uid, prev, isRefresh, city, coordinate, strategy)
            }
        } else {
            // Offline, only the per-user cache is read.
            worldCache(uid)
        }
    }

    @Synchronized
    fun world(
        uid: String?,
        prev: String?,
        isRefresh: Boolean,
        city: String?,
        coordinate: String?,
        strategy: IObservableStrategy
    ) {
        if (isLoading) {
            return
        }
        isLoading = true
        setRefresh(isRefresh)
        // The request is paged by prev, and no uid is sent; uid only forms the cache key.
        iHome.world(prev, size, city, coordinate)
            .compose(CommonTransformer())
            .compose(
                RxCache.getDefault().transformObservable(
                    "EVENT_LOAD_CACHE_CITY_WIDE_BLOG" + uid,
                    object : TypeToken<WorldRespV2>() {}.type,
                    strategy
                )
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<CacheResult<WorldRespV2>>() {
                override fun onNext(t: CacheResult<WorldRespV2>) {
                    super.onNext(t)
                    isLoading = false
                    // Results from this path go to worldV2, while worldCache posts to world, so
                    // observers have to watch both fields.
                    worldV2.postValue(LiveResult.success(t.data))

                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    isLoading = false
                    worldV2.postValue(LiveResult.error(t))
                }
            })
    }

    /**
     *  按用户读取同城缓存
     */
    private fun worldCache(uid: String?) {
        RxCache.getDefault()
            .load<WorldResp>("EVENT_LOAD_CACHE_CITY_WIDE_BLOG" + uid, object : TypeToken<WorldResp>() {}.type)
            .subscribe(object : BaseObserver<CacheResult<WorldResp>>() {
                // A successful read is posted as LiveResult.success even if the CacheResult holds
                // no data.
                override fun onNext(t: CacheResult<WorldResp>) {
                    world.postValue(LiveResult.success(t.data))
                }

                override fun onError(t: Throwable) {
                    LogUtils.e("获取缓存失败:${t.message}")
                }
            })
    }

    fun userLocation(coordinate: String) {
        // The result is discarded and no LiveData is updated, so callers get no confirmation that
        // the coordinate was stored.
        iHome.userLocation(coordinate)
            .compose(CommonTransformer(null))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<Any>(null) {
                override fun onNext(t: Any) {

                }

                override fun onError(e: Throwable) {
                    super.onError(e)

                }
            })
    }
}
