/*
 * Loads two paged lists, the shop list and the collection list, through a Retrofit service and
 * publishes each result as a success or error LiveResult in its own LiveData. initData first reads
 * the cached first page of the shop list from RxCache and posts it to cacheList, then requests
 * fresh data. A refresh response from requestShop is written back to that cache under the same
 * key. The single isLoad flag is shared by both request methods, so only one request of either
 * kind can be in flight at a time.
 */
package com.jalbetra.finechat.find.vm

import android.annotation.SuppressLint
import androidx.lifecycle.MutableLiveData
import com.google.gson.reflect.TypeToken
import com.dorritra.framework.base.BaseVM
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.find.remote.OptimalProductService
import com.jalbetra.finechat.find.remote.resp.GoodsResp
import com.jalbetra.finechat.find.remote.resp.OptimalProductResp
import com.zchu.rxcache.RxCache
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Function : 寻优 精品商城
 */

class OptimalProductVM : BaseVM() {
    /**
     * Set when a request starts and cleared in onNext or onError; while it is true, any call to
     * requestShop or requestCollectionList returns without doing anything.
     */
    private var isLoad: Boolean = false
    private val optimalProduct: OptimalProductService by lazy {
        RetrofitService.createService(OptimalProductService::class.java)
    }

    /**
     * 寻优 - 精品商城数据
     */
    val shopList: MutableLiveData<LiveResult<OptimalProductResp>> by lazy {
        MutableLiveData<LiveResult<OptimalProductResp>>()
    }

    /**
     * 寻优 - 精品商城第一页数据缓存
     */
    val cacheList: MutableLiveData<List<Blog>> by lazy {
        MutableLiveData<List<Blog>>()
    }

    fun requestShop(uid: String, prev: Long?, isRefresh: Boolean) {
        if (isLoad) return
        isLoad = true
        setRefresh(isRefresh)
        // Requests pages of 15 items, with prev passed through unchanged; initData passes null for
        // it.
        optimalProduct.requestShop(uid, 15, prev)
            .compose(CommonTransformer(null))
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<OptimalProductResp>(null) {
                override fun onNext(t: OptimalProductResp) {
                    super.onNext(t)
                    // Cleared before posting, so an observer reacting to the result can start the
                    // next page at once.
                    isLoad = false
                    shopList.postValue(LiveResult.success(t))
                    // Only refresh responses are cached, so a later page never replaces the stored
                    // first page.
                    if (isRefresh) saveFirstPageCache(t.blogs)
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    isLoad = false
                    shopList.postValue(LiveResult.error(t))
                }
            })
    }

    @SuppressLint("CheckResult")
    private fun saveFirstPageCache(blogs: List<Blog>) {
        // This key must match the one in loadFirstPageCache; the save result is ignored apart from
        // BaseObserver's default handling.
        RxCache.getDefault().save("CK_SHOP_FIRST_PAGE", blogs)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<Boolean>(null) {})
    }

    @SuppressLint("CheckResult")
    private fun loadFirstPageCache() {
        val cache = RxCache.getDefault()
        // The TypeToken keeps the List<Blog> element type for deserializing the cached data.
        val type = object : TypeToken<List<Blog>>() {}.type
        val observable = cache.load<List<Blog>>("CK_SHOP_FIRST_PAGE", type)
        observable.map({ t -> t.getData() })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<List<Blog>>(null) {
                override fun onNext(t: List<Blog>) {
                    super.onNext(t)
                    cacheList.postValue(t)
                    // Cached data was shown, so the request uses isRefresh false; this response is
                    // therefore not saved to the cache. The uid!! throws if no uid is set.
                    requestShop(FCAccount.mInstance.uid!!, null, false)
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    // If loading the cache fails, the request is made as a refresh, so its result
                    // fills the cache for the next start.
                    requestShop(FCAccount.mInstance.uid!!, null, true)
                }
            })
    }

    /**
     * 初始化：先加载第一页缓存，再请求数据
     */
    fun initData() {
        loadFirstPageCache()
    }

    /**
     * 商品列表
     */
    val goodsList: MutableLiveData<LiveResult<GoodsResp>> by lazy {
        MutableLiveData<LiveResult<GoodsResp>>()
    }

    fun requestCollectionList(uid: String, prev: Long?, isRefresh: Boolean) {
        // This uses the same isLoad flag as requestShop, so it is skipped while a shop request is
        // pending, and the reverse also holds.
        if (isLoad) return
        isLoad = true
        setRefresh(isRefresh)
        optimalProduct.requestCollectionList(uid, prev)
            .compose(CommonTransformer(null))
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<GoodsResp>(null) {
                override fun onNext(t: GoodsResp) {
                    super.onNext(t)
                    isLoad = false
                    goodsList.postValue(LiveResult.success(t))
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    isLoad = false
                    goodsList.postValue(LiveResult.error(t))
                }
            })
    }

}
