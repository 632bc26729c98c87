/*
 * Manages a user's profile data against the server and publishes results to observers through
 * LiveData. setUserProfile may first upload an avatar with uploadFile, then remoteSetUserProfile
 * submits the fields and posts a SetProfileResult or an error to setProfileResult, fires a bus
 * event and reports a log entry. getUserData and putUserData fetch or edit account data, store it
 * locally through saveAccountLocal, and post the user to userDataResult. Network work runs on the
 * io scheduler and results arrive on the main thread, while isLoad keeps profile submissions from
 * overlapping.
 */
package com.jalbetra.finechat.user.vm

import android.net.Uri
import androidx.annotation.Keep
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.utils.ImageUtils
import com.dorritra.framework.utils.LogUtils
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.exception.ErrorResponseException
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.base.upload.AliUploader
import com.jalbetra.finechat.base.util.LogUploadHelper
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.user.entity.ChangeInfo
import com.jalbetra.finechat.user.entity.RefreshUserInfo
import com.jalbetra.finechat.user.remote.UserService
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.Date

class UserProfileVM : ViewModel() {

    val userService: UserService by lazy { RetrofitService.createService(UserService::class.java) }

    /**
     * Both getUserData and putUserData post here, so an observer cannot tell which call produced a
     * value.
     */
    val userDataResult: MutableLiveData<LiveResult<User>> by lazy { MutableLiveData<LiveResult<User>>() }

    /**
     * Receives avatar upload failures as well as the outcome of the setUser request.
     */
    val setProfileResult: MutableLiveData<LiveResult<SetProfileResult>> by lazy { MutableLiveData<LiveResult<SetProfileResult>>() }

    /**
     * True while a setUser request is pending; cleared in both onNext and onError of that request.
     */
    private var isLoad = false

    /**
     * img holds the uploaded image url (ChangeInfo.uri), not the storage key that is sent to the
     * server.
     */
    @Keep data class SetProfileResult(val name: String?, val img: String?,
                                      val birthday: String?, val sex:Int?, val fcid:String?, val citycode: String?)

    /**
     * 设置用户的一系列属性（name,img,birthday,citycode,sex,fcid,intro)
     */
    fun setUserProfile(userInfo: ChangeInfo) {
        /**
         * With a picture, the profile is sent only from the upload's completion callback; if the
         * upload fails, no profile request is made and only the error is posted.
         */
        if (userInfo.picToUpload != null) {
            uploadFile(userInfo.picToUpload!!) { key, url ->
                userInfo.img = key
                userInfo.uri = url
                remoteSetUserProfile(userInfo)
            }
        } else {
            remoteSetUserProfile(userInfo)
        }
    }

    /**
     * 获取信息.
     */
    fun getUserData() {
        userService.getUserData().compose(CommonTransformer()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object : BaseObserver<RefreshUserInfo>() {
            override fun onNext(t: RefreshUserInfo) {
                // Saved locally before the user is posted, so observers reading FCAccount see the
                // fresh values.
                saveAccountLocal(t)
                userDataResult.postValue(LiveResult.success(t.user))
            }

            override fun onError(t: Throwable) {
                super.onError(t)
                userDataResult.postValue(LiveResult.error(t))
                if (t is ErrorResponseException) {
                    LogUtils.i("获取用户数据发生错误,错误信息:msg=${t.msg},code=${t.code}")
                }
            }
        })
    }

    /**
     * 修改信息.
     */
    fun putUserData(loveBellEnable: Boolean? = null) {
        // Only loveBellEnable is passed, and it defaults to null when the caller gives no value.
        userService.editUserData(loveBellEnable = loveBellEnable).compose(CommonTransformer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object : BaseObserver<RefreshUserInfo>() {
                    override fun onNext(t: RefreshUserInfo) {
                        saveAccountLocal(t)
                        userDataResult.postValue(LiveResult.success(t.user))
                    }

                    override fun onError(t: Throwable) {
                        super.onError(t)
                        userDataResult.postValue(LiveResult.error(t))
                    }
                })
    }

    private fun saveAccountLocal(t: RefreshUserInfo) {
        // Copies the moderation flags, user, bell setting and ad apply status into the account
        // store in a single commit.
        FCAccount.Update.create()
                .setNoSpeaking(t.noSpeaking)
                .setForbidPosting(t.forbidPosting)
                .setBanned(t.banned)
                .setUser(t.user)
                .setLoveBellEnable(t.loveBellEnable)
                .setAdApplyStatus(t.adApplyStatus)
                .commit()
    }

    private fun remoteSetUserProfile(userInfo: ChangeInfo) {
        // 上一次提交未结束时不重复提交
        if (isLoad) return

        isLoad = true
        // Throws if the account has no uid.
        userService.setUser(FCAccount.mInstance.uid!!, userInfo.name, userInfo.img,
                userInfo.birthday, userInfo.citycode, userInfo.sex, userInfo.fcid, userInfo.intro)
                .compose(CommonTransformer<Any>(userInfo.context)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object: BaseObserver<Any>(userInfo.context) {
                    override fun onNext(t: Any) {
                        isLoad = false
                        // On success the storage key (img) is reported as the avatar value.
                        reportInfo(userInfo.name, userInfo.birthday, userInfo.citycode, userInfo.img, null)
                        // Tells other listeners on the bus that the user info changed.
                        LiveEventBus.get<String>("EVENT_CHANGE_USER_INFO").post("EVENT_CHANGE_USER_INFO")
                        setProfileResult.postValue(LiveResult.success(SetProfileResult(
                                userInfo.name, userInfo.uri, userInfo.birthday, userInfo.sex, userInfo.fcid,
                                userInfo.citycode)))
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        isLoad = false
                        // Only ErrorResponseException is reported, since reportInfo reads its msg
                        // and code; here the url is passed instead of the key.
                        if (e is ErrorResponseException) reportInfo(userInfo.name, userInfo.birthday, userInfo.citycode, userInfo.uri, e)
                        setProfileResult.postValue(LiveResult.error(e))
                    }
                })
    }

    private fun uploadFile(resultUri: Uri, callback: (key: String, url: String) -> Unit) {
        val path = resultUri.path
        // The emitter never emits, so the onNext handler is empty; an exception thrown inside,
        // such as while reading the bitmap bounds, reaches the error handler and is posted.
        Observable.create<Any> {
            val bounds = ImageUtils.getBitmapBounds(File(path))
            // The first two entries of bounds are passed along with the file.
            AliUploader.uploadAvatar(
                    File(resultUri.path),
                    bounds[0],
                    bounds[1],
                    object : AliUploader.UploadCallback {
                        // Upload failures are posted directly and the callback is not invoked.
                        override fun onError(throwable: Throwable) {
                            setProfileResult.postValue(LiveResult.error(throwable))
                        }

                        override fun onComplete(result: AliUploader.UploadResult) {
                            callback(result.key, result.url)
                        }
                    })
        }.subscribeOn(Schedulers.io()).subscribe({ }, { e -> setProfileResult.postValue(LiveResult.error(e)) })
    }

    /**
     * Only the first non-null field is reported: with name "A" and a birthday both set, only
     * setting_name is logged, and with all four null nothing is sent.
     */
    internal fun reportInfo(name: String?, birthday: String?, citycode: String?, url: String?, error: ErrorResponseException?) {
        if (error == null) {
            when {
                name != null -> reportLog("名字修改成功", 0, "setting_name")
                birthday != null -> reportLog("生日修改成功", 0, "setting_birthday")
                citycode != null -> reportLog("城市修改成功", 0, "setting_city")
                url != null -> reportLog("头像上传成功", 0, "setting_avatar")
            }
        } else {
            when {
                name != null -> reportLog("名字修改失败:" + error.msg, error.code, "setting_name")
                birthday != null -> reportLog("生日修改失败:" + error.msg, error.code, "setting_birthday")
                citycode != null -> reportLog("城市修改失败:" + error.msg, error.code, "setting_city")
                url != null -> reportLog("头像修改失败:" + error.msg, error.code, "setting_avatar")
            }
        }
    }

    private fun reportLog(error: String?, code: Int, busil: String) {
        val time = Date().time
        // The id joins busil, uid and the current millis, for example "setting_name" + uid + time;
        // a null message is sent as an empty string.
        LogUploadHelper.instance.report(busil, busil + FCAccount.mInstance.uid + time, code, error?:"")
    }

}
