/*
 * Wraps blacklist network calls in a ViewModel and publishes each outcome to a LiveData as a
 * LiveResult success or error. Every request runs the same chain: service call, CommonTransformer,
 * work on the io scheduler, then delivery to a BaseObserver on the Android main thread. Both
 * removal calls reload the chat blacklist after a success. Paged blog blacklist loads share the
 * isLoad flag, which allows only one such request in flight at a time.
 */
package com.jalbetra.finechat.message.vm

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.message.model.BlackListItem
import com.jalbetra.finechat.message.remote.BlacklistService
import com.jalbetra.finechat.message.remote.resp.BlacklistResp
import com.jalbetra.finechat.message.remote.resp.BlogBlackListResp
import com.jalbetra.finechat.message.remote.resp.PostBlogBlackListResp

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class BlacklistVM : ViewModel() {

    /**
     * Created on first use, so the service is built only when the first request is made.
     */
    private val blacklistService by lazy { RetrofitService.createService(BlacklistService::class.java) }

    val removeBlackResult by lazy { MutableLiveData<LiveResult<Any>>() }
    val blacklistResult by lazy { MutableLiveData<LiveResult<List<BlackListItem>>>() }
    val removeBlogBlackResult by lazy { MutableLiveData<LiveResult<String>>() }
    val blogBlackListResult by lazy { MutableLiveData<LiveResult<BlogBlackListResp>>() }
    /**
     * Set when getBlogBlacklist starts a request and cleared in its onNext or onError; while it is
     * set, further getBlogBlacklist calls return at once.
     */
    private var isLoad: Boolean = false
    /**
     * Holds the isRefresh argument of the latest getBlogBlacklist call that was not skipped, so
     * readers of blogBlackListResult can tell which kind of load produced it.
     */
    var isRefresh: Boolean = false

    fun removeBlack(friendUid: String, permanent: Boolean) {

        // The permanent flag is sent as an int: true sends 1 and false sends 0.
        blacklistService.removeBlack(friendUid, if (permanent) 1 else 0)
                .compose(CommonTransformer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<Any>() {
                    override fun onNext(t: Any) {
                        removeBlackResult.postValue(LiveResult.success(t))
                        // Success is posted before the reload starts, so observers see
                        // removeBlackResult first and the new list later.
                        getBlacklist()
                    }

                    override fun onError(t: Throwable) {
                        super.onError(t)
                        removeBlackResult.postValue(LiveResult.error(t))
                    }
                })
    }

    fun removeBlogBlack(blackUid: String, type: String) {
        // -2 removes a "not see me" entry, -1 a "not see he" entry
        var symbol: Int
        // Any type other than TYPE_NO_SEE_ME yields -1. For example, "notSeeHe" gives -1 and
        // "notSeeMe" gives -2.
        if (type == TYPE_NO_SEE_ME) {
            symbol = -2
        } else {
            symbol = -1
        }

        blacklistService.removeBlogBlack(blackUid, symbol)
                .compose(CommonTransformer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object: BaseObserver<PostBlogBlackListResp>() {
                    override fun onNext(t: PostBlogBlackListResp) {
                        // Posts the removed uid rather than the response body, so observers know
                        // which entry went away.
                        removeBlogBlackResult.postValue(LiveResult.success(blackUid))
                        getBlacklist()
                    }

                    override fun onError(t: Throwable) {
                        super.onError(t)
                        removeBlogBlackResult.postValue(LiveResult.error(t))
                    }
                })
    }

    fun getBlacklist() {
        blacklistService.getBlacklist()
                .compose(CommonTransformer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<BlacklistResp>() {
                    override fun onNext(t: BlacklistResp) {
                        // Only the blacklist field of the response is published.
                        blacklistResult.postValue(LiveResult.success(t.blacklist))
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        blacklistResult.postValue(LiveResult.error(e))
                    }
                })
    }

    fun getBlogBlacklist(prev: Int?, isRefresh: Boolean, type: String) {
        // A call made while a request is pending is dropped, along with its prev and isRefresh,
        // rather than queued.
        if (this.isLoad == true) {
            return
        }
        this.isRefresh = isRefresh
        this.isLoad = true

        blacklistService.getBlogBlacklist(prev, type)
                .compose(CommonTransformer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object: BaseObserver<BlogBlackListResp>() {
                    override fun onNext(t: BlogBlackListResp) {
                        blogBlackListResult.postValue(LiveResult.success(t))
                        // The flag is cleared in both callbacks, so a failed page does not block
                        // later loads.
                        isLoad = false
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        blogBlackListResult.postValue(LiveResult.error(e))
                        isLoad = false
                    }
                })
    }

    companion object {
        /**
         * TYPE_NO_SEE_ME is the value that removeBlogBlack compares its type argument against.
         */
        const val TYPE_NO_SEE_HE = "notSeeHe"
        const val TYPE_NO_SEE_ME = "notSeeMe"
    }

}
