/*
 * Holds the chat screen's network state. Each public method starts one Retrofit call through
 * RxJava on the IO scheduler, observes on the main thread and publishes the outcome as a
 * LiveResult on its own MutableLiveData. Most peer actions read currentImUid, which the screen
 * sets first; they return quietly when it is null or empty, except the overloads that use !!. Blog
 * lookups for messages are remembered in blogDict and in RxCache. User reverse data comes from
 * three paths that all post to userReverseResult: cache-only, cache-and-remote and the ad request.
 * Blacklist changes refresh that data afterward, and friend add or delete broadcast a
 * FriendChangeEvent.
 */
package com.jalbetra.finechat.message.vm

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.gson.reflect.TypeToken
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.utils.LogUtils
import com.dorritra.framework.utils.NetworkUtils
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.bus.events.FriendChangeAction
import com.jalbetra.finechat.base.bus.events.FriendChangeEvent
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.exception.ErrorResponseException
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.message.model.IMMessage
import com.jalbetra.finechat.message.model.UserListContent
import com.jalbetra.finechat.message.remote.BlacklistService
import com.jalbetra.finechat.message.remote.ChatService
import com.jalbetra.finechat.message.remote.FriendListService
import com.jalbetra.finechat.message.remote.resp.UserReverseResp
import com.jalbetra.finechat.mine.model.User
import com.zchu.rxcache.RxCache
import com.zchu.rxcache.data.CacheResult
import com.zchu.rxcache.stategy.CacheStrategy
import com.zchu.rxcache.stategy.IObservableStrategy

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class ChatVM : ViewModel() {
    /**
     * E_BLOG_NOT_FOUND is the server error code that getMsgBlogDetail turns into a deleted-blog
     * marker instead of leaving it as a plain failure.
     */
    companion object {
        /**
         * 引用的动态未找到
         */
        const val E_BLOG_NOT_FOUND = 12001
    }

    /**
     * Each service is created on first use, so a VM that never calls, for example, the blacklist
     * methods never builds that proxy.
     */
    private val chatService by lazy { RetrofitService.createService(ChatService::class.java) }
    private val blacklistService by lazy { RetrofitService.createService(BlacklistService::class.java) }
    private val friendListService by lazy { RetrofitService.createService(FriendListService::class.java) }

    /**
     * There is one result stream per operation. A success on msgBlogDetail carries the same
     * IMMessage object that was passed in, after it has been changed in place.
     */
    val msgBlogDetail by lazy { MutableLiveData<LiveResult<IMMessage>>() }
    val reportResult by lazy { MutableLiveData<LiveResult<Any>>() }
    val userReverseResult by lazy { MutableLiveData<LiveResult<UserReverseResp>>() }
    val blackOneResult by lazy { MutableLiveData<LiveResult<Any>>() }
    val removeBlackResult by lazy { MutableLiveData<LiveResult<Any>>() }
    val setRemarkResult by lazy { MutableLiveData<LiveResult<String>>() }
    val delFriendResult by lazy { MutableLiveData<LiveResult<Any>>() }
    val addFriendResult by lazy { MutableLiveData<LiveResult<String?>>() }
    val getFriendResult by lazy { MutableLiveData<LiveResult<User>>() }


    /**
     * This is the peer user id that report, blackOne, removeBlack, addFriend, watchAd and the
     * no-argument overloads act on.
     */
    var currentImUid: String? = null

    /**
     * 消息列表中，查找一个消息对应的blog,这样才能显示出文字信息
     */
    fun getMsgBlogDetail(chatMsgInfo: IMMessage) {
        val id = chatMsgInfo.bid
        // A bid of 0 is skipped, so nothing is requested and nothing is posted.
        if (id == 0L) return

        // An id seen before posts the message again without a request. The message's blog or
        // deleted flag is filled from the map here.
        if (blogDict.containsKey(id)) {
            val cached = blogDict.getValue(id)
            // A deleted marker sets only isBlogDelete and leaves blog untouched, so observers
            // should check the flag first.
            if (cached.isDelete == true) chatMsgInfo.isBlogDelete = true else chatMsgInfo.blog = cached
            msgBlogDetail.value = LiveResult.success(chatMsgInfo)
            return
        }

        // An uncached id goes through RxCache with cacheAndRemote under a key per id, for id 42
        // "CK_BLOG_DETAIL:42". A stored copy may therefore reach onNext before the network copy.
        // The map step unwraps CacheResult to the Blog.
        chatService.getBlogDetail(id)
            .compose(CommonTransformer(null))
            .compose(
                RxCache.getDefault().transformObservable(
                    "CK_BLOG_DETAIL:%s".format(id),
                    object : TypeToken<Blog>() {}.type,
                    CacheStrategy.cacheAndRemote() as IObservableStrategy
                )
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { it.data }
            .subscribe(object : BaseObserver<Blog>(null) {
                override fun onNext(t: Blog) {
                    // The blog is stored under t.id, so the next message with that bid takes the
                    // map path above.
                    blogDict[t.id] = t
                    chatMsgInfo.blog = t
                    msgBlogDetail.value = LiveResult.success(chatMsgInfo)
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // Only code 12001 is recovered here. Any other error posts nothing to
                    // msgBlogDetail beyond what the base observer does.
                    if (e is ErrorResponseException && e.code == E_BLOG_NOT_FOUND) {
                        // The placeholder with isDelete true is kept in both the map and RxCache
                        // under the same key. Later lookups can then show the deleted state
                        // without another failing request.
                        val blog = Blog(id = id).apply {
                            isDelete = true
                        }
                        blogDict[id] = blog
                        chatMsgInfo.isBlogDelete = true
                        msgBlogDetail.value = LiveResult.success(chatMsgInfo)
                        //缓存已删除的动态
                        RxCache.getDefault().save("CK_BLOG_DETAIL:%s".format(id), blog)
                            .subscribe()
                    }
                }
            })

    }

    /**
     * This in-memory memo of blogs by id also holds deleted placeholders. It lives only as long as
     * this ViewModel instance.
     */
    var blogDict: MutableMap<Long, Blog> = mutableMapOf()


    fun report(editMessage: String) {
        // isNullOrEmpty covers both null and "". The let that follows then works on a non-null
        // local copy.
        if (currentImUid.isNullOrEmpty()) return
        currentImUid?.let { imUid ->
            chatService.report(imUid, editMessage)
                .compose(CommonTransformer(null))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<Any>(null) {
                    override fun onNext(t: Any) {
                        // postValue queues the value for the main thread rather than setting it at
                        // once, even though this observer already runs there.
                        reportResult.postValue(LiveResult.success(t))
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        reportResult.postValue(LiveResult.error(e))
                    }
                })
        }
    }

    fun blackOne() {
        if (currentImUid.isNullOrEmpty()) return
        currentImUid?.let { imUid ->
            blacklistService.blackOne(imUid)
                .compose(CommonTransformer(null))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<Any>(null) {
                    override fun onNext(t: Any) {
                        blackOneResult.postValue(LiveResult.success(t))
                        // After a successful block, the reverse data is reloaded with
                        // cacheAndRemote so userReverseResult shows the new relationship. The id
                        // is checked again because the field may change while the request runs.
                        if (currentImUid.isNullOrEmpty()) return
                        getUserReverse()
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        blackOneResult.postValue(LiveResult.error(e))
                    }
                })
        }
    }

    fun removeBlack() {
        if (currentImUid.isNullOrEmpty()) return
        currentImUid?.let { currentImId ->
            blacklistService.removeBlack(currentImId)
                .compose(CommonTransformer(null))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<Any>(null) {
                    override fun onNext(t: Any) {
                        removeBlackResult.postValue(LiveResult.success(t))
                        // This is the same refresh as in blackOne, done after unblocking.
                        if (currentImUid.isNullOrEmpty()) return
                        getUserReverse()
                    }

                    override fun onError(t: Throwable) {
                        super.onError(t)
                        removeBlackResult.postValue(LiveResult.error(t))
                    }
                })
        }
    }

    fun setRemark(remark: String) {
        // currentImUid must be set, or the !! throws before any request is made.
        setRemark(remark, currentImUid!!)
    }

    /**
     * The parameter shadows the field, so this overload can target any uid. On success it posts
     * the remark that was sent, not the server body.
     */
    fun setRemark(remark: String, currentImUid: String) {
        friendListService.updateFriend(currentImUid, remark)
            .compose(CommonTransformer(null))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<Any>(null) {
                override fun onNext(t: Any) {
                    setRemarkResult.postValue(LiveResult.success(remark))
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    setRemarkResult.postValue(LiveResult.error(t))
                }
            })
    }

    fun addFriend(remark: String?) {
        // On success it posts the remark itself, which is null when none was given. It then sends
        // an ADD event that uses the field's value at completion time.
        friendListService.addFriend(currentImUid!!, remark)
            .compose(CommonTransformer(null))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<Any>(null) {
                override fun onNext(t: Any) {
                    addFriendResult.postValue(LiveResult.success(remark))
                    //通知好友数据发生改变
                    if (currentImUid.isNullOrEmpty())return
                    LiveEventBus.get<Any>("EVENT_FRIEND_CHANGE")
                        .post( FriendChangeEvent(currentImUid!!, true, remark, FriendChangeAction.ADD) )
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    addFriendResult.postValue(LiveResult.error(t))
                }
            })
    }

    fun delFriend(){
        // Like setRemark, this needs currentImUid to be non-null.
        delFriend(currentImUid!!)
    }

    fun delFriend(currentImUid: String){
        // An empty uid returns without a request and without posting anything.
        if (currentImUid.isEmpty())return
        friendListService.delFriend(currentImUid).compose(CommonTransformer())
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<Any>() {
                override fun onError(t: Throwable) {
                    super.onError(t)
                    delFriendResult.postValue(LiveResult.error(t))
                }

                override fun onNext(t: Any) {
                    delFriendResult.postValue(LiveResult.success(t))
                    // The DELETE event carries the uid passed in, not the field, and an empty
                    // remark.
                    LiveEventBus.get<Any>("EVENT_FRIEND_CHANGE")
                        .post(FriendChangeEvent(currentImUid, false, "", FriendChangeAction.DELETE))
                }
            })
    }

    fun getUser(friendUid: String) {
        // The lookup is made relative to the logged-in account, whose uid must be non-null.
        val myUid = FCAccount.mInstance.uid!!
        friendListService.getUserList(myUid, friendUid)
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<UserListContent>() {
                override fun onNext(t: UserListContent) {
                    // Only the first user in the reply is posted. An empty list posts nothing, so
                    // observers get no result in that case.
                    if(t.users.isNotEmpty()){
                        val user = t.users.first()
                        getFriendResult.postValue(LiveResult.success(user))
                    }
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    getFriendResult.postValue(LiveResult.error(t))
                }
            })

    }

    fun getUserReverseReq(){
        // Online, it loads the cached copy and then requests fresh data with cacheAndRemote inside
        // a GlobalScope coroutine. Offline, it only reads the cache.
        if (NetworkUtils.isConnected()){
            GlobalScope.async {
                val gJob = async {
                    getUserReverseCache()
                }
                gJob.await()
                getUserReverse()
            }
        }else{
            getUserReverseCache()
        }
    }

    /**
     * 使用缓存模式
     */
    fun getUserReverse() {
        if (currentImUid.isNullOrEmpty()) return
        // The no-argument form always uses cacheAndRemote for currentImUid.
        val strategy =  CacheStrategy.cacheAndRemote() as IObservableStrategy
        getUserReverse(currentImUid!!,strategy)
    }

    /**
     * 读取本地缓存
     */
    internal fun getUserReverseCache(){
        // This is a cache-only read under the same key the network paths use. A miss or read
        // failure is only logged and leaves userReverseResult unchanged, because onError skips the
        // base handling. With currentImUid null the key becomes "EVENT_LOAD_CACHE_USER_INFO:null".
        RxCache.getDefault().load<UserReverseResp>(
                "EVENT_LOAD_CACHE_USER_INFO:%s".format(currentImUid),
                object : TypeToken<UserReverseResp>() {}.type
        ).subscribe(object : BaseObserver<CacheResult<UserReverseResp>>() {
            override fun onNext(t: CacheResult<UserReverseResp>) {
                userReverseResult.postValue(LiveResult.success(t.data))
            }

            override fun onError(t: Throwable) {
                LogUtils.e("获取缓存失败:${t.message}")
            }
        })
    }

    fun getUserReverse(uid: String, strategy: IObservableStrategy) {
        // The caller picks the cache strategy. Each emission, from cache or network, posts its
        // data part, and an error posts LiveResult.error.
        chatService.getUserReverse(uid)
            .compose(CommonTransformer())
            .compose(
                RxCache.getDefault().transformObservable(
                    "EVENT_LOAD_CACHE_USER_INFO:%s".format(uid),
                    object : TypeToken<UserReverseResp>() {}.type,
                    strategy
                )
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<CacheResult<UserReverseResp>>() {
                override fun onNext(t: CacheResult<UserReverseResp>) {
                    userReverseResult.postValue(LiveResult.success(t.data))
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    userReverseResult.postValue(LiveResult.error(t))
                }
            })
    }

    fun watchAd() {
        if (currentImUid.isNullOrEmpty()) return
        // Reverse data is fetched through the ad endpoint with onlyRemote, so no cached copy is
        // emitted first. The result still goes to the shared userReverseResult.
        chatService.getUserReverseAd(currentImUid!!)
            .compose(CommonTransformer())
            .compose(
                RxCache.getDefault().transformObservable(
                    "EVENT_LOAD_CACHE_USER_INFO:%s".format(currentImUid),
                    object : TypeToken<UserReverseResp>() {}.type,
                    CacheStrategy.onlyRemote() as IObservableStrategy
                )
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<CacheResult<UserReverseResp>>() {
                override fun onNext(t: CacheResult<UserReverseResp>) {
                    userReverseResult.postValue(LiveResult.success(t.data))
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    userReverseResult.postValue(LiveResult.error(t))
                }
            })
    }


}
