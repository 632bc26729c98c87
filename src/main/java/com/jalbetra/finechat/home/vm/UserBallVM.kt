/*
 * Fetches a list of users from the ball service and publishes it to ballData wrapped in
 * LiveResult.success. The request passes through CommonTransformer, runs on the io scheduler and
 * is observed on the main thread, while errors fall to BaseObserver and leave ballData untouched.
 */
package com.jalbetra.finechat.home.vm

import androidx.lifecycle.MutableLiveData
import com.dorritra.framework.base.BaseVM
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.home.remote.BallService
import com.jalbetra.finechat.home.remote.resp.UserBallResp
import com.jalbetra.finechat.mine.model.User
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class UserBallVM : BaseVM() {

    private val ballService: BallService by lazy {
        RetrofitService.createService(BallService::class.java)
    }

    val ballData: MutableLiveData<LiveResult<List<User>>> by lazy {
        MutableLiveData()
    }

    fun getBall() {
        // Asks for 50 users, and every call to getBall() issues a fresh request whose result
        // replaces the last value.
        ballService.getUserBall(50)
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<UserBallResp>() {
                override fun onNext(t: UserBallResp) {
                    // Only the users list is published, and the rest of the response is dropped.
                    ballData.postValue(LiveResult.success(t.users))
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                }
            })
    }

}
