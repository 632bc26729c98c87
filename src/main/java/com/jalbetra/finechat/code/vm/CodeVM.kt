/*
 * Sends text shaped like a ¥-wrapped code to the decode endpoint and publishes the outcome through
 * decodeResp. Requests run on the IO scheduler and results arrive on the main thread, where either
 * a success or an error LiveResult is posted.
 */
package com.jalbetra.finechat.code.vm

import androidx.lifecycle.MutableLiveData

import com.dorritra.framework.base.BaseVM
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.code.remote.CodeService
import com.jalbetra.finechat.code.remote.resp.DecodeResp

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class CodeVM : BaseVM() {

    private val codeService: CodeService =
        RetrofitService.createService(CodeService::class.java)

    val decodeResp: MutableLiveData<LiveResult<DecodeResp>> = MutableLiveData<LiveResult<DecodeResp>>()

    fun decode(code: String) {
        // Only codes wrapped in "¥" are sent for decoding
        if (!code.startsWith("¥"))
            return
        // Both checks must pass, so "¥ab¥" is sent while "ab¥" or an empty string returns with
        // nothing posted. A lone "¥" passes too, since one character both starts and ends it.
        if (!code.endsWith("¥"))
            return

        // The transformer turns the service's wrapped response stream into the bare DecodeResp
        // values that the observer takes.
        codeService.decode(code)
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<DecodeResp>() {
                override fun onNext(t: DecodeResp) {
                    super.onNext(t)
                    decodeResp.postValue(LiveResult.success(t))
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    decodeResp.postValue(LiveResult.error(e))
                }
            })
    }
}
