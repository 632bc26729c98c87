/*
 * Maps each Retrofit Response to its BaseResp body, and turns transport failures and non-zero body
 * codes into ErrorResponseException. Before the body is passed on or an error is thrown, the
 * chosen code goes to logout, so the listed token codes end the session even though the stream
 * then errors.
 */
package com.jalbetra.finechat.base.network.transform

import com.dorritra.framework.BaseApplication
import com.jalbetra.finechat.App
import com.jalbetra.finechat.base.network.exception.ErrorResponseException
import com.jalbetra.finechat.base.network.response.BaseResp

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer

import retrofit2.Response

class ErrorCheckerTransformer<T : Response<R>, R : BaseResp<*>> : ObservableTransformer<T, R> {

    private var errorMessage = BaseApplication.mApplication.getString(com.jalbetra.finechat.R.string.service_resp_error)

    override fun apply(upstream: Observable<T>): ObservableSource<R> {
        return upstream.map { t ->
            val bodyResp = t.body()
            var responseCode: Int
            var message: String? = null
            // An HTTP failure or a missing body takes the generic string resource and the HTTP
            // status; for example, a 500 reply throws with code 500.
            if (!t.isSuccessful || bodyResp == null) {
                message = errorMessage
                responseCode = t.code()
            } else {
                // Because of short-circuiting, success is read only when code is 0, and a body
                // passes only with code 0 and success true.
                if (bodyResp.code != 0 || !bodyResp.success!!) {
                    message = bodyResp.msg
                    responseCode = bodyResp.code!!
                    if (message == null) {
                        message = errorMessage
                    }
                } else {
                    // success
                    responseCode = 0
                }
            }
            logout(responseCode)
            // A non-null message marks an error, so the cast below is reached only on success.
            message?.let {
                throw ErrorResponseException(it, responseCode)
            }
            bodyResp as R
        }
    }


    fun logout(responseCode: Int) {
        if (responseCode == LACK_TOKEN
                || responseCode == BLACK_LIST
                || responseCode == TOKEN_LAPSE) {
            App.instance()?.logout()
        }
    }

    companion object {
        const val AUTH_ERROR = 401
        const val LACK_TOKEN = 2100
        const val BLACK_LIST = 21002
        const val TOKEN_LAPSE = 21003
    }
}
