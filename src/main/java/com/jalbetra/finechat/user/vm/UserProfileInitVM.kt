/*
 * Saves a new user's first profile (name, birthday, city, sex and an optional avatar) and reports
 * the outcome on setProfileResult. If an image Uri is given, it is uploaded first through
 * AliUploader, and the returned key and url are passed on to the profile request. After the server
 * call finishes, the outcome is both posted as a LiveResult and sent as a log through
 * LogUploadHelper. Upload failures are posted straight to setProfileResult, and the profile
 * request is then never made.
 */
package com.jalbetra.finechat.user.vm

import android.content.Context
import android.net.Uri

import androidx.annotation.Keep
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.exception.ErrorResponseException
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.base.upload.AliUploader
import com.jalbetra.finechat.base.util.LogUploadHelper
import com.jalbetra.finechat.base.vm.LiveResult
import com.dorritra.framework.utils.ImageUtils
import com.jalbetra.finechat.user.remote.UserService

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.Date

class UserProfileInitVM : ViewModel() {

    val setProfileResult: MutableLiveData<LiveResult<SetProfileResult>> by lazy { MutableLiveData<LiveResult<SetProfileResult>>() }


    val userService: UserService by lazy {
        RetrofitService.createService(UserService::class.java)
    }

    /**
     * Only the application context is passed down, so the request and its observer do not hold on
     * to a caller's Activity.
     */
    fun setUserProfile(context: Context,
                       name: String,
                       picToUpload: Uri?,
                       cityCode: String?,
                       sex: Int,
                       birthday: String
    ) {

        if (picToUpload != null) {
            uploadFile(picToUpload) { key, url ->
                remoteSetUserProfile(context.applicationContext, name, birthday, cityCode, sex, key, url)
            }
        } else {
            remoteSetUserProfile(context.applicationContext, name, birthday, cityCode, sex, null, null)
        }

    }


    private fun remoteSetUserProfile(
            context: Context,
            name: String,
            birthday: String,
            cityCode: String?,
            sex: Int,
            img: String?,
            url: String?
    ) {
        // FCAccount.mInstance.uid must be set, because !! throws a NullPointerException before any
        // request is built. The upload key, not the url, is sent as img.
        userService.setUserProfile(FCAccount.mInstance.uid!!, name, img, birthday, cityCode, sex)
                .compose(CommonTransformer(context))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<Any>(context) {

                    // The name passed here is a non-null String, so reportInfo always takes its
                    // name branch from this call.
                    override fun onNext(t: Any) {
                        reportInfo(name, birthday, cityCode, url, true, null)
                        setProfileResult.postValue(LiveResult.success(SetProfileResult(name, url, birthday, cityCode, sex)))
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        // Only ErrorResponseException failures are logged, since reportInfo reads
                        // the error's code through !! in its failure branch.
                        if (e is ErrorResponseException) {
                            reportInfo(name, birthday, cityCode, url, false, e)
                        }
                        setProfileResult.postValue(LiveResult.error(e))
                    }

                })
    }

    /**
     * The Observable never emits or completes. Its subscribe success handler does nothing, and
     * callback runs only from the uploader's onComplete.
     */
    private fun uploadFile(resultUri: Uri, callback: (String, String) -> Unit) {
        val path = resultUri.path
        Observable.create<Any> { emitter ->
            val bitmapBounds = ImageUtils.getBitmapBounds(File(path));
            AliUploader.uploadAvatar(
                    File(resultUri.path),
                    bitmapBounds[0],
                    bitmapBounds[1],
                    object : AliUploader.UploadCallback {
                        override fun onComplete(result: AliUploader.UploadResult) {
                            callback.invoke(result.key, result.url)
                        }

                        override fun onError(throwable: Throwable) {
                            setProfileResult.postValue(LiveResult.error(throwable))
                        }
                    })
        }
                .subscribeOn(Schedulers.io())
                .subscribe({ }, { e -> setProfileResult.postValue(LiveResult.error(e)) })
    }

    /**
     * Checks name, then birthday, then citycode, then url, and logs just the first one that is
     * non-null. For example, name null and birthday "2000-01-01" logs only setting_birthday. On
     * failure, the server message is appended to the text after the colon.
     */
    private fun reportInfo(
            name: String?,
            birthday: String?,
            citycode: String?,
            url: String?,
            status: Boolean,
            error: ErrorResponseException?
    ) {
        if (status) {
            if (name != null) {
                reportLog("新用户首次名字修改成功", 0, "setting_name")
            } else if (birthday != null) {
                reportLog("新用户首次生日修改成功", 0, "setting_birthday")
            } else if (citycode != null) {
                reportLog("新用户首次城市修改成功", 0, "setting_city")
            } else if (url != null) {
                reportLog("新用户首次头像上传成功", 0, "setting_avatar")
            }
        } else {
            if (name != null) {
                reportLog("新用户首次名字修改失败:${error?.msg}", error?.code!!, "setting_name")
            } else if (birthday != null) {
                reportLog("新用户首次生日修改失败:${error?.msg}", error?.code!!, "setting_birthday")
            } else if (citycode != null) {
                reportLog("新用户首次城市修改失败:${error?.msg}", error?.code!!, "setting_city")
            } else if (url != null) {
                reportLog("新用户首次头像修改失败:${error?.msg}", error?.code!!, "setting_avatar")
            }
        }
    }

    /**
     * The log id joins busil, the uid and the current time in milliseconds, for example
     * "setting_name" + uid + 1700000000000. A null error is sent as an empty string.
     */
    private fun reportLog(error: String?, code: Int, busil: String) {
        val time = Date().time
        LogUploadHelper.instance.report(busil, "${busil}${FCAccount.mInstance.uid}${time}", code,
                error ?: "")
    }


    @Keep
    data class SetProfileResult(
            val name: String?,
            val img: String?,
            val birthday: String,
            val cityCode: String?,
            val sex: Int
    )
}
