package com.jalbetra.finechat.settings.vm

import androidx.lifecycle.ViewModel
import android.arch.lifecycle.m
import android.content.Context
import android.net.Uri
import androidx.annotation.Keep

import b.a.f_2
import b.a.h_2
import b.a.h.a_2

import com.jalbetra.finechat.base.a.AccountStore
import com.jalbetra.finechat.base.f.Resource
import com.jalbetra.finechat.base.model.Account
import com.jalbetra.finechat.base.network.ServiceFactory
import com.jalbetra.finechat.base.network.c.BaseObserver
import com.jalbetra.finechat.base.network.d.ContextSubscriber
import com.jalbetra.finechat.base.upload.AliUploader
import com.jalbetra.finechat.base.util.ImageUtils
import com.jalbetra.finechat.user.remote.UserApi
import com.jalbetra.finechat.user.remote.resp.UserDataResp

import java.io.File

/**
 * Exposes profile-save and account-refresh outcomes as Resource values; results are posted, so
 * they may arrive from background threads.
 */
class UserProfileVM: ViewModel() {

    val profileResult = m<Resource<SetProfileResult>>()
    val accountResult = m<Resource<Account>>()

    private val userApi = ServiceFactory.create(UserApi::class.java)

    fun refreshAccount() {
        userApi.userData.a(ContextSubscriber(null))
                .b(a_2.b())
                .a(b.a.a.b.a_2.a())
                .b(object :BaseObserver<Any>(null) {
                    override fun a_(t: Any) {
                        onUserData(t as UserDataResp)
                    }

                    override fun a(e: Throwable) {
                        super.a(e)
                    }

                    private fun onUserData(t: UserDataResp) {
                        // update account
                        val account = AccountStore.AccountStoreHolder.instance().currentAccount()
                        // With no current account nothing is saved or posted, so accountResult
                        // observers receive nothing.
                        account?.run {
                            // Only sexEditable is copied from the server data, and the account is
                            // saved before observers are told.
                            sexEditable = t.user.sexEditable
                            AccountStore.AccountStoreHolder.instance().saveAccount(this)
                            // Observers get the server's user object, not the stored account.
                            accountResult.postValue(Resource.success(t.user))
                        }
                    }
                })
    }

    fun updateProfile(context: Context, name: String?, uri: Uri?, sex: Int?,
                      birthday: String?, fcid: String?) {
        if (uri != null) {
            // The profile is saved only after the upload succeeds; an upload failure posts an
            // error and skips the save.
            uploadAvatar(uri) { key, url ->
                saveProfile(context.applicationContext, name, birthday, sex, key, url, fcid)
            }
        } else {
            saveProfile(context.applicationContext, name, birthday, sex, null, null, fcid)
        }
    }

    private fun saveProfile(context: Context, name: String?, birthday: String?, sex: Int?, key: String?, url: String?, fcid: String?) {
        // Requires a stored token; if it is null, the non-null assertion throws before any request
        // is made.
        val token = AccountStore.AccountStoreHolder.instance().token()!!
        userApi.updateProfile(token, name, key, birthday, sex, fcid)
                .a(ContextSubscriber(context))
                .b(a_2.b())
                .a(b.a.a.b.a_2.a())
                .b(object : BaseObserver<Any>(context) {
                    override fun a_(t: Any) {
                        // Echoes the sent values, not the response; url is null when no new avatar
                        // was given.
                        profileResult.postValue(Resource.success(SetProfileResult(name, url, birthday, sex, fcid)))
                    }

                    override fun a(e: Throwable) {
                        super.a(e)
                        profileResult.postValue(Resource.error(e))
                    }
                })
    }

    // Uploads the image and hands the stored key and url to the callback
    private fun uploadAvatar(uri: Uri, callback: (key: String, url: String) -> Unit) {
        f_2.a(h_2 {
            val size = ImageUtils.imageSize(File(uri.path))
            AliUploader.upload(File(uri.path), size[0], size[1], object :AliUploader.UploadListener{
                override fun a(throwable: Throwable) {
                    // Upload failures surface through profileResult, so observers see them like
                    // save failures.
                    profileResult.postValue(Resource.error(throwable))
                }

                override fun a(result: AliUploader.UploadResult) {
                    callback(result.key, result.url)
                }
            })
        })
            .b(a_2.b())
            .f()
    }

    /**
     * Kept from code shrinking so its members keep their declared names.
     */
    @Keep
    data class SetProfileResult(val name: String?, val img: String?, val birthday: String?, val sex:Int?, val fcid: String?)
}
