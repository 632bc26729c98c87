/*
 * Holds the blog screens' network actions. Most public methods send one BlogService or
 * VideoService request through CommonTransformer, subscribe on the io scheduler and observe on the
 * main thread. Each posts its outcome as a LiveResult to its own MutableLiveData, and some also
 * post to a LiveEventBus key. Like and view change the Blog's counters in place before any
 * response arrives, and like reverses its change if the request fails. View reports are not sent
 * one at a time: they queue in the companion's shared list and a ten-second timer sends them in
 * batches grouped by page. A single instance flag, isLoad, stops a stat or paging load from
 * starting while another one is in flight.
 */
package com.jalbetra.finechat.blog.vm

import androidx.lifecycle.MutableLiveData
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseVM
import com.dorritra.framework.extension.join
import com.jalbetra.finechat.base.cache.CacheManager
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.blog.remote.BlogService
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.find.remote.resp.BlogStatResp
import com.jalbetra.finechat.find.remote.resp.GoodsResp
import com.jalbetra.finechat.home.remote.resp.DynamicResp
import com.jalbetra.finechat.message.TIMControl
import com.jalbetra.finechat.video.remote.VideoService
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Per-instance state is isLoad and the lazily created LiveData fields; everything in the companion
 * object is shared by every BlogVM in the process.
 */
class BlogVM : BaseVM() {

    /**
     * One pending view report: the blog whose counters view has already raised, and the page label
     * it is grouped under; the empty default page forms its own group.
     */
    class ViewAction(val blog: Blog, val page: String = "")

    companion object {
        /**
         * Disk cache key; onDynamicListFc saves with the same literal string rather than this
         * constant, so both must change together.
         */
        const val FIND_CACHE: String = "FIND_CACHE"

        /**
         * Minimum gap in milliseconds between two counted views of one blog: 60 * 1000 = 60000,
         * one minute, compared against viewTime in view.
         */
        const val VIEW_TIME_INTERVAL = 60 * 1000

        /**
         * Queue of views waiting for the next batch, shared by every BlogVM instance; it is only
         * read or changed while holding the lock on the companion blogService.
         */
        val waitViewActions = mutableListOf<ViewAction>()

        /**
         * Companion service, used for the batched view requests and also as the lock object for
         * waitViewActions; reading it inside synchronized creates it on first use.
         */
        private val blogService: BlogService by lazy {
            RetrofitService.createService(BlogService::class.java)
        }

        /**
         * Runs when the companion object is first initialized and starts a process-wide timer on
         * the io scheduler that calls executeViewTask every 10 seconds, so a queued view waits
         * roughly that long before it is sent.
         */
        init {
            Observable.interval(10, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .subscribe {
                        executeViewTask()
                    }
        }

        /**
         * 按页面分组
         */
        internal fun executeViewTask() {
            // Takes the same lock as addViewAction, so no action can be added between grouping the
            // queue and clearing it, and each queued action lands in exactly one batch.
            synchronized(blogService) {
                if (waitViewActions.isNotEmpty()) {
                    // Buckets blogs by page and keeps queue order within a page; example: a queue
                    // of (A,"feed"), (B,""), (C,"feed") gives "feed" -> [A, C] and "" -> [B], so
                    // two requests follow.
                    val maps = mutableMapOf<String, MutableList<Blog>>()
                    for (action in waitViewActions) {
                        // The first action for a page creates and stores that page's list; later
                        // actions for the same page append to it.
                        val blogs = maps[action.page] ?: mutableListOf<Blog>().also {
                            maps[action.page] = it
                        }
                        blogs.add(action.blog)
                    }

                    for ((page, blogs) in maps) {
                        // Ids follow the order of the queued blogs; a blog queued twice would
                        // appear twice.
                        val ids = blogs.map { it.id }
                        // One "view" request per page, carrying that page's ids passed through the
                        // join extension with "," as receiver.
                        blogService.blogAction("view", ",".join(ids), page = page)
                                .compose(CommonTransformer(null))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(object : BaseObserver<Any>(null) {
                                    // On failure every blog in this page's batch loses its counted
                                    // view: viewTime goes back to 0, so the next view call counts
                                    // again immediately, and viewCount drops by one. Nothing is
                                    // posted to actionResult here, so screens only see the lowered
                                    // count when they next read the blog.
                                    override fun onError(e: Throwable) {
                                        super.onError(e)
                                        for (blog in blogs) {
                                            blog.viewTime = 0
                                            blog.viewCount--
                                        }
                                    }

                                    // Success needs no work because view already raised the
                                    // counters locally.
                                    override fun onNext(t: Any) {

                                    }
                                })
                    }
                    // Cleared once the requests are subscribed, not when they finish; failed
                    // batches are handled by the onError above and are not put back in the queue.
                    waitViewActions.clear()
                }
            }
        }

        /**
         * Moves to the io scheduler before taking the lock, so a view call on the main thread
         * never blocks while a flush holds it; the action joins the queue shortly afterwards and
         * may miss a flush that is already running.
         */
        private fun addViewAction(action: ViewAction) {
            Observable.just(action).subscribeOn(Schedulers.io())
                    .subscribe(Consumer {
                        synchronized(blogService) {
                            waitViewActions.add(action)
                        }
                    })
        }
    }


    /**
     * Busy flag shared by getBlogStat, onDynamicListFc, blogWear, iLoveBlogs and iFavoriteBlogs.
     * While any one of them is in flight, a call to any of the others returns without a request or
     * a posted result. It is cleared in both onNext and onError.
     */
    private var isLoad = false

    /**
     * Per-instance service used by the instance methods; it is separate from the companion service
     * and is not the batch lock.
     */
    private val blogService: BlogService by lazy {
        RetrofitService.createService(BlogService::class.java)
    }

    val videoService: VideoService by lazy {
        RetrofitService.createService(VideoService::class.java)
    }

    /**
     * Receives the same Blog object after like or view changes its counters in place, and again
     * when a failed like is reversed.
     */
    val actionResult: MutableLiveData<LiveResult<Blog>> by lazy { MutableLiveData<LiveResult<Blog>>() }

    val blogStatResp: MutableLiveData<LiveResult<BlogStatResp>> by lazy { MutableLiveData<LiveResult<BlogStatResp>>() }

    val reportResp: MutableLiveData<LiveResult<Any>> by lazy { MutableLiveData<LiveResult<Any>>() }

    val noseaResp: MutableLiveData<LiveResult<Blog>> by lazy { MutableLiveData<LiveResult<Blog>>() }

    /**
     * Carries the id passed to onDontLike on success.
     */
    val dontLike: MutableLiveData<LiveResult<Long>> by lazy { MutableLiveData<LiveResult<Long>>() }

    /**
     * Carries the deleted Blog on success.
     */
    val deleteResp: MutableLiveData<LiveResult<Blog>> by lazy { MutableLiveData<LiveResult<Blog>>() }

    val watch: MutableLiveData<LiveResult<Any>> by lazy { MutableLiveData<LiveResult<Any>>() }

    val stick: MutableLiveData<LiveResult<Blog>> by lazy { MutableLiveData<LiveResult<Blog>>() }

    /**
     * Carries the followed uid on success.
     */
    val flowUser: MutableLiveData<LiveResult<String>> by lazy { MutableLiveData<LiveResult<String>>() }

    /**
     * Carries the uid string on success, though it is typed Any.
     */
    val flodBlog: MutableLiveData<LiveResult<Any>> by lazy { MutableLiveData<LiveResult<Any>>() }

    val recommendList: MutableLiveData<LiveResult<DynamicResp>> by lazy { MutableLiveData<LiveResult<DynamicResp>>() }


    val shopFind: MutableLiveData<LiveResult<GoodsResp>> by lazy { MutableLiveData<LiveResult<GoodsResp>>() }
    val favorite: MutableLiveData<LiveResult<String>> by lazy { MutableLiveData<LiveResult<String>>() }
    val deleteFavorite: MutableLiveData<LiveResult<String>> by lazy { MutableLiveData<LiveResult<String>>() }
    val blogDetail: MutableLiveData<LiveResult<Blog>> by lazy { MutableLiveData<LiveResult<Blog>>() }
    val blogWear: MutableLiveData<LiveResult<DynamicResp>> by lazy { MutableLiveData<LiveResult<DynamicResp>>() }
    val iLoveBlogs: MutableLiveData<LiveResult<DynamicResp>> by lazy { MutableLiveData<LiveResult<DynamicResp>>() }
    val iFavoriteBlogs: MutableLiveData<LiveResult<DynamicResp>> by lazy { MutableLiveData<LiveResult<DynamicResp>>() }
    val favoriteBlogResult: MutableLiveData<LiveResult<Long>> by lazy { MutableLiveData<LiveResult<Long>>() }
    val unFavoriteBlogResult: MutableLiveData<LiveResult<Long>> by lazy { MutableLiveData<LiveResult<Long>>() }

    /**
     * 点赞操作
     */
    fun like(blog: Blog, page: String = "") {
        // A likeTime of 0 or less means the blog is not liked, so this call likes it; a positive
        // likeTime means it is liked, so this call unlikes it.
        val publish = blog.likeTime <= 0.toLong()
        if (!publish) {
            // Optimistic update: the counters change and are posted before the server answers;
            // example: likeCount 4 with likeTime 0 becomes likeCount 5 with likeTime set to now,
            // is posted, and then a "like" request is sent.
            blog.likeCount--
            blog.likeTime = 0
        } else {
            blog.likeCount++
            blog.likeTime = System.currentTimeMillis()
        }
        actionResult.postValue(LiveResult.success(blog))
        // The action is chosen from the state before the toggle, so it matches the change just
        // made.
        val action = if (publish) "like" else "undolike"

        // Only a new like asks TIMControl whether a conversation with the author exists, and sends
        // isFirst true when there is none; a null uid throws NullPointerException here, before any
        // request is sent.
        val isFirst = if (publish) !TIMControl.mConversationMgr.isConversationExist(blog.uid ?: throw NullPointerException()) else false
        blogService.blogAction(action, blog.id.toString(), isFirst, page)
                .compose(CommonTransformer(null))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<Any>(null) {
                    override fun onNext(t: Any) {
                        // Broadcasts the blog under this event key so other screens can pick up
                        // the change.
                        LiveEventBus.get<Any>("EVENT_IS_STICK_STATUS_CHANGE").post(blog)
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        // Reverses the optimistic toggle and posts again; example: a failed like
                        // turns likeCount 5 back to 4 and resets likeTime to 0, while a failed
                        // unlike restores likeTime to now and adds the count back.
                        if (publish) {
                            blog.likeTime = 0
                            blog.likeCount--
                        } else {
                            blog.likeTime = System.currentTimeMillis()
                            blog.likeCount++
                        }
                        actionResult.postValue(LiveResult.success(blog))
                    }
                })
    }

    /**
     * 浏览
     */
    fun view(blog: Blog, page: String = "") {
        // Counts at most one view per blog per VIEW_TIME_INTERVAL: with viewTime = now - 30000 the
        // call returns; with now - 61000, or with viewTime 0, it counts.
        if (blog.viewTime > 0 && System.currentTimeMillis() - blog.viewTime < VIEW_TIME_INTERVAL) {
            return
        }
        // Counter and timestamp change locally and are posted at once; the server hears of it only
        // at the next batch flush, which may reverse the change if the request fails.
        blog.viewCount++
        blog.viewTime = System.currentTimeMillis()
        actionResult.postValue(LiveResult.success(blog))

        // Queued off the main thread, grouped by page at the next timer tick.
        addViewAction(ViewAction(blog, page))
    }

    /**
     * 获取Blog 统计
     */
    fun getBlogStat(blog: Blog) {
        // Returns without posting if any guarded load is running, even one for a different blog or
        // a list.
        if (isLoad) {
            return
        }
        isLoad = true
        blogService.getBlogStat(blog.id)
                .compose(CommonTransformer(null))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<BlogStatResp>(null) {
                    override fun onNext(t: BlogStatResp) {
                        isLoad = false
                        blogStatResp.postValue(LiveResult.success(t))
                    }

                    override fun onError(t: Throwable) {
                        super.onError(t)
                        isLoad = false
                        blogStatResp.postValue(LiveResult.error(t))
                    }
                })
    }

    /**
     * 举报blog
     */
    fun reportBlog(blog: Blog, reason: String?) {
        // The reason may be null and is passed to the service unchanged.
        blogService.reportBlog(blog.id, reason)
                .compose(CommonTransformer(null))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<Any>(null) {
                    override fun onNext(t: Any) {
                        reportResp.postValue(LiveResult.success(t))
                    }

                    override fun onError(t: Throwable) {
                        super.onError(t)
                        reportResp.postValue(LiveResult.error(t))
                    }
                })
    }

    /**
     * 屏蔽动态
     */
    fun onDontLike(bid: Long) {
        blogService.onDontLike(bid)
                .compose(CommonTransformer(null))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<Any>(null) {
                    override fun onNext(t: Any) {
                        super.onNext(t)
                        // Posts the id that was passed in, not anything from the response, so
                        // observers can remove that blog.
                        dontLike.postValue(LiveResult.success(bid))
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        dontLike.postValue(LiveResult.error(e))
                    }
                })
    }

    /**
     * 屏蔽用户动态
     */
    fun onFlodBlog(id: Long, uid: String) {
        blogService.onFlodBlog(id, uid)
                .compose(CommonTransformer(null))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<Any>(null) {
                    override fun onNext(t: Any) {
                        super.onNext(t)
                        // Posts the uid from the arguments, not the blog id.
                        flodBlog.postValue(LiveResult.success(uid))
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        flodBlog.postValue(LiveResult.error(e))
                    }
                })
    }

    /**
     * 删除推荐动态
     */
    fun noSeaBlog(blog: Blog) {
        // Sends the blog's uid, not its id, and posts the whole Blog on success.
        blogService.noSeaBlog(blog.uid)
                .compose(CommonTransformer(null))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<Any>(null) {
                    override fun onNext(t: Any) {
                        noseaResp.postValue(LiveResult.success(blog))
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        noseaResp.postValue(LiveResult.error(e))
                    }
                })
    }

    /**
     * 删除动态
     */
    fun deleteBlog(blog: Blog) {
        blogService.deleteBlog(blog.id)
                .compose(CommonTransformer(null))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<Any>(null) {
                    override fun onNext(t: Any) {
                        deleteResp.postValue(LiveResult.success(blog))
                        // After the LiveData post, also broadcasts the deleted blog under this
                        // refresh event key.
                        LiveEventBus.get<Any>("EVENT_DELETE_BLOG_REFRESH").post(blog)
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        deleteResp.postValue(LiveResult.error(e))
                    }
                })
    }

    /**
     * 推荐动态列表
     */
    fun onDynamicListFc(id: Long, uid: String, prev: Long?, isRefresh: Boolean) {
        if (isLoad) {
            return
        }
        isLoad = true
        // setRefresh runs only after the busy check passes, so a dropped call leaves the refresh
        // state unchanged.
        setRefresh(isRefresh)
        blogService.onDynamicList(id, uid, prev)
                .compose(CommonTransformer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<DynamicResp>(null) {
                    override fun onNext(t: DynamicResp) {
                        super.onNext(t)
                        isLoad = false
                        // Saves the page under the same key as FIND_CACHE in a separate io job
                        // that nobody observes; the LiveData post below does not wait for the
                        // save.
                        CacheManager.rxDiskCache.saveModel("FIND_CACHE", t).subscribeOn(Schedulers.io()).subscribe()
                        recommendList.postValue(LiveResult.success(t))
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        isLoad = false
                        recommendList.postValue(LiveResult.error(e))
                    }
                })
    }

    /**
     * 添加关注
     */
    fun follow(uid: String, remark: String?) {
        blogService.addFriend(uid, remark)
                .compose(CommonTransformer(null))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<Any>(null) {
                    override fun onNext(t: Any) {
                        super.onNext(t)
                        flowUser.postValue(LiveResult.success(uid))
                        // Also broadcasts the uid under this event key so other screens can
                        // refresh their follow state.
                        LiveEventBus.get<Any>("EVENT_FOLLOW_REFRESH").post(uid)
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        flowUser.postValue(LiveResult.error(e))
                    }
                })
    }

    /**
     * 置顶
     */
    fun stick(blog: Blog) {
        // Type 1 asks to stick the blog and 0 to unstick it, based on its current state; isStick
        // flips only after success, unlike the optimistic toggle in like.
        val type = if (blog.isStick) 0 else 1
        blogService.stick(blog.id, blog.uid, type)
                .compose(CommonTransformer<Any>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<Any>() {
                    override fun onNext(t: Any) {
                        blog.isStick = !blog.isStick
                        stick.postValue(LiveResult.success(blog))
                    }

                    override fun onError(t: Throwable) {
                        super.onError(t)
                        stick.postValue(LiveResult.error(t))
                    }
                })
    }

    /**
     * 商品推荐
     */
    fun shopRecommend(id: Long, uid: String, prev: Int?, isRefresh: Boolean) {
        // Not guarded by isLoad, so overlapping calls each send a request and each post a result.
        setRefresh(isRefresh)
        blogService.requestShopRecommend(id, uid, prev, getSize())
                .compose(CommonTransformer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<GoodsResp>(null) {
                    override fun onNext(t: GoodsResp) {
                        super.onNext(t)
                        shopFind.postValue(LiveResult.success(t))
                    }

                    override fun onError(t: Throwable) {
                        super.onError(t)
                        shopFind.postValue(LiveResult.error(t))
                    }
                })
    }

    /**
     * 收藏商品
     */
    fun favoriteShopWish(uid: String, goodsId: String) {
        blogService.favoriteShopWish(uid, goodsId)
                .compose(CommonTransformer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<Any>(null) {
                    override fun onNext(t: Any) {
                        super.onNext(t)
                        // Posts the goodsId from the arguments on success.
                        favorite.postValue(LiveResult.success(goodsId))
                    }

                    override fun onError(t: Throwable) {
                        super.onError(t)
                        favorite.postValue(LiveResult.error(t))
                    }
                })
    }

    /**
     * 删除收藏的商品
     */
    fun deleteFavoriteShop(uid: String, goodsId: String) {
        blogService.deleteFavoriteShop(uid, goodsId)
                .compose(CommonTransformer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<Any>(null) {
                    override fun onNext(t: Any) {
                        super.onNext(t)
                        // Posts the goodsId from the arguments on success.
                        deleteFavorite.postValue(LiveResult.success(goodsId))
                    }

                    override fun onError(t: Throwable) {
                        super.onError(t)
                        deleteFavorite.postValue(LiveResult.error(t))
                    }
                })
    }

    /**
     * Loads one blog by id and uid and posts it to blogDetail; it has no busy guard, so repeated
     * calls each send a request.
     */
    fun blogDetail(id: Long, uid: String) {
        blogService.blogDetail(id, uid)
                .compose(CommonTransformer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<Blog>(null) {
                    override fun onNext(t: Blog) {
                        super.onNext(t)
                        blogDetail.postValue(LiveResult.success(t))
                    }

                    override fun onError(t: Throwable) {
                        super.onError(t)
                        blogDetail.postValue(LiveResult.error(t))
                    }
                })
    }

    /**
     * 穿搭分享
     */
    fun blogWear(uid: String, prev: Long, isRefresh: Boolean) {
        // Same isLoad guard and reset pattern as onDynamicListFc, posting to blogWear.
        if (isLoad) {
            return
        }
        isLoad = true
        setRefresh(isRefresh)
        blogService.blogWear(uid, getSize(), prev)
                .compose(CommonTransformer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<DynamicResp>(null) {
                    override fun onNext(t: DynamicResp) {
                        super.onNext(t)
                        isLoad = false
                        blogWear.postValue(LiveResult.success(t))
                    }

                    override fun onError(t: Throwable) {
                        super.onError(t)
                        isLoad = false
                        blogWear.postValue(LiveResult.error(t))
                    }
                })
    }

    /**
     * 我的动态 - 爱你
     */
    fun iLoveBlogs(uid: String, prev: Long, isRefresh: Boolean) {
        // Same isLoad guard as the other list loads, posting to iLoveBlogs.
        if (isLoad) {
            return
        }
        isLoad = true
        setRefresh(isRefresh)
        blogService.iLoveBlogs(uid, getSize(), prev)
                .compose(CommonTransformer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<DynamicResp>(null) {
                    override fun onNext(t: DynamicResp) {
                        super.onNext(t)
                        isLoad = false
                        iLoveBlogs.postValue(LiveResult.success(t))
                    }

                    override fun onError(t: Throwable) {
                        super.onError(t)
                        isLoad = false
                        iLoveBlogs.postValue(LiveResult.error(t))
                    }
                })
    }

    /**
     * 我的动态 - 收藏
     */
    fun iFavoriteBlogs(uid: String, prev: Long, isRefresh: Boolean) {
        // Same isLoad guard as the other list loads; only getSize() and prev go to the service.
        if (isLoad) {
            return
        }
        isLoad = true
        setRefresh(isRefresh)
        blogService.iFavoriteBlogs(getSize(), prev)
                .compose(CommonTransformer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<DynamicResp>(null) {
                    override fun onNext(t: DynamicResp) {
                        super.onNext(t)
                        isLoad = false
                        iFavoriteBlogs.postValue(LiveResult.success(t))
                    }

                    override fun onError(t: Throwable) {
                        super.onError(t)
                        isLoad = false
                        iFavoriteBlogs.postValue(LiveResult.error(t))
                    }
                })
    }

    /**
     * 我的动态--blog收藏
     */
    fun favoriteBlog(blog: Blog) {
        blogService.favoriteBlog(blog.id)
                .compose(CommonTransformer<Any>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<Any>(null) {
                    override fun onNext(t: Any) {
                        super.onNext(t)
                        // isFavorite is set only after success, on the same Blog object, so any
                        // list holding it sees the flag; then the blog id is posted.
                        blog.isFavorite = true
                        favoriteBlogResult.postValue(LiveResult.success(blog.id))
                    }

                    override fun onError(t: Throwable) {
                        super.onError(t)
                        favoriteBlogResult.postValue(LiveResult.error(t))
                    }
                })
    }

    /**
     * 我的动态--取消收藏
     */
    fun unFavoriteBlog(blog: Blog) {
        blogService.unFavoriteBlog(blog.id)
                .compose(CommonTransformer<Any>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<Any>(null) {
                    override fun onNext(t: Any) {
                        super.onNext(t)
                        // Clears isFavorite in place only after success, then posts the blog id.
                        blog.isFavorite = false
                        unFavoriteBlogResult.postValue(LiveResult.success(blog.id))
                    }

                    override fun onError(t: Throwable) {
                        super.onError(t)
                        unFavoriteBlogResult.postValue(LiveResult.error(t))
                    }
                })
    }

    /**
     * 添加播放记录
     */
    fun addPlayRecord(blogId: Long) {
        // Records a play through VideoService without posting anything; a failure goes only
        // through BaseObserver's own onError.
        videoService.playRecord(blogId)
                .compose(CommonTransformer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<Any?>(null) {
                    override fun onNext(t: Any?) {
                    }

                    override fun onError(t: Throwable) {
                        super.onError(t)
                    }
                })
    }
}
