package com.jalbetra.finechat.base.network.transform

import android.content.Context
import com.jalbetra.finechat.base.network.response.BaseResp
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import retrofit2.Response

/** Checks the reply (ErrorCheckerTransformer) and hands on its data. */
class CommonTransformer<T>(context: Context? = null) : ObservableTransformer<Response<BaseResp<T>>, T> {

    @Suppress("UNCHECKED_CAST")
    override fun apply(upstream: Observable<Response<BaseResp<T>>>): ObservableSource<T> =
        upstream.compose(ErrorCheckerTransformer<Response<BaseResp<T>>, BaseResp<T>>())
            // RxJava 2 refuses null: a reply without data (the action calls) emits a bare object
            .map { it.data ?: Any() as T }
}
