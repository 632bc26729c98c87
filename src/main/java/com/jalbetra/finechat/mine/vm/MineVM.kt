/*
 * Runs the profile screen's network requests. Each public method sends one request through the
 * lazily created MineService, composes CommonTransformer, subscribes on the IO scheduler and
 * delivers on the main thread. It then posts a success or error LiveResult into its own LiveData
 * field, which the UI observes. The paged lists keep state between calls: channelCheck moves the
 * start counter forward after a full page, and whoHaveSeen and whoSawMe share one isLoad flag, so
 * only one of them runs at a time. Phone binding also reports its outcome through reportLog to
 * LogUploadHelper.
 */
package com.jalbetra.finechat.mine.vm

import android.annotation.SuppressLint
import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.dorritra.framework.base.BaseVM
import com.dorritra.framework.utils.AppUtils
import com.dorritra.framework.utils.LogUtils
import com.dorritra.framework.view.CusToast
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.exception.ErrorResponseException
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.base.util.LogUploadHelper
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.mine.model.Mine
import com.jalbetra.finechat.mine.model.VisitorsToday
import com.jalbetra.finechat.mine.remote.MineService
import com.jalbetra.finechat.mine.remote.resp.CustomTagResp
import com.jalbetra.finechat.mine.remote.resp.GoodsResp
import com.jalbetra.finechat.mine.remote.resp.HaveSeenResp
import com.jalbetra.finechat.mine.remote.resp.UpdateResp
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Date

class MineVM : BaseVM() {
    /**
     * Built on first use, so creating the view model creates no Retrofit service until a request
     * method runs.
     */
    private val mineService by lazy {
        RetrofitService.createService(MineService::class.java)
    }

    /*------------更新--------------*/
    val update: MutableLiveData<LiveResult<UpdateResp>> by lazy {
        // Every result holder below is lazy in the same way, and each request method posts to one
        // of them. Observers receive the latest LiveResult, whether it is a success or an error.
        MutableLiveData()
    }

    /*------------验货--------------*/
    val checkGoods: MutableLiveData<LiveResult<GoodsResp>> by lazy {
        MutableLiveData()
    }

    /*------------获取自定义标签--------------*/
    val requestCustomTag: MutableLiveData<LiveResult<CustomTagResp>> by lazy {
        MutableLiveData()
    }

    /*------------修改自定义标签--------------*/
    val setCustomTag: MutableLiveData<LiveResult<CustomTagResp>> by lazy {
        MutableLiveData()
    }

    /**----------------我的页数据获取---------------*/
    val mineData: MutableLiveData<LiveResult<Mine>> by lazy {
        MutableLiveData()
    }
    /**----------------修改绑定手机---------------*/
    val phoneBindingResult: MutableLiveData<LiveResult<Any>> by lazy {
        MutableLiveData()
    }
    /**----------------手机验证码获取---------------*/
    val phoneCodeResult: MutableLiveData<LiveResult<Any>> by lazy {
        MutableLiveData()
    }
    /*---------------------我看过谁--------------------*/
    val whoHaveSeen: MutableLiveData<LiveResult<HaveSeenResp>> by lazy {
        MutableLiveData()
    }

    /*---------------------谁看过我--------------------*/
    val whoSawMe: MutableLiveData<LiveResult<HaveSeenResp>> by lazy {
        MutableLiveData()
    }
    /*---------------------今日来访--------------------*/
    val visitorsToday: MutableLiveData<LiveResult<VisitorsToday>> by lazy {
        MutableLiveData()
    }
    /*---------------------注销登录--------------------*/
    val cancellation: MutableLiveData<LiveResult<Any>> by lazy {
        MutableLiveData()
    }
    /**
     * Sends the installed app's version name with the update request.
     */
    @SuppressLint("CheckResult")
    fun update() {
        val versionName: String = AppUtils.getAppVersionName()
        mineService.update(versionName)
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<Any>(null) {
                override fun onNext(t: Any) {
                    // super.onNext runs first, then the raw body is logged before any cast.
                    super.onNext(t)
                    LogUtils.i("update:~t:$t")
                    try {
                        // The body arrives as Any. The cast sits inside the try, so a body that is
                        // not an UpdateResp becomes an error result instead of throwing out of
                        // onNext.
                        update.postValue(LiveResult.success(t as UpdateResp))
                    } catch (e: Exception) {
                        update.postValue(LiveResult.error(e))
                    }
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    LogUtils.i("update~e:$e")
                    update.postValue(LiveResult.error(e))
                }
            })
    }

    /**
     * Posts the GoodsResp for uid and the optional content. Unlike most observers here, this
     * onNext does not call super.onNext.
     */
    @SuppressLint("CheckResult")
    fun checkGoods(uid: String, content: String?) {
        mineService.checkGoods(uid, content)
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<GoodsResp>(null) {
                override fun onNext(t: GoodsResp) {
                    checkGoods.postValue(LiveResult.success(t))
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    checkGoods.postValue(LiveResult.error(t))
                }
            })
    }

    /**
     * Fetches the custom tag for uid. This observer and the one in setCustomTag use BaseObserver's
     * no-argument constructor, while the others pass a context or null.
     */
    @SuppressLint("CheckResult")
    fun requestCustomTag(uid: String) {
        mineService.requestCustomTag(uid)
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<CustomTagResp>() {
                override fun onNext(t: CustomTagResp) {
                    super.onNext(t)
                    requestCustomTag.postValue(LiveResult.success(t))
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    requestCustomTag.postValue(LiveResult.error(e))
                }
            })
    }

    /**
     * Sends tag and bg for uid and posts the CustomTagResp returned by the server.
     */
    @SuppressLint("CheckResult")
    fun setCustomTag(uid: String, tag: String, bg: String) {
        mineService.setCustomTag(uid, tag, bg)
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<CustomTagResp>() {
                override fun onNext(t: CustomTagResp) {
                    super.onNext(t)
                    setCustomTag.postValue(LiveResult.success(t))
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    setCustomTag.postValue(LiveResult.error(e))
                }
            })
    }

    /**
     * Loads the profile data together with one page of ownTopics, selected by start and size.
     * setRefresh is called before the request reads start, so any change it makes to paging state
     * applies to this request.
     */
    @SuppressLint("CheckResult")
    fun channelCheck(uid: String?, refresh: Boolean) {
        setRefresh(refresh)
        mineService.channelCheck(uid, start, size)
            .compose(CommonTransformer(null))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<Mine>(null) {
                override fun onNext(t: Mine) {
                    super.onNext(t)
                    if (t.ownTopics != null) {
                        // A full page means there may be more to load
                        if (t.ownTopics!!.size >= size) {
                            // With size 20, a reply of 20 topics moves start on by one page. A
                            // reply of 12 topics, or a null ownTopics, leaves start unchanged, so
                            // the next call asks for the same page again.
                            start++
                        }
                    }
                    mineData.postValue(LiveResult.success(t))
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    mineData.postValue(LiveResult.error(e))
                }
            })
    }

    /**
     * Binds phone using code, and passes context to both the transformer and the observer. A
     * success is logged with the fixed message and no error.
     */
    @SuppressLint("CheckResult")
    fun phoneBinding(context: Context?, phone: String, code: String) {
        mineService.phoneBinding(phone, code)
            .compose(CommonTransformer(context))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<Any>(context) {
                override fun onNext(t: Any) {
                    reportLog(null, "setting_phone_bin", "个人页资料修改绑定手机号成功")
                    phoneBindingResult.postValue(LiveResult.success(t))
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    // Only ErrorResponseException is logged. Any other failure still reaches
                    // phoneBindingResult but is not reported.
                    if (t is ErrorResponseException) {
                        reportLog(t, "setting_phone_bin", null)
                    }
                    phoneBindingResult.postValue(LiveResult.error(t))
                }
            })
    }

    /**
     * Asks the server to send a code to phone for the given action, and shows a toast confirming
     * the send on success.
     */
    @SuppressLint("CheckResult")
    fun getPhoneCode(context: Context?, phone: String, action: String) {
        mineService.phoneCode(phone, action)
            .compose(CommonTransformer(context))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<Any>(context) {
                override fun onNext(t: Any) {
                    CusToast.view(
                        context,
                        R.layout.toast_style,
                        R.id.toast_tv,
                        "验证码已发送"
                    )
                    phoneCodeResult.postValue(LiveResult.success(t))
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    // Only an ErrorResponseException shows its msg as a toast. Other errors post
                    // to phoneCodeResult silently.
                    if (t is ErrorResponseException) {
                        CusToast.view(
                            context,
                            R.layout.toast_style,
                            R.id.toast_tv, t.msg
                        )
                    }
                    phoneCodeResult.postValue(LiveResult.error(t))
                }
            })
    }

    /**
     * Shared by whoHaveSeen and whoSawMe. While a request from either one is in flight, a call to
     * either method returns at once and posts nothing. It is set and cleared on the main thread.
     */
    private var isLoad = false

    @SuppressLint("CheckResult")
    fun whoHaveSeen(
        prev: Long,
        isRefresh: Boolean
    ) {
        if (isLoad) {
            return
        }
        isLoad = true
        setRefresh(isRefresh)
        mineService.whoHaveSeen(prev, size)
            .compose(CommonTransformer(null))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<HaveSeenResp>(null) {
                override fun onNext(t: HaveSeenResp) {
                    // Cleared in both callbacks, success and error, so a failed page does not
                    // block later requests from either list.
                    isLoad = false
                    whoHaveSeen.postValue(LiveResult.success(t))
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    isLoad = false
                    whoHaveSeen.postValue(LiveResult.error(e))
                }
            })
    }

    /**
     * Works the same way as whoHaveSeen for the users who viewed me. It posts to whoSawMe and is
     * blocked by the same isLoad flag.
     */
    @SuppressLint("CheckResult")
    fun whoSawMe(
        prev: Long,
        isRefresh: Boolean
    ) {
        if (isLoad) {
            return
        }
        isLoad = true
        setRefresh(isRefresh)
        mineService.whoSawMe(prev, size)
            .compose(CommonTransformer(null))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<HaveSeenResp>(null) {
                override fun onNext(t: HaveSeenResp) {
                    isLoad = false
                    whoSawMe.postValue(LiveResult.success(t))
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    isLoad = false
                    whoSawMe.postValue(LiveResult.error(e))
                }
            })
    }

    /**
     * Fetches today's visitor summary. This method and cancellation have no in-flight flag, so
     * repeated calls each send a request and each post a result.
     */
    fun visitorsToday() {
        mineService.visitorsToday()
            .compose(CommonTransformer(null))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<VisitorsToday>(null) {
                override fun onNext(t: VisitorsToday) {
                    visitorsToday.postValue(LiveResult.success(t))
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    visitorsToday.postValue(LiveResult.error(e))
                }
            })
    }

    /**
     * Sends the cancellation request without arguments and posts the untyped body to cancellation.
     * What happens after a success is left to whoever observes it.
     */
    fun cancellation() {
        mineService.cancellation()
            .compose(CommonTransformer(null))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<Any>(null) {
                override fun onNext(t: Any) {
                    cancellation.postValue(LiveResult.success(t))
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    cancellation.postValue(LiveResult.error(t))
                }
            })
    }


    /**
     * Reports one event to LogUploadHelper. The second argument joins busil, the account uid and
     * the current time in milliseconds: busil setting_phone_bin, uid 42 and time 5000 give
     * setting_phone_bin425000. With no error the code is 0, and the text falls back to message,
     * then to an empty string.
     */
    internal fun reportLog(error: ErrorResponseException?, busil: String, message: String?) {
        val time = Date().time
        LogUploadHelper.instance.report(
            busil,
            busil + FCAccount.mInstance.uid + time,
            error?.code ?: 0,
            error?.message ?: message ?: ""
        )
    }
}
