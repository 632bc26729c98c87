/*
 * Sends a URL to the share-link service for analysis and publishes the resulting Link, or the
 * error, to analysisUrlResp as a LiveResult. The call is made on the IO scheduler and observed on
 * the main thread.
 */
package com.jalbetra.finechat.find.vm

import androidx.lifecycle.MutableLiveData
import com.dorritra.framework.base.BaseVM
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.find.model.Link
import com.jalbetra.finechat.find.remote.ShareLinkService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ShareLinkVM : BaseVM(){

    private val shareLinkService: ShareLinkService by lazy { RetrofitService.createService(ShareLinkService::class.java) }


    val analysisUrlResp by lazy { MutableLiveData<LiveResult<Link>>() }

    /**
     * Has no in-flight flag, so every call starts its own request and each result is posted to the
     * same LiveData when it arrives.
     */
    fun analysisUrl(url: String) {
        shareLinkService.analysisUrl(url)
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<Link>() {
                override fun onNext(t: Link) {
                    analysisUrlResp.postValue(LiveResult.success(t))
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    analysisUrlResp.postValue(LiveResult.error(e))
                }
            })
    }
}
