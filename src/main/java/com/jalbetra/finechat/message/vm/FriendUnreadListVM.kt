/*
 * Fetches the friends with new activity and posts each reply or error into notify as a LiveResult.
 * getNotify sets friendsNotifyIsRefresh before the request starts, so observers can read it next
 * to the posted result. The request runs on an IO thread and the observer callbacks run on the
 * main thread.
 */
package com.jalbetra.finechat.message.vm

import androidx.lifecycle.MutableLiveData
import com.dorritra.framework.base.BaseVM
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.message.remote.FriendListService
import com.jalbetra.finechat.message.remote.resp.NotifyResp
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * 消息页顶部有新动态的好友
 */
class FriendUnreadListVM : BaseVM() {

    /**
     * Built on first use and reused by every later request.
     */
    private val listService by lazy { RetrofitService.createService(FriendListService::class.java) }

    val notify: MutableLiveData<LiveResult<NotifyResp>> by lazy { MutableLiveData<LiveResult<NotifyResp>>() }

    // 没有 prev 的请求是刷新
    var friendsNotifyIsRefresh = false

    fun getNotify(uid: String, prev: String? = null) {
        // This flag is shared by all calls and set when a call starts, not when its reply arrives.
        // A null prev marks a first page and any prev a following page. If two requests overlap, a
        // reply is read against the flag of the latest call.
        friendsNotifyIsRefresh = prev == null
        listService.getNotify(uid, prev)
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<NotifyResp>() {
                override fun onNext(t: NotifyResp) {
                    notify.postValue(LiveResult.success(t))
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    notify.postValue(LiveResult.error(t))
                }
            })
    }
}
