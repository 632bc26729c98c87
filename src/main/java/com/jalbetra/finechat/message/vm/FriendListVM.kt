/*
 * Backs the notification-centre, friend-relationship and personal-page screens by sending requests
 * through a lazily built FriendListService, running each on the io scheduler, observing on the
 * main thread and posting a LiveResult success or error into the MutableLiveData that the UI
 * observes for that request. Most methods share the isLoad flag, so while one guarded request is
 * in flight any other guarded call returns at once and does nothing. The stick list, user info,
 * blog list, album and goods loaders wrap their request with RxCache under a key made of a fixed
 * prefix plus a uid. All of these except the blog list also have a private reader that loads the
 * same key from cache alone, used offline or to show stored data before the network answers.
 * Adding or deleting a friend also broadcasts a FriendChangeEvent on the LiveEventBus channel
 * EVENT_FRIEND_CHANGE.
 */
package com.jalbetra.finechat.message.vm

import androidx.lifecycle.MutableLiveData
import com.google.gson.reflect.TypeToken
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.BaseApplication
import com.dorritra.framework.base.BaseVM
import com.dorritra.framework.utils.LogUtils
import com.dorritra.framework.utils.NetworkUtils
import com.dorritra.framework.view.CusToast
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.bus.events.FriendChangeAction
import com.jalbetra.finechat.base.bus.events.FriendChangeEvent
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.find.remote.resp.GoodsResp
import com.jalbetra.finechat.message.remote.FriendListService
import com.jalbetra.finechat.message.remote.resp.FriendListResp
import com.jalbetra.finechat.message.remote.resp.NotifyCenterResp
import com.jalbetra.finechat.message.remote.resp.NotifyResp
import com.jalbetra.finechat.message.remote.resp.PostBlogBlackListResp
import com.jalbetra.finechat.mine.model.PrevBlogList
import com.jalbetra.finechat.mine.remote.resp.UserInfoResp
import com.zchu.rxcache.RxCache
import com.zchu.rxcache.data.CacheResult
import com.zchu.rxcache.data.ResultFrom
import com.zchu.rxcache.stategy.IObservableStrategy
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

/**
 * 通知中心和朋友列表VM
 **/
class FriendListVM : BaseVM() {

    /**
     * Single busy flag shared by every guarded request in this class. It is set before subscribing
     * and cleared in onNext or onError. While it is true, a second guarded call is dropped
     * silently and nothing is posted for it. For example, if focusEach is tapped while delFriend
     * is still running, focusEach returns at once. Unguarded calls such as getNotify, setRemark
     * and the cache readers neither read nor change it.
     */
    private var isLoad: Boolean = false

    /**
     * 网络接口管理服务
     */
    private val listService by lazy {
        // Built on first access, so the first request made through this VM also creates the
        // Retrofit service instance.
        RetrofitService.createService(FriendListService::class.java)
    }
    //删除好友
    val delFriendResult: MutableLiveData<LiveResult<FriendChangeEvent>> by lazy { MutableLiveData<LiveResult<FriendChangeEvent>>() }
    //动态操作
    val blackOneResult: MutableLiveData<LiveResult<Any>> by lazy { MutableLiveData<LiveResult<Any>>() }
    //好友通知
    val notify: MutableLiveData<LiveResult<NotifyResp>> by lazy { MutableLiveData<LiveResult<NotifyResp>>() }
    //通知中心
    val notifyCenter: MutableLiveData<LiveResult<NotifyCenterResp>> by lazy { MutableLiveData<LiveResult<NotifyCenterResp>>() }
    //举报
    val reportResult: MutableLiveData<LiveResult<Any>> by lazy { MutableLiveData<LiveResult<Any>>() }
    //置顶列表
    val stickList: MutableLiveData<LiveResult<Any>> by lazy { MutableLiveData<LiveResult<Any>>() }

    /**
     * 用户信息
     */
    val userInfo: MutableLiveData<LiveResult<UserInfoResp>> by lazy { MutableLiveData<LiveResult<UserInfoResp>>() }
    /**
     * 用户相册
     */
    val albumList: MutableLiveData<LiveResult<PrevBlogList>> by lazy { MutableLiveData<LiveResult<PrevBlogList>>() }

    /**
     * 全部动态
     */
    val allBLogList: MutableLiveData<LiveResult<PrevBlogList>> by lazy { MutableLiveData<LiveResult<PrevBlogList>>() }
    //个人页商品
    val userShopping: MutableLiveData<LiveResult<GoodsResp>> by lazy { MutableLiveData<LiveResult<GoodsResp>>() }
    //互相关注列表
    val focusEach: MutableLiveData<LiveResult<FriendListResp>> by lazy { MutableLiveData<LiveResult<FriendListResp>>() }
    //关注我的列表
    val focusToMy: MutableLiveData<LiveResult<FriendListResp>> by lazy { MutableLiveData<LiveResult<FriendListResp>>() }
    //我关注朋友列表
    val focusOnFriend: MutableLiveData<LiveResult<FriendListResp>> by lazy { MutableLiveData<LiveResult<FriendListResp>>() }
    //成为朋友
    val addFriend: MutableLiveData<LiveResult<FriendChangeEvent>> by lazy { MutableLiveData<LiveResult<FriendChangeEvent>>() }
    //设置备注
    val setRemarkResult: MutableLiveData<LiveResult<String>> by lazy { MutableLiveData<LiveResult<String>>() }
    /**
     * Filled only by seaState, with the PostBlogBlackListResp returned by the seaStatus call, or
     * with the error.
     */
    val blogBlacklistResult: MutableLiveData<LiveResult<PostBlogBlackListResp>> by lazy { MutableLiveData<LiveResult<PostBlogBlackListResp>>() }

    /**
     * 通知中心
     */
    fun getNotifyCenter(
        uid: String,
        prev: Long?,
        isRefresh: Boolean,
        size: Int = 10
    ) {
        // Drop the call if another guarded request is still running. The caller gets no callback,
        // so a refresh started during a load is lost.
        if (isLoad) {
            return
        }
        isLoad = true
        // The flag goes onto the inherited isRefresh property before the request starts. Here the
        // size parameter, defaulting to 10, is what gets sent, while the list methods further down
        // pass the member size.
        this.isRefresh = isRefresh
        listService.getNotifyCenter(uid, prev, size)
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<NotifyCenterResp>() {
                // onNext clears the busy flag before posting, so an observer that reacts by
                // loading the next page is not turned away by the guard.
                override fun onNext(t: NotifyCenterResp) {
                    isLoad = false
                    notifyCenter.postValue(LiveResult.success(t))
                }

                // The flag is cleared on failure as well. Without this, one failed request would
                // block every later guarded call in this VM.
                override fun onError(t: Throwable) {
                    super.onError(t)
                    isLoad = false
                    notifyCenter.postValue(LiveResult.error(t))
                }
            })
    }

    /**
     * 好友通知
     */
    fun getNotify(
        uid: String,
        prev: String? = null
    ) {
        // Not guarded by isLoad, so it can run alongside any other request. Its callbacks leave
        // the flag untouched.
        listService.getNotify(uid, prev)
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<NotifyResp>() {
                // Each response replaces the previous value of notify. The prev cursor only
                // decides what the server returns.
                override fun onNext(t: NotifyResp) {
                    notify.postValue(LiveResult.success(t))
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    notify.postValue(LiveResult.error(t))
                }
            })
    }

    /**
     * 添加好友
     */
    fun addFriend(
        friendUid: String,
        remark: String?
    ) {
        // Adding a friend shares the busy flag with list loading. Tapping add while a friend list
        // page is still loading does nothing.
        if (isLoad) {
            return
        }
        isLoad = true
        listService.addFriend(friendUid, remark)
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<Any>() {
                // The server result t is ignored. The event is built only from the caller's
                // arguments: friendUid, true, the given remark (which may be null) and ADD.
                override fun onNext(t: Any) {
                    isLoad = false
                    addFriend.postValue(
                        LiveResult.success(
                            FriendChangeEvent(
                                friendUid,
                                true,
                                remark,
                                FriendChangeAction.ADD
                            )
                        )
                    )
                    // A second, equal FriendChangeEvent goes onto the app-wide EVENT_FRIEND_CHANGE
                    // channel, so screens that don't hold this VM also learn of the change. The
                    // local LiveData is posted first.
                    LiveEventBus.get<Any>("EVENT_FRIEND_CHANGE")
                        .post(
                            FriendChangeEvent(
                                friendUid,
                                true,
                                remark,
                                FriendChangeAction.ADD
                            )
                        )
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    isLoad = false
                    addFriend.postValue(LiveResult.error(t))
                }
            })
    }

    /**
     * 设置备注
     */
    fun setRemark(
        remark: String,
        currentImUid: String
    ) {
        // This call is unguarded, so a remark can be saved while another request is loading. Both
        // the transformer and the observer are built with a null argument, as in report, seaState
        // and blackOne.
        listService.updateFriend(currentImUid, remark)
            .compose(CommonTransformer(null))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<Any>(null) {
                // On success the remark the caller sent is echoed back, not anything read from the
                // response.
                override fun onNext(t: Any) {
                    setRemarkResult.postValue(LiveResult.success(remark))
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    setRemarkResult.postValue(LiveResult.error(t))
                }
            })
    }

    /**
     * 删除好友
     */
    fun delFriend(
        targetUid: String
    ) {
        // Deleting is refused while any guarded request is in flight, like addFriend.
        if (isLoad) {
            return
        }
        isLoad = true
        listService.delFriend(targetUid)
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<Any>() {
                // The delete event carries false and an empty remark with DELETE. Observers of
                // delFriendResult and of the bus channel get the same field values.
                override fun onNext(t: Any) {
                    isLoad = false
                    delFriendResult.postValue(
                        LiveResult.success(
                            FriendChangeEvent(
                                targetUid,
                                false,
                                "",
                                FriendChangeAction.DELETE
                            )
                        )
                    )
                    // The bus is told only after a successful delete. On error only
                    // delFriendResult is posted.
                    LiveEventBus.get<Any>("EVENT_FRIEND_CHANGE")
                        .post(
                            FriendChangeEvent(
                                targetUid,
                                false,
                                "",
                                FriendChangeAction.DELETE
                            )
                        )
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    isLoad = false
                    delFriendResult.postValue(LiveResult.error(t))
                }
            })
    }

    /**
     * 举报
     */
    fun report(
        currUid: String,
        reason: String = ""
    ) {
        // reason defaults to an empty string, so a report can be sent without one.
        if (isLoad) {
            return
        }
        isLoad = true
        listService.report(currUid, reason)
            .compose(CommonTransformer(null))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<Any>(null) {
                // The toast is shown with the application context before the LiveData is posted,
                // so it appears even when no screen observes reportResult.
                override fun onNext(t: Any) {
                    isLoad = false
                    CusToast.view(
                        BaseApplication.mApplication,
                        R.layout.toast_style,
                        R.id.toast_tv,
                        "举报成功!"
                    )
                    reportResult.postValue(LiveResult.success(t))
                }

                // A failed report shows no toast. The error reaches only BaseObserver.onError and
                // reportResult.
                override fun onError(e: Throwable) {
                    super.onError(e)
                    isLoad = false
                    reportResult.postValue(LiveResult.error(e))
                }
            })
    }

    /**
     * Sends blackUid and status to seaStatus unchanged, under the shared busy flag, and delivers
     * the response through blogBlacklistResult.
     */
    fun seaState(blackUid: String,status: Int) {
        if (isLoad) {
            return
        }
        isLoad = true
        listService.seaStatus(blackUid,status)
            .compose(CommonTransformer(null))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<PostBlogBlackListResp>(null) {
                override fun onNext(t: PostBlogBlackListResp) {
                    isLoad = false
                    blogBlacklistResult.postValue(LiveResult.success(t))
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    isLoad = false
                    blogBlacklistResult.postValue(LiveResult.error(e))
                }
            })
    }

    /**
     * 拉黑动态
     */
    fun blackOne(friendUid: String) {
        // Same guarded pattern as seaState, with an untyped result posted to blackOneResult.
        if (isLoad) {
            return
        }
        isLoad = true
        listService.blackOne(friendUid)
            .compose(CommonTransformer(null))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<Any>(null) {
                override fun onNext(t: Any) {
                    isLoad = false
                    blackOneResult.postValue(LiveResult.success(t))
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    isLoad = false
                    blackOneResult.postValue(LiveResult.error(t))
                }
            })
    }

    /**
     * When connected, the cache read for this uid runs first inside a GlobalScope coroutine, and
     * the network-backed stickList is only scheduled after that read returns. Offline, only the
     * cached list is loaded, on the calling thread, and no request is made.
     */
    fun stickListResp(uid: String, strategy: IObservableStrategy) {
        if (NetworkUtils.isConnected()) {
            GlobalScope.async {
                //需要先加载缓存，再刷新UI
                val gJob = async { stickListCache(uid) }
                // Waiting here keeps the order: the cache read is started before the network
                // request exists.
                gJob.await()
                // The coroutine runs off the main thread, so stickList is posted to the main
                // thread. Its check and set of the busy flag then happen on the same thread as the
                // callbacks that clear it.
                AndroidSchedulers.mainThread().scheduleDirect { stickList(uid, strategy) }
            }
        } else {
            stickListCache(uid)
        }
    }

    /**
     * 获取置顶列表
     */
    fun stickList(
        uid: String,
        strategy: IObservableStrategy
    ) {
        // Called directly or from the coroutine in stickListResp. In the latter case it is handed
        // to the main thread first; results go through postValue.
        if (isLoad) {
            return
        }
        isLoad = true
        // Kept for the network log below. If startTime is 1000 and the response arrives at 1350,
        // the log shows 350 毫秒.
        val startTime = System.currentTimeMillis()
        // Building this Observable does not send the request. Nothing is sent until cached is
        // subscribed below.
        val source = listService.stickList(uid)
            .compose(CommonTransformer())
        //CACHE_KEY保持唯一性
        val key = "EVENT_LOAD_CACHE_USER_STICK" + uid
        //调用RxCache的transformObservable 结合数据源合成被观察者
        val cache = RxCache.getDefault()
        // The fetch is wrapped so the given strategy decides whether cache, network or both
        // answer, and network data is stored under key. The value is typed as List<String> for
        // Gson.
        val cached = source.compose(
            cache.transformObservable(
                key,
                object : TypeToken<List<String>>() {}.type,
                strategy
            )
        )
        // If the strategy emits more than one CacheResult, each one clears the flag and posts its
        // data, so observers may see cached and then network values.
        cached.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<CacheResult<List<String>>>() {
                // t.data is posted even when the result came from cache. t.from only chooses which
                // log line is written.
                override fun onNext(t: CacheResult<List<String>>) {
                    isLoad = false
                    stickList.postValue(LiveResult.success(t.data))
                    if (ResultFrom.ifFromCache(t.from)) {
                        LogUtils.i(
                            "消息界面置顶列表-数据来自缓存写入时间:" + SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss",
                                Locale.getDefault()
                            ).format(
                                Date(t.timestamp)
                            ) + " " + t.data
                        )
                    } else {
                        LogUtils.i("消息界面置顶列表-数据来自网络:" + t.data + " 响应时间:" + (System.currentTimeMillis() - startTime) + " 毫秒")
                    }
                }

                // Errors from the network or the cache layer both end here and are posted as
                // LiveResult.error.
                override fun onError(t: Throwable) {
                    super.onError(t)
                    isLoad = false
                    stickList.postValue(LiveResult.error(t))
                }
            })
    }

    /**
     * Reads the stick list for uid using the same key string that stickList writes, so the two
     * prefixes must stay identical. The busy flag is left unchanged.
     */
    private fun stickListCache(uid: String) {
        val cache = RxCache.getDefault()
        val observable = cache.load<List<String>>(
            "EVENT_LOAD_CACHE_USER_STICK" + uid,
            object : TypeToken<List<String>>() {}.type
        )
        observable.subscribe(object : BaseObserver<CacheResult<List<String>>>() {
            override fun onNext(t: CacheResult<List<String>>) {
                // This uses postValue, as in stickList. If the cached and network values are
                // posted before the main thread runs, LiveData delivers only the latest one.
                stickList.postValue(LiveResult.success(t.data))
                LogUtils.i("消息界面好友 Notify -数据来自缓存写入时间:" + SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(t.timestamp)) + " " + t.data)
            }

            // A cache miss or read failure is only logged. BaseObserver.onError is not called and
            // stickList is left unchanged.
            override fun onError(t: Throwable) {
                LogUtils.e("获取缓存失败:" + t.message)
            }
        })
    }

    /**
     * Unlike stickListResp, the cache read and detailHomePage both run inside the coroutine with
     * no hand-off to the main thread. detailHomePage's flag check therefore runs on that worker
     * thread.
     */
    fun detailHomePageResp(otherSideUid: String, strategy: IObservableStrategy) {
        if (NetworkUtils.isConnected()) {
            GlobalScope.async {
                //需要先加载缓存，再刷新UI
                detailHomePageCache(otherSideUid)
                detailHomePage(otherSideUid, strategy)
            }
        } else {
            detailHomePageCache(otherSideUid)
        }
    }

    /**
     * Loads another user's profile through RxCache under a key of EVENT_LOAD_CACHE_DETAIL_PERSONAL
     * plus otherSideUid, which is the key detailHomePageCache reads.
     */
    fun detailHomePage(
        otherSideUid: String,
        strategy: IObservableStrategy
    ) {
        // If a cached read has already filled userInfo but another guarded request is running, the
        // network refresh is skipped and userInfo keeps the cached value.
        if (isLoad) {
            return
        }
        isLoad = true
        val source = listService.onUserInfo(otherSideUid)
            .compose(CommonTransformer())
        //CACHE_KEY保持唯一性
        val key = "EVENT_LOAD_CACHE_DETAIL_PERSONAL" + otherSideUid
        //调用RxCache的transformObservable 结合数据源合成被观察者
        val cache = RxCache.getDefault()
        // The strategy decides how cache and network combine. Network data is stored under the
        // per-user key as UserInfoResp.
        val cached = source.compose(
            cache.transformObservable(
                key,
                object : TypeToken<UserInfoResp>() {}.type,
                strategy
            )
        )
        cached.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<CacheResult<UserInfoResp>>() {
                // The base onNext runs first, then the flag is cleared and the data posted. The
                // data may come from cache or network.
                override fun onNext(t: CacheResult<UserInfoResp>) {
                    super.onNext(t)
                    isLoad = false
                    userInfo.postValue(LiveResult.success(t.data))
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    isLoad = false
                    userInfo.postValue(LiveResult.error(t))
                }
            })
    }

    /**
     * Reads only the cache for this user. It is called from detailHomePageResp, either as the only
     * source when offline or ahead of detailHomePage when connected.
     */
    private fun detailHomePageCache(
        otherSideUid: String
    ) {
        val cache = RxCache.getDefault()
        val observable = cache.load<UserInfoResp>(
            "EVENT_LOAD_CACHE_DETAIL_PERSONAL" + otherSideUid,
            object : TypeToken<UserInfoResp>() {}.type
        )
        observable.subscribe(object : BaseObserver<CacheResult<UserInfoResp>>() {
            // t.data is posted without checking where it came from. userInfo may therefore show
            // stored data before the network answer arrives.
            override fun onNext(t: CacheResult<UserInfoResp>) {
                userInfo.postValue(LiveResult.success(t.data))
            }

            // Failures are only logged, so an empty cache leaves userInfo as it was.
            override fun onError(t: Throwable) {
                LogUtils.e("获取缓存失败:" + t.message)
            }
        })
    }

    /**
     * Sends otherSideUid, uid, prev, the member size and mediaType. There is no separate
     * cache-only reader or offline branch for this list.
     */
    fun detailHomeBlogList(
        otherSideUid: String,
        uid: String,
        prev: Int?,
        mediaType: String?,
        isRefresh: Boolean,
        strategy: IObservableStrategy
    ) {
        if (isLoad) {
            return
        }
        this.isRefresh = isRefresh
        isLoad = true
        // The request includes prev and mediaType, but the cache key below uses only otherSideUid.
        // Pages and media types for one user are therefore written to the same entry.
        val source = listService.onUserBlogList(otherSideUid, uid, prev, size, mediaType)
            .compose(CommonTransformer())
        //CACHE_KEY保持唯一性
        val key = "EVENT_LOAD_CACHE_BLOG_LIST" + otherSideUid
        //调用RxCache的transformObservable 结合数据源合成被观察者
        val cache = RxCache.getDefault()
        // Wrapped with the caller's strategy, so what is emitted depends on that strategy and on
        // what the shared key last stored.
        val cached = source.compose(
            cache.transformObservable(
                key,
                object : TypeToken<PrevBlogList>() {}.type,
                strategy
            )
        )
        cached.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<CacheResult<PrevBlogList>>() {
                override fun onNext(t: CacheResult<PrevBlogList>) {
                    super.onNext(t)
                    isLoad = false
                    // Whole pages go to allBLogList. Merging them with earlier pages is left to
                    // the observer, which can use the stored isRefresh.
                    allBLogList.postValue(LiveResult.success(t.data))
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    isLoad = false
                    allBLogList.postValue(LiveResult.error(t))
                }
            })
    }

    /**
     * The connectivity check picks the source. When connected, only the network-with-cache path
     * runs. Offline, only the stored album for uid is read.
     */
    fun getUserAlbumListResp(
        uid: String,
        prev: Int?,
        isRefresh: Boolean,
        strategy: IObservableStrategy
    ) {
        if (NetworkUtils.isConnected()) {
            getUserAlbumList(uid, prev, isRefresh, strategy)
        } else {
            getUserAlbumListCache(uid)
        }
    }

    /**
     * Album pages are requested 20 at a time, a fixed number rather than the member size used by
     * the other list calls.
     */
    fun getUserAlbumList(
        uid: String,
        prev: Int?,
        isRefresh: Boolean,
        strategy: IObservableStrategy
    ) {
        if (isLoad) {
            return
        }
        isLoad = true
        this.isRefresh = isRefresh
        // The key below uses only uid. A cached album is whatever page was last stored for that
        // user, whatever prev is.
        val source = listService.onUserAlbumList(uid, prev, 20)
            .compose(CommonTransformer())
        //CACHE_KEY保持唯一性
        val key = "EVENT_LOAD_CACHE_ALBUM_LIST" + uid
        //调用RxCache的transformObservable 结合数据源合成被观察者
        val cache = RxCache.getDefault()
        val cached = source.compose(
            cache.transformObservable(
                key,
                object : TypeToken<PrevBlogList>() {}.type,
                strategy
            )
        )
        cached.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<CacheResult<PrevBlogList>>() {
                override fun onNext(t: CacheResult<PrevBlogList>) {
                    super.onNext(t)
                    isLoad = false
                    // Cleared and posted after the base onNext, the same order used by the other
                    // cache-backed loaders.
                    albumList.postValue(LiveResult.success(t.data))
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    isLoad = false
                    albumList.postValue(LiveResult.error(t))
                }
            })
    }

    /**
     * Offline counterpart of getUserAlbumList. It reads the same EVENT_LOAD_CACHE_ALBUM_LIST key
     * and does not touch the busy flag.
     */
    private fun getUserAlbumListCache(uid: String) {
        val cache = RxCache.getDefault()
        val observable = cache.load<PrevBlogList>(
            "EVENT_LOAD_CACHE_ALBUM_LIST" + uid,
            object : TypeToken<PrevBlogList>() {}.type
        )
        observable.subscribe(object : BaseObserver<CacheResult<PrevBlogList>>() {
            override fun onNext(t: CacheResult<PrevBlogList>) {
                albumList.postValue(LiveResult.success(t.data))
            }

            // A missing album cache is only logged. albumList gets no error result, so an offline
            // screen may see no update at all.
            override fun onError(t: Throwable) {
                LogUtils.e("获取缓存失败:" + t.message)
            }
        })
    }

    /**
     * Same split as getUserAlbumListResp: the network path when connected, otherwise only the
     * cached goods for uid.
     */
    fun requestUserShoppingResp(uid: String, prev: Long?, isRefresh: Boolean,
                                strategy: IObservableStrategy) {
        if (NetworkUtils.isConnected()) {
            requestUserShopping(uid, prev, isRefresh, strategy)
        } else {
            requestUserShoppingCache(uid)
        }
    }

    fun requestUserShopping(uid: String, prev: Long?, isRefresh: Boolean,
                            strategy: IObservableStrategy) {
        if (isLoad) {
            return
        }
        this.isRefresh = isRefresh
        isLoad = true
        // Used only for the elapsed time in the network log line.
        val startTime = System.currentTimeMillis()
        val source = listService.requestUserShopping(uid, prev, size)
            .compose(CommonTransformer())
        //CACHE_KEY保持唯一性
        val key = "EVENT_LOAD_CACHE_GOODS" + uid
        //调用RxCache的transformObservable 结合数据源合成被观察者
        val cache = RxCache.getDefault()
        // The prev cursor is not part of the key, so each page replaces the stored goods for this
        // uid.
        val cached = source.compose(
            cache.transformObservable(
                key,
                object : TypeToken<GoodsResp>() {}.type,
                strategy
            )
        )
        cached.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<CacheResult<GoodsResp>>() {
                override fun onNext(t: CacheResult<GoodsResp>) {
                    super.onNext(t)
                    isLoad = false
                    userShopping.postValue(LiveResult.success(t.data))
                    // Both branches post the same data first. The check only decides between
                    // logging the cache write time and logging the network response time.
                    if (ResultFrom.ifFromCache(t.from)) {
                        LogUtils.i(
                            "个人页商品-数据来自缓存写入时间:" + SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss",
                                Locale.getDefault()
                            ).format(
                                Date(t.timestamp)
                            ) + " " + t.data
                        )
                    } else {
                        LogUtils.i("个人页商品-数据来自网络:" + t.data + " 响应时间:" + (System.currentTimeMillis() - startTime) + " " + "毫秒")
                    }
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    isLoad = false
                    userShopping.postValue(LiveResult.error(t))
                }
            })
    }

    /**
     * Reads goods stored by requestUserShopping for this uid and logs the write time of the entry.
     */
    private fun requestUserShoppingCache(uid: String) {
        val cache = RxCache.getDefault()
        //CACHE_KEY保持唯一性
        val observable = cache.load<GoodsResp>(
            "EVENT_LOAD_CACHE_GOODS" + uid,
            object : TypeToken<GoodsResp>() {}.type
        )
        observable.subscribe(object : BaseObserver<CacheResult<GoodsResp>>() {
            override fun onNext(t: CacheResult<GoodsResp>) {
                userShopping.postValue(LiveResult.success(t.data))
                LogUtils.i(
                    "个人页商品缓存-数据来自缓存写入时间:" + SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss",
                        Locale.getDefault()
                    ).format(
                        Date(t.timestamp)
                    ) + " " + t.data
                )
            }

            override fun onError(t: Throwable) {
                LogUtils.e("获取缓存失败:" + t.message)
            }
        })
    }

    /**
     * 我关注的好友
     */
    fun focusOnFriend(
        uid: String,
        prev: Long?,
        keywords: String?,
        isRefresh: Boolean
    ) {
        // The three follow lists share this guard and flag. Switching tabs while one list loads
        // drops the request for the new tab.
        if (isLoad) {
            return
        }
        isLoad = true
        this.isRefresh = isRefresh
        // prev is the paging cursor and keywords an optional filter. Both are passed to the
        // service as given, with the member size.
        listService.focusOnFriend(uid, prev, size, keywords)
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<FriendListResp>() {
                override fun onNext(t: FriendListResp) {
                    super.onNext(t)
                    isLoad = false
                    focusOnFriend.postValue(LiveResult.success(t))
                }

                // Clearing the flag here lets the UI retry at once after a failure.
                override fun onError(t: Throwable) {
                    super.onError(t)
                    isLoad = false
                    focusOnFriend.postValue(LiveResult.error(t))
                }
            })
    }

    /**
     * 关注我的好友
     */
    fun focusToMy(
        uid: String,
        prev: Long?,
        keywords: String?,
        isRefresh: Boolean
    ) {
        // Same flow as focusOnFriend, but results go to focusToMy.
        if (isLoad) {
            return
        }
        isLoad = true
        this.isRefresh = isRefresh
        listService.focusToMy(uid, prev, size, keywords)
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<FriendListResp>() {
                override fun onNext(t: FriendListResp) {
                    super.onNext(t)
                    isLoad = false
                    focusToMy.postValue(LiveResult.success(t))
                }

                // The parameter is named e here but follows the same path as the other error
                // handlers.
                override fun onError(e: Throwable) {
                    super.onError(e)
                    isLoad = false
                    focusToMy.postValue(LiveResult.error(e))
                }
            })
    }

    /**
     * 互相关注
     */
    fun focusEach(
        uid: String,
        prev: Long?,
        keywords: String?,
        isRefresh: Boolean
    ) {
        // Same flow again, posting to focusEach. The three methods differ only in the service call
        // and the target LiveData.
        if (isLoad) {
            return
        }
        isLoad = true
        this.isRefresh = isRefresh
        listService.focusEach(uid, prev, size, keywords)
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<FriendListResp>() {
                override fun onNext(t: FriendListResp) {
                    super.onNext(t)
                    isLoad = false
                    focusEach.postValue(LiveResult.success(t))
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    isLoad = false
                    focusEach.postValue(LiveResult.error(t))
                }
            })
    }

    //当我访问一个人的个人页时候，记录下访问的哪个人
    fun addVisitHomePageRecord(visitUid: String) {
        // Fire-and-forget and unguarded: there is no busy flag and no LiveData, so the caller
        // never learns whether the visit was recorded.
        listService.addVisitHomePageRecord(visitUid)
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<Any>() {
                // Both overrides only delegate to BaseObserver, so any handling, such as showing
                // errors, comes from the base class.
                override fun onNext(t: Any) {
                    super.onNext(t)
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                }
            })
    }
}
