/*
 * Estimates the offset between the device clock and the server clock, and getCurTime applies it.
 * init sends a timestamp sync request three times on the IO scheduler. Each result, or 0 on error,
 * is appended to a shared list. Once that list holds three samples, calcTimeDelta stores the
 * combined offset in timeDelta.
 */
package com.jalbetra.finechat.base.time

import androidx.annotation.Keep

import com.dorritra.framework.utils.LogUtils
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.response.BaseResp
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import com.jalbetra.finechat.base.network.transform.CommonTransformer

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

import kotlin.math.abs

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

object DateDiffer {

    /**
     * Milliseconds added to the device clock; it stays 0 until three samples have arrived.
     */
    private var timeDelta = 0
    private var timeDeltas = ArrayList<Int>()

    fun getCurTime(): Long {
        return System.currentTimeMillis() + timeDelta
    }

    fun init() {
        // The timestamp argument is read on each subscription, so every repeated
        // request sends the current value.
        Observable.defer {
            RetrofitService
                    .createService(TimestampSyncService::class.java)
                    .timestampSync(System.currentTimeMillis())
        }
                .subscribeOn(Schedulers.io())
                .compose(CommonTransformer())
                .repeat(3)
                .subscribe(object : BaseObserver<TimestampSyncResp>() {

                    override fun onNext(t: TimestampSyncResp) {
                        super.onNext(t)
                        timeDeltas.add(t.timeDelta)
                        calcTimeDelta()
                    }

                    override fun onError(t: Throwable) {
                        super.onError(t)
                        LogUtils.e(t)
                        timeDeltas.add(0)
                        calcTimeDelta()
                    }

                })
    }

    // Drops the sample furthest from the average and averages the remaining two
    internal fun calcTimeDelta() {
        // Example: for samples [10, 12, 40] the average is about 20.7, and 40 lies furthest from
        // it, so (62 - 40) / 2 gives 11, with integer division truncating.
        LogUtils.i("calcTimeDelta: $timeDeltas")
        // Any sample count other than exactly three leaves timeDelta unchanged.
        if (timeDeltas.size == 3) {
            val average = timeDeltas.average()
            val result = timeDeltas.sumBy { it } - timeDeltas.maxBy { abs(it - average) }!!
            timeDelta = result / 2
            LogUtils.i("calcTimeDelta: $timeDeltas, result:$timeDelta")
        }
    }

    interface TimestampSyncService {
        @GET("/v1/timestamp/sync")
        fun timestampSync(@Query("timestamp") timestamp: Long): Observable<Response<BaseResp<TimestampSyncResp>>>
    }

    @Keep
    data class TimestampSyncResp(
        val clientTimestamp: Long,
        val serverTimestamp: Long,
        val timeDelta: Int,
    )
}
