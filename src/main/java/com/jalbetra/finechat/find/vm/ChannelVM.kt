/*
 * Serves the channel and discover screens. Each public method sends one request through a lazily
 * built Retrofit ChannelInterface, runs it on the RxJava io scheduler, observes it on the Android
 * main thread and posts a LiveResult success or error into one of the MutableLiveData fields that
 * views observe. Several requests share one output: every paged blog loader writes to blog, dayHot
 * and local both write to hotDay, and channel receives results of different types. Those paged
 * loaders also share the isLoad flag, so only one of them is in flight at a time, while
 * topicOnlineUser uses its own flag. Three helpers read earlier responses from the default RxCache
 * by string key and post them to the same LiveData as the matching network request.
 */
package com.jalbetra.finechat.find.vm

import androidx.lifecycle.MutableLiveData

import com.blankj.utilcode.util.NetworkUtils
import com.google.gson.reflect.TypeToken
import com.dorritra.framework.base.BaseVM
import com.dorritra.framework.utils.LogUtils
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.find.model.FollowResEntity
import com.jalbetra.finechat.find.model.TopicDetail
import com.jalbetra.finechat.find.remote.ChannelInterface
import com.jalbetra.finechat.find.remote.resp.BlogListResp
import com.jalbetra.finechat.find.remote.resp.ChannelConditionResp
import com.jalbetra.finechat.find.remote.resp.ChannelFollowResp
import com.jalbetra.finechat.find.remote.resp.ChannelListResp
import com.jalbetra.finechat.find.remote.resp.ChannelSearchResp
import com.jalbetra.finechat.find.remote.resp.ChannelTypeResp
import com.jalbetra.finechat.find.remote.resp.FollowTopicsResp
import com.jalbetra.finechat.find.remote.resp.GroupResp
import com.jalbetra.finechat.find.remote.resp.PrivacyPolicyResp
import com.jalbetra.finechat.find.remote.resp.TopicOnlineUserResp
import com.jalbetra.finechat.find.remote.resp.TopicResp
import com.jalbetra.finechat.mine.model.Mine
import com.zchu.rxcache.RxCache
import com.zchu.rxcache.data.CacheResult
import com.zchu.rxcache.stategy.IObservableStrategy

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class ChannelVM : BaseVM() {

    /**
     * Plain string members with no reference inside this class; callers read them through an
     * instance, since they are not companion constants.
     */
    val FOLLOW = "book"
    val UNFOLLOW = "cancel"
    val REPORT = "report"
    val NOSEA = "nosea"

    /**
     * Receives values of several types: ChannelConditionResp from channelCondition,
     * ChannelTypeResp from channelType, ChannelListResp from channelCache and the action string
     * from reportBlog, so observers must check the type of the data. Because postValue hands
     * values to the main thread, two posts made before it runs leave observers with only the later
     * one.
     */
    val channel by lazy { MutableLiveData<LiveResult<Any>>() }
    /**
     * On both success and failure this carries a FollowResEntity rebuilt from the follow
     * arguments, not the server body.
     */
    val follow by lazy { MutableLiveData<LiveResult<Any>>() }
    val update by lazy { MutableLiveData<LiveResult<ChannelListResp>>() }
    val topic by lazy { MutableLiveData<LiveResult<TopicResp>>() }
    /**
     * Shared output for getUserCenterBlogs, getRecentBlogs, getRecommendBlogs, the paging blog
     * overloads and onBlogsList, so the value alone does not tell an observer which loader
     * produced it.
     */
    val blog by lazy { MutableLiveData<LiveResult<BlogListResp>>() }
    /**
     * Shared by dayHot and local.
     */
    val hotDay by lazy { MutableLiveData<LiveResult<BlogListResp>>() }
    /**
     * Guard shared by six loaders: getUserCenterBlogs, getRecentBlogs, getRecommendBlogs, the
     * five-argument blog, dayHot and local. It is set before the request and cleared in onNext or
     * onError. A call that finds it true returns with no request and no posted value, so a hotDay
     * refresh made while a blog page is loading is dropped.
     */
    private var isLoad: Boolean = false
    /**
     * Separate guard read only by topicOnlineUser, so that request can run while isLoad is set.
     */
    private var isTopicOnlineUserLoading: Boolean = false
    /**
     * Built on first use with RetrofitService.createService, and every request method below goes
     * through this one instance.
     */
    private val iChannel: ChannelInterface by lazy { RetrofitService.createService(ChannelInterface::class.java) }
    val channelSearh by lazy { MutableLiveData<LiveResult<ChannelSearchResp>>() }
    /**
     * Receives the same Mine.OwnTopics object the caller passed to onDeleteChannel, not a server
     * body.
     */
    val deleteChannel by lazy { MutableLiveData<LiveResult<Mine.OwnTopics>>() }
    val followTopics by lazy { MutableLiveData<LiveResult<FollowTopicsResp>>() }
    val topicDetail by lazy { MutableLiveData<LiveResult<TopicDetail>>() }
    val topicOnlineUser by lazy { MutableLiveData<LiveResult<TopicOnlineUserResp>>() }
    /**
     * Written by both followChannel from the network and followCahnnelCache from the cache, with
     * the same value type.
     */
    val followChannel by lazy { MutableLiveData<LiveResult<ChannelFollowResp>>() }
    val topicDiscover by lazy { MutableLiveData<LiveResult<GroupResp>>() }
    /**
     * 获取到推荐话题
     */
    val recommendTopicsResult by lazy { MutableLiveData<LiveResult<PrivacyPolicyResp>>() }

    /**
     * 获取视频列表加载刷新
     */
    fun getCommBlogVideo(
        event: String,
        targetId: String,
        uid: String,
        subTopicId: Long,
        beforeBid: Long?,
        isRefresh: Boolean
    ) {
        // Exact, case-sensitive match on event; any other string falls through to the sub-topic
        // list. targetId is used only by "mineBLog" and subTopicId only by the fallback. Example:
        // event "homeNew" runs getRecentBlogVideos, which calls getRecentBlogs with mediaType 1.
        when (event) {
            "mineBLog" -> {
                getUserCenterBlogVideos(targetId, uid, beforeBid, isRefresh)
            }

            "homeRecommend" -> {
                getRecommendBlogVideos(uid, beforeBid, isRefresh)
            }

            "homeNew" -> {
                getRecentBlogVideos(uid, beforeBid, isRefresh)
            }

            else -> {
                blogVideos(uid, subTopicId, beforeBid, isRefresh)
            }
        }
    }

    fun getUserCenterBlogVideos(
        targetId: String,
        uid: String,
        beforeBid: Long?,
        isRefresh: Boolean
    ) {
        // Every wrapper named for videos here passes mediaType 1, while the four-argument blog
        // overload passes 0.
        getUserCenterBlogs(targetId, uid, 1, beforeBid, isRefresh)
    }

    fun getUserCenterBlogs(
        targetId: String,
        uid: String,
        mediaType: Int,
        beforeBid: Long?,
        isRefresh: Boolean
    ) {
        // Returns silently while any isLoad-guarded loader is still in flight, and the caller gets
        // no LiveData update for this call.
        if (isLoad) return
        // Set before the request so that a repeated call during it is ignored; onNext and onError
        // each clear it.
        isLoad = true

        // Called only after the guard has passed, so a dropped call leaves the refresh state
        // unchanged.
        setRefresh(isRefresh)
        // The page size is fixed at 20 here, whereas getRecentBlogs, blog, dayHot and local pass
        // size.
        iChannel.getUserCenterBlogs(targetId, uid, mediaType, beforeBid, 20)
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<BlogListResp>() {
                override fun onNext(t: BlogListResp) {
                    isLoad = false
                    blog.postValue(LiveResult.success(t))
                }

                // super.onError runs first; the guard is then cleared and the error is posted to
                // blog, which re-enables every guarded loader.
                override fun onError(t: Throwable) {
                    super.onError(t)
                    isLoad = false
                    blog.postValue(LiveResult.error(t))
                }
            })
    }

    /**
     * 获取新淘视频列表加载刷新
     */
    fun getRecentBlogVideos(
        uid: String,
        beforeBid: Long?,
        isRefresh: Boolean
    ) {
        getRecentBlogs(uid, 1, beforeBid, isRefresh)
    }

    fun getRecentBlogs(
        uid: String,
        mediaType: Int,
        beforeBid: Long?,
        isRefresh: Boolean
    ) {
        if (isLoad) return
        isLoad = true
        setRefresh(isRefresh)
        // Uses size rather than a literal 20 for the page length.
        iChannel.getRecentBlogs(uid, mediaType, beforeBid, size)
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<BlogListResp>() {
                override fun onNext(t: BlogListResp) {
                    isLoad = false
                    blog.postValue(LiveResult.success(t))
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    isLoad = false
                    blog.postValue(LiveResult.error(e))
                }
            })
    }

    /**
     * 获取推荐视频列表加载刷新
     */
    fun getRecommendBlogVideos(
        uid: String,
        beforeBid: Long?,
        isRefresh: Boolean
    ) {
        getRecommendBlogs(uid, 1, beforeBid, isRefresh)
    }

    fun getRecommendBlogs(
        uid: String,
        mediaType: Int,
        beforeBid: Long?,
        isRefresh: Boolean
    ) {
        if (isLoad) return
        isLoad = true
        setRefresh(isRefresh)
        // Requests the same fixed 20-item page as getUserCenterBlogs.
        iChannel.getRecommendBlogs(uid, mediaType, beforeBid, 20)
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<BlogListResp>() {
                override fun onNext(t: BlogListResp) {
                    isLoad = false
                    blog.postValue(LiveResult.success(t))
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    isLoad = false
                    blog.postValue(LiveResult.error(e))
                }
            })
    }

    fun blogVideos(uid: String, subTopicId: Long, beforeBid: Long?, isRefresh: Boolean) {
        // Sub-topic video list: the five-argument blog called with mediaType 1.
        blog(uid, subTopicId, 1, beforeBid, isRefresh)
    }

    /**
     * 获取小语列表
     */
    fun blog(uid: String, subTopicId: Long, beforeBid: Long?, isRefresh: Boolean) {
        // Same request as blogVideos, but with mediaType 0.
        blog(uid, subTopicId, 0, beforeBid, isRefresh)
    }

    /**
     * 获取小语列表 加载刷新
     */
    fun blog(uid: String, subTopicId: Long, mediaType: Int, beforeBid: Long?, isRefresh: Boolean) {
        // Shares isLoad with the other list loaders, so this list and, for example, dayHot cannot
        // load at the same time.
        if (isLoad) return
        isLoad = true

        setRefresh(isRefresh)
        iChannel.blogs(uid, subTopicId, mediaType, beforeBid, size)
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<BlogListResp>() {
                override fun onNext(t: BlogListResp) {
                    isLoad = false
                    blog.postValue(LiveResult.success(t))
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    isLoad = false
                    blog.postValue(LiveResult.error(e))
                }
            })
    }

    /**
     * 发现-日热门-列表获取
     */
    fun dayHot(
        blogId: Long,
        uid: String,
        prev: Long?,
        isRefresh: Boolean
    ) {
        // Posts to hotDay rather than blog, yet still checks and sets the shared isLoad flag.
        if (isLoad) return
        isLoad = true

        setRefresh(isRefresh)
        // prev may be null and is forwarded unchanged along with size.
        iChannel.dayHot(blogId, uid, prev, size)
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<BlogListResp>() {
                override fun onNext(t: BlogListResp) {
                    isLoad = false
                    hotDay.postValue(LiveResult.success(t))
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    isLoad = false
                    hotDay.postValue(LiveResult.error(e))
                }
            })
    }

    /**
     * 发现  获取-同地区-列表
     */
    fun local(
        blogId: Long,
        uid: String,
        prev: Long?,
        isRefresh: Boolean
    ) {
        if (isLoad) return
        isLoad = true

        setRefresh(isRefresh)
        // Same flow as dayHot but against iChannel.local, posting into the same hotDay LiveData,
        // so a hotDay observer receives both lists.
        iChannel.local(blogId, uid, prev, size)
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<BlogListResp>() {
                override fun onNext(t: BlogListResp) {
                    isLoad = false
                    hotDay.postValue(LiveResult.success(t))
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    isLoad = false
                    hotDay.postValue(LiveResult.error(e))
                }
            })
    }

    /**
     * Not guarded by isLoad, so it can overlap any loader and each repeated call starts its own
     * request; no page size is sent. Returns this so calls can be chained.
     */
    fun onBlogsList(
        topicId: Long?,
        uid: String?,
        prev: Long?,
        refresh: Boolean
    ): ChannelVM {
        setRefresh(refresh)
        iChannel.blogsList(topicId, uid, prev)
            .compose(CommonTransformer(null))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<BlogListResp>(null) {
                override fun onNext(t: BlogListResp) {
                    super.onNext(t)
                    blog.postValue(LiveResult.success(t))
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    blog.postValue(LiveResult.error(e))
                }
            })

        return this
    }

    /**
     * Unguarded like onBlogsList; it pages with prev and size and returns this for chaining.
     */
    fun update(uid: String?, prev: Long?, refresh: Boolean): ChannelVM {
        setRefresh(refresh)
        iChannel.update(uid, prev, size)
            .compose(CommonTransformer(null))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<ChannelListResp>(null) {
                override fun onNext(t: ChannelListResp) {
                    super.onNext(t)
                    update.postValue(LiveResult.success(t))
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    update.postValue(LiveResult.error(e))
                }
            })

        return this
    }

    /**
     * Reads the ChannelListResp stored under the key EVENT_LOAD_CACHE_CHANNEL_LIST from the
     * default RxCache. A hit posts its data to channel and logs the write time formatted as
     * yyyy-MM-dd HH:mm:ss in the default locale. No scheduler operators are applied here.
     */
    private fun channelCache() {
        val rxCache = RxCache.getDefault()
        val observable = rxCache.load<ChannelListResp>("EVENT_LOAD_CACHE_CHANNEL_LIST", object :
            TypeToken<ChannelListResp>() {}.type)
        observable.subscribe(object : BaseObserver<CacheResult<ChannelListResp>>() {
            override fun onNext(t: CacheResult<ChannelListResp>) {
                channel.postValue(LiveResult.success(t.data))
                LogUtils.i("频道界面关注的频道列表-数据来自缓存写入时间:${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).format(
                    Date(t.timestamp)
                )} ${t.data}")
            }

            // Any error is ignored, so channel keeps its previous value.
            override fun onError(t: Throwable) {
            }
        })
    }

    /*关于频道的操作*/
    fun channelCondition(uid: String?) {
        // Success and failure both go to channel; the success value is a ChannelConditionResp.
        iChannel.channelCondition(uid)
            .compose(CommonTransformer(null))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<ChannelConditionResp>(null) {
                override fun onNext(t: ChannelConditionResp) {
                    super.onNext(t)
                    channel.postValue(LiveResult.success(t))
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    channel.postValue(LiveResult.error(e))
                }
            })
    }

    fun channelType(uid: String?) {
        iChannel.channelType(uid)
            .compose(CommonTransformer(null))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<ChannelTypeResp>(null) {
                override fun onNext(t: ChannelTypeResp) {
                    super.onNext(t)
                    channel.postValue(LiveResult.success(t))
                }

                // Nothing is posted on failure, so channel observers are not told that this
                // request failed.
                override fun onError(e: Throwable) {
                    super.onError(e)
                }
            })
    }

    fun createChannel(uid: String?, name: String?, intro: String?, category: Int, mode: Int) {
        // category and mode are forwarded unchanged, and the returned TopicResp is posted to
        // topic.
        iChannel.createChannel(uid, name, intro, category, mode)
            .compose(CommonTransformer(null))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<TopicResp>(null) {
                override fun onNext(t: TopicResp) {
                    super.onNext(t)
                    topic.postValue(LiveResult.success(t))
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    topic.postValue(LiveResult.error(t))
                }
            })
    }

    fun updateChannel(uid: String?, id: Int, intro: String?) {
        // Shares topic with createChannel, so one observer sees both create and update results.
        iChannel.updateChannel(uid, id, intro)
            .compose(CommonTransformer(null))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<TopicResp>(null) {
                override fun onNext(t: TopicResp) {
                    super.onNext(t)
                    topic.postValue(LiveResult.success(t))
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    topic.postValue(LiveResult.error(e))
                }
            })
    }

    fun follow(uid: String, topicId: String, action: String) {
        // Arguments reach iChannel.follow in the order topicId, action, uid, which differs from
        // this method's own parameter order.
        iChannel.follow(topicId, action, uid)
            .compose(CommonTransformer(null))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<Any>(null) {
                override fun onNext(t: Any) {
                    super.onNext(t)
                    // The response body is ignored; the entity rebuilt from the arguments tells
                    // observers which topic and action succeeded.
                    val followResEntity = FollowResEntity(uid, topicId, action)
                    follow.postValue(LiveResult.success(followResEntity))
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    // The failure carries the same entity, so observers learn which action failed.
                    follow.postValue(LiveResult(FollowResEntity(uid, topicId, action), t))
                }
            })
    }

    /**
     * 小语举报
     */
    fun reportBlog(blogId: Long?, reason: String?, action: String?) {
        // blogId!! throws NullPointerException on the calling thread, before any request, when
        // blogId is null; reason may be null.
        iChannel.reportBlog(blogId!!, reason)
            .compose(CommonTransformer(null))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<Any>(null) {
                override fun onNext(t: Any) {
                    // Posts the caller's action string, not the response, to channel.
                    channel.postValue(LiveResult.success(action))
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    channel.postValue(LiveResult.error(e))
                }
            })
    }

    fun channelSearch(keywords: String?) {
        // keywords are forwarded as given, including null, and both results and errors go to
        // channelSearh.
        iChannel.search(keywords)
            .compose(CommonTransformer(null))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<ChannelSearchResp>(null) {
                override fun onNext(t: ChannelSearchResp) {
                    channelSearh.postValue(LiveResult.success(t))
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    channelSearh.postValue(LiveResult.error(e))
                }
            })
    }

    fun onDeleteChannel(topic: Mine.OwnTopics) {
        // The topic id is sent as a string; on success the same topic object is posted so
        // observers can remove that exact item.
        iChannel.onDeleteChannel(topic.id.toString())
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<Any>() {
                override fun onNext(t: Any) {
                    deleteChannel.postValue(LiveResult.success(topic))
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    deleteChannel.postValue(LiveResult.error(t))
                }
            })
    }

    /**
     * Same pattern as channelCache but for a FollowTopicsResp under EVENT_LOAD_CACHE_FOLLOW_LIST,
     * posting into followTopics; errors are ignored.
     */
    private fun focusOnChannelCache() {
        val rxCache = RxCache.getDefault()
        val observable = rxCache.load<FollowTopicsResp>("EVENT_LOAD_CACHE_FOLLOW_LIST", object :
            TypeToken<FollowTopicsResp>() {}.type)
        observable.subscribe(object : BaseObserver<CacheResult<FollowTopicsResp>>() {
            override fun onNext(t: CacheResult<FollowTopicsResp>) {
                followTopics.postValue(LiveResult.success(t.data))
                LogUtils.i("频道界面关注的频道列表-数据来自缓存写入时间:${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).format(
                    Date(t.timestamp)
                )} ${t.data}")
            }

            override fun onError(t: Throwable) {
            }
        })
    }

    fun topicDetail(topicId: String) {
        // No loading flag guards this, so each call issues a request and posts its own result.
        iChannel.topicDetail(topicId)
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<TopicDetail>() {
                override fun onNext(t: TopicDetail) {
                    super.onNext(t)
                    topicDetail.postValue(LiveResult.success(t))
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    topicDetail.postValue(LiveResult.error(t))
                }
            })
    }

    fun topicOnlineUser(topicId: String, prev: Long, isRefresh: Boolean) {
        // Drops the call while the previous online-user page is loading. Here setRefresh runs
        // before the flag is set, but still after the guard.
        if (isTopicOnlineUserLoading) return
        setRefresh(isRefresh)
        isTopicOnlineUserLoading = true
        // The argument order for this request is prev, size, topicId.
        iChannel.topicOnlineUser(prev, size, topicId)
            .compose(CommonTransformer(null))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<TopicOnlineUserResp>(null) {
                override fun onNext(t: TopicOnlineUserResp) {
                    super.onNext(t)
                    topicOnlineUser.postValue(LiveResult.success(t))
                    // The flag is cleared after posting, in both callbacks.
                    isTopicOnlineUserLoading = false
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    topicOnlineUser.postValue(LiveResult.error(e))
                    isTopicOnlineUserLoading = false
                }
            })
    }

    fun iFocusChannelReq(prev: Long, isRefresh: Boolean, strategy: IObservableStrategy) {
        // prev, isRefresh and strategy are not read. With a connection, followCahnnelCache runs
        // inside a GlobalScope coroutine; without one, it runs directly on the calling thread.
        // Both branches load the same cached data into followChannel, and no network request is
        // made here.
        if (NetworkUtils.isConnected()) {

            GlobalScope.async {
                // The inner async is awaited at once, so the outer coroutine ends only after
                // followCahnnelCache has returned.
                async { followCahnnelCache() }.await()
            }
        } else {
            followCahnnelCache()
        }
    }

    fun followChannel(prev: Long, isRefresh: Boolean) {
        // Network counterpart of followCahnnelCache, writing to the same followChannel LiveData;
        // no loading flag guards it.
        setRefresh(isRefresh)
        iChannel.followChannel(prev, size)
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<ChannelFollowResp>() {
                override fun onNext(t: ChannelFollowResp) {
                    super.onNext(t)
                    followChannel.postValue(LiveResult.success(t))
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    followChannel.postValue(LiveResult.error(t))
                }
            })
    }

    /**
     * Reads the ChannelFollowResp under EVENT_LOAD_CACHE_RECOMMEND_FOLLOW and posts its data to
     * followChannel. It is internal so iFocusChannelReq and other code in the module can call it.
     * Errors are ignored and nothing is posted.
     */
    internal fun followCahnnelCache() {
        val rxCache = RxCache.getDefault()
        val observable = rxCache.load<ChannelFollowResp>("EVENT_LOAD_CACHE_RECOMMEND_FOLLOW", object :
            TypeToken<ChannelFollowResp>() {}.type)
        observable.subscribe(object : BaseObserver<CacheResult<ChannelFollowResp>>() {
            override fun onNext(t: CacheResult<ChannelFollowResp>) {
                followChannel.postValue(LiveResult.success(t.data))
                LogUtils.i("频道界面推荐关注/关注-数据来自缓存写入时间:${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).format(
                    Date(t.timestamp)
                )} ${t.data}")
            }

            override fun onError(t: Throwable) {
            }
        })
    }

    fun topicDiscover(isRefresh: Boolean) {
        // setRefresh is called even though no paging argument is sent with this request.
        setRefresh(isRefresh)
        iChannel.topicDiscover()
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<GroupResp>(null) {
                override fun onNext(t: GroupResp) {
                    super.onNext(t)
                    topicDiscover.postValue(LiveResult.success(t))
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    topicDiscover.postValue(LiveResult.error(t))
                }
            })
    }

    /**
     * 获取推荐话题
     */
    fun getRecommendTopics() {
        // The result type is PrivacyPolicyResp, and it is posted to recommendTopicsResult on
        // success or failure.
        iChannel.getRecommendTopics()
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<PrivacyPolicyResp>() {
                override fun onNext(t: PrivacyPolicyResp) {
                    super.onNext(t)
                    recommendTopicsResult.postValue(LiveResult.success(t))
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    recommendTopicsResult.postValue(LiveResult.error(t))
                }
            })
    }

}
