/*
 * Loads a tagged feed of blog posts, first from a local cache and then from the network. initData
 * starts the flow by reading the cached first page for the tag and posting any hit to cacheList.
 * In both the hit and the miss case, requestShop then fetches 15 items and posts the result or the
 * error to shopList. Refresh results are saved back as the tag's first page, and the isLoad flag
 * keeps a second request from starting while one is pending.
 */
package com.jalbetra.finechat.find.vm

import androidx.lifecycle.MutableLiveData
import com.google.gson.reflect.TypeToken
import com.dorritra.framework.base.BaseVM
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.find.remote.FeedTagService
import com.jalbetra.finechat.find.remote.resp.GoodsResp
import com.jalbetra.finechat.find.remote.resp.OptimalProductResp
import com.zchu.rxcache.RxCache
import com.zchu.rxcache.data.CacheResult
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class FeedTagVM : BaseVM() {
    private val optimalProduct by lazy {
        RetrofitService.createService(FeedTagService::class.java)
    }

    val shopList by lazy {
        MutableLiveData<LiveResult<OptimalProductResp>>()
    }
    val cacheList by lazy {
        MutableLiveData<List<Blog>>()
    }
    val goodsList by lazy {
        MutableLiveData<LiveResult<GoodsResp>>()
    }

    /**
     *请求商品列表
     *
     * @param tag 列表id 当做key 使用
     * @param prev 偏移量
     * @param isRefresh true：刷新
     */
    fun requestShop(tag: Int, prev: Long?, isRefresh: Boolean) {
        // Drops a call while another request is pending. isLoad is cleared in both onNext and
        // onError, so the next call goes through after either outcome.
        if (isLoad) return
        isLoad = true
        setRefresh(isRefresh)
        val limit = 15
        optimalProduct.requestShop(tag, limit, prev)
            .compose(CommonTransformer<OptimalProductResp>(null))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<OptimalProductResp>(null) {
                override fun onNext(t: OptimalProductResp) {
                    super.onNext(t)
                    isLoad = false
                    shopList.postValue(LiveResult.success(t))
                    // Only refresh requests overwrite the cached first page. For example, tag 7 is
                    // stored under CK_FEED_TAG_FIRST_PAGE:7.
                    if (isRefresh) {
                        saveFirstPageCache(tag, t.blogs)
                    }
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    isLoad = false
                    shopList.postValue(LiveResult.error(t))
                }
            })

    }

    /**
     * Saves in the background, and the Boolean result goes to an observer that does nothing with
     * it.
     */
    private fun saveFirstPageCache(tag: Int, blogs: List<Blog>) {
        RxCache.getDefault().save(
            String.format("CK_FEED_TAG_FIRST_PAGE:%s", tag),
            blogs
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<Boolean>(null) {})
    }

    private fun loadFirstPageCache(tag: Int) {
        val observable: Observable<CacheResult<List<Blog>>> =
            RxCache.getDefault().load(
                String.format("CK_FEED_TAG_FIRST_PAGE:%s", tag),
                object : TypeToken<List<Blog>>() {}.type
            )

        // Unwraps the list from its CacheResult so observers get the plain list.
        observable.map(CacheResult<List<Blog>>::data)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<List<Blog>>(null) {
                override fun onNext(t: List<Blog>) {
                    super.onNext(t)
                    // A cache hit is shown at once, and the network load that follows is marked as
                    // a non-refresh request.
                    cacheList.postValue(t)
                    //自动拉起刷新
                    requestShop(tag, null, false)
                }

                // On a cache failure nothing is posted to cacheList, and the first network load
                // runs as a refresh, so its page gets cached.
                override fun onError(t: Throwable) {
                    super.onError(t)
                    //自动拉起刷新
                    requestShop(tag, null, true)
                }
            })
    }

    /**
     * Busy flag for requestShop. The callbacks reset it on the main thread, where results are
     * observed.
     */
    private var isLoad: Boolean = false

    fun initData(tag: Int) {
        loadFirstPageCache(tag)
    }

}
