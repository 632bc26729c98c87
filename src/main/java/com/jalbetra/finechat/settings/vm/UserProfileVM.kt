/*
 * Loads the signed-in user's data and saves profile edits, reporting the outcomes through two
 * LiveData fields that the UI observes. refreshAccount fetches user data, sets sexEditable on the
 * stored account, saves it and posts the returned user to accountResult. updateProfile either
 * uploads an avatar first and saves once the upload reports its key and url, or saves straight
 * away. Failures from the upload and from the save both go to profileResult, so observers of
 * profileResult see every outcome of updateProfile.
 */
package com.jalbetra.finechat.settings.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import android.content.Context
import android.net.Uri
import androidx.annotation.Keep

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import com.dorritra.framework.utils.ImageUtils
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.base.upload.AliUploader
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.user.entity.RefreshUserInfo
import com.jalbetra.finechat.user.remote.UserService

import java.io.File

class UserProfileVM: ViewModel() {

    /**
     * Filled with postValue, so callbacks on background threads can write it; a success carries
     * the values the caller submitted.
     */
    val profileResult = MutableLiveData<LiveResult<SetProfileResult>>()
    val accountResult = MutableLiveData<LiveResult<User?>>()

    private val userApi = RetrofitService.createService(UserService::class.java)

    fun refreshAccount() {
        userApi.getUserData().compose(CommonTransformer(null))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object :BaseObserver<RefreshUserInfo>(null) {
                    override fun onNext(t: RefreshUserInfo) {
                        onUserData(t)
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                    }

                    private fun onUserData(t: RefreshUserInfo) {
                        // update account
                        val account = FCAccount.mInstance.getUser()
                        // If there is no current user, nothing is saved or posted, and
                        // accountResult observers get no value for this refresh.
                        account?.run {
                            sexEditable = t.sexEditable
                            // The !! throws if there is no current account at this point.
                            FCAccount.mInstance.saveAccount(FCAccount.mInstance.getCurAccount()!!)
                            accountResult.postValue(LiveResult.success(t.user))
                        }
                    }
                })
    }

    fun updateProfile(context: Context, name: String?, uri: Uri?, sex: Int?,
                      birthday: String?, fcid: String?) {
        if (uri != null) {
            // The save runs only inside the upload's completion callback; if the upload fails,
            // saveProfile is never called and only the error is posted.
            uploadAvatar(uri) { key, url ->
                saveProfile(context.applicationContext, name, birthday, sex, key, url, fcid)
            }
        } else {
            // With no new image, key and url are null, so the result's img is null.
            saveProfile(context.applicationContext, name, birthday, sex, null, null, fcid)
        }
    }

    private fun saveProfile(context: Context, name: String?, birthday: String?, sex: Int?, key: String?, url: String?, fcid: String?) {
        // Requires a logged-in uid; if it is null, the non-null assertion throws before any request
        // is made.
        userApi.setUser(FCAccount.mInstance.getUid()!!, name, key, birthday, null, sex, fcid, null)
                .compose(CommonTransformer<Any>(context))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<Any>(context) {
                    override fun onNext(t: Any) {
                        // The server's reply t is ignored; the success echoes the arguments, with
                        // url as the image.
                        profileResult.postValue(LiveResult.success(SetProfileResult(name, url, birthday, sex, fcid)))
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        profileResult.postValue(LiveResult.error(e))
                    }
                })
    }

    // Uploads the image and hands the stored key and url to the callback
    private fun uploadAvatar(uri: Uri, callback: (key: String, url: String) -> Unit) {
        // The block never emits or completes; it only moves the upload onto the io scheduler, and
        // an exception thrown inside it, such as from reading the bitmap bounds, reaches the error
        // consumer below.
        Observable.create<Any> {
            // uri.path is read as a local file path; the first two entries of the returned bounds
            // are passed to the uploader alongside the file.
            val size = ImageUtils.getBitmapBounds(File(uri.path))
            AliUploader.uploadAvatar(File(uri.path), size[0], size[1], object :AliUploader.UploadCallback{
                override fun onError(throwable: Throwable) {
                    profileResult.postValue(LiveResult.error(throwable))
                }

                override fun onComplete(result: AliUploader.UploadResult) {
                    // Runs on whatever thread the uploader calls back on; saveProfile sets its own
                    // schedulers.
                    callback(result.key, result.url)
                }
            })
        }
            .subscribeOn(Schedulers.io())
            .subscribe({ }, { e -> profileResult.postValue(LiveResult.error(e)) })
    }

    /**
     * Keeps the class from being removed or renamed by code shrinking.
     */
    @Keep
    data class SetProfileResult(val name: String?, val img: String?, val birthday: String?, val sex:Int?, val fcid: String?)
}
