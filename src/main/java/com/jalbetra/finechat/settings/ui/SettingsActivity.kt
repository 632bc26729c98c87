/*
 * Shows the signed-in user's profile, lets the user edit name, sex, account id and avatar, and
 * offers logout behind a confirmation dialog. Every edit calls UserProfileVM.updateProfile with
 * one non-null argument and shows a progress bar. The profileResult observer applies the returned
 * fields to the cached account, updates the matching rows, saves through FCAccount and hides the
 * spinner. Avatar editing runs as a chain: a permission request, the image picker, a square UCrop
 * crop, and then upload of the cropped file. account and profileVM are lateinit and set in
 * onCreate, so no click handler may run before it.
 */
package com.jalbetra.finechat.settings.ui

import android.Manifest
import android.app.Activity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.TextView

import com.imageloader.core.glide.GlideLoader
import com.dorritra.framework.extension.getDimensionPixelSize
import com.dorritra.framework.utils.FileUtils
import com.dorritra.framework.view.DialogView
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.BaseTitleBarActivity
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.base.util.PermissionUtils
import com.jalbetra.finechat.settings.vm.UserProfileVM
import com.jalbetra.finechat.settings.widget.SettingItemTextView
import com.yalantis.ucrop.UCrop

import java.io.File

/**
 * Implements View.OnClickListener itself, so all editable rows and logout share one onClick that
 * picks the action by view identity.
 */
class SettingsActivity : BaseTitleBarActivity(), View.OnClickListener {

    companion object {
        /**
         * Marks the picker result, so onActivityResult starts a crop only for this request code.
         */
        private const val REQUEST_PICK_IMAGE = 1
    }

    /**
     * Labels for showSexDialog; list position 0 is sent as sex value 1 and position 1 as value 2.
     */
    private val sexs: List<String> by lazy { listOf("男", "女") }
    /**
     * Cropped avatar file that uploadAvatar sends; stays null until a crop returns an output.
     */
    private var imageUri: Uri? = null
    private lateinit var profileVM: UserProfileVM
    /**
     * Cached user that updateProfile changes in place before saving; it is replaced after each
     * refreshAccount that returns data.
     */
    private lateinit var account: User

    /**
     * The file name is the current time in milliseconds plus .jpg, placed under the path FileUtils
     * gives for "image".
     */
    private fun createImageUri(): Uri {
        return Uri.fromFile(File(FileUtils.getPath("image") + System.currentTimeMillis() + ".jpg"));
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        initTitleBar().setTitle(R.string.app_settings)
        // Throws if no user is stored, so this screen needs a signed-in account.
        account = FCAccount.mInstance.getUser()!!
        // The avatar URL goes through toHandleHttpUrl together with the avatar height in pixels
        // before Glide loads it.
        GlideLoader.display(GlideLoader.toHandleHttpUrl(account.img, getDimensionPixelSize(
                R.dimen.setting_avatar_height)), findViewById<ImageView>(R.id.user_profile_avatar))

        val vName = findViewById<SettingItemTextView>(R.id.settings_name)
        vName.value = account.name
        val vSex = findViewById<SettingItemTextView>(R.id.settings_sex)
        vSex.value = account.getSexText()
        val vBirthday = findViewById<SettingItemTextView>(R.id.settings_birthday)
        vBirthday.value = account.birthday
        val vPhone = findViewById<SettingItemTextView>(R.id.settings_phone)
        vPhone.value = account.phone
        val vFCID = findViewById<SettingItemTextView>(R.id.settings_id)
        vFCID.value = account.fcid

        bindClickListeners()

        // The view model is scoped to this activity, so it and its LiveData values outlive
        // configuration changes.
        profileVM = ViewModelProviders.of(this).get(UserProfileVM::class.java)
        // hideProgressBar runs on every emission, including ones without data, so the spinner started
        // by any update dialog is always dismissed.
        profileVM.profileResult.observe(this, Observer { resource: LiveResult<UserProfileVM.SetProfileResult>? ->
            resource?.data?.let { updateProfile(it) }
            hideProgressBar()
        })
        profileVM.accountResult.observe(this, Observer { resource: LiveResult<User?>? ->
            if (resource?.data != null) {
                // The account is re-read from FCAccount, not taken from the emitted value, so
                // onClick checks such as sexEditable see the stored copy.
                account = FCAccount.mInstance.getUser()!!
            }
        })
        // Reloads the account when the screen opens; the accountResult observer then swaps in the
        // stored user.
        profileVM.refreshAccount()
    }

    /**
     * Applies only the fields the result carries: null or empty strings and a null sex are
     * skipped, so a result for one edit touches one row. Each applied field is saved at once.
     */
    private fun updateProfile(profileResult: UserProfileVM.SetProfileResult) {
        if (!profileResult.name.isNullOrEmpty()) {
            account.name = profileResult.name!!
            val vName = findViewById<SettingItemTextView>(R.id.settings_name)
            vName.value = profileResult.name
            saveAccount()
        }
        // A sex change also calls refreshAccount, so the accountResult observer re-reads the
        // stored user, and the next tap checks the updated fields such as sexEditable.
        profileResult.sex?.let {
            account.sex = it
            val vSex = findViewById<SettingItemTextView>(R.id.settings_sex)
            vSex.value = account.getSexText()
            saveAccount()
            profileVM.refreshAccount()
        }
        if (!profileResult.fcid.isNullOrEmpty()) {
            account.fcid = profileResult.fcid
            val vFCID = findViewById<SettingItemTextView>(R.id.settings_id)
            vFCID.value = account.fcid
            saveAccount()
        }
        // Stores the new avatar URL; the avatar view already shows the local crop set in
        // onActivityResult.
        if (!profileResult.img.isNullOrEmpty()) {
            account.img = profileResult.img!!
            val vFCID = findViewById<SettingItemTextView>(R.id.settings_id)
            vFCID.value = account.fcid
            saveAccount()
        }
    }

    /** account is the current Account's user, so saving the current Account stores it. */
    private fun saveAccount() {
        // The !! throws when FCAccount has no current account.
        FCAccount.mInstance.saveAccount(FCAccount.mInstance.getCurAccount()!!)
    }

    /**
     * All six views send their clicks to this activity's onClick.
     */
    private fun bindClickListeners() {
        findViewById<SettingItemTextView>(R.id.settings_name).setOnClickListener(this)
        findViewById<SettingItemTextView>(R.id.settings_sex).setOnClickListener(this)
        findViewById<SettingItemTextView>(R.id.settings_birthday).setOnClickListener(this)
        findViewById<SettingItemTextView>(R.id.settings_id).setOnClickListener(this)
        findViewById<ImageView>(R.id.user_profile_avatar).setOnClickListener(this)
        findViewById<TextView>(R.id.settings_logout).setOnClickListener(this)
    }

    /**
     * Compares by reference against findViewById, so a branch matches only the exact view instance
     * bound in bindClickListeners.
     */
    override fun onClick(v: View) {
        if (v === findViewById<View>(R.id.settings_name)) {
            showNameDialog()
        } else if (v === findViewById<View>(R.id.user_profile_avatar)) {
            pickAvatar()
        } else if (v === findViewById<View>(R.id.settings_id)) {
            val fcid: String? = account.fcid
            // the account id can only be set once
            if (fcid.isNullOrEmpty()) {
                showAccountDialog()
            }
        } else if (v === findViewById<View>(R.id.settings_sex)) {
            // Only a sexEditable value of exactly 1 opens the picker; any other value ignores the
            // tap.
            if (account.sexEditable == 1) {
                showSexDialog()
            }
        } else if (v === findViewById<View>(R.id.settings_logout)) {
            // Logout runs only when the dialog is confirmed; cancelling does nothing.
            DialogView.create(this).setContent(R.string.settings_logout_tip)
                    .setListener { isCancel, _ -> if (!isCancel) LogoutClickListener.onClick(v) }.show()
        }
    }

    /**
     * Input is capped at 12 characters; a cancelled or empty entry sends nothing, otherwise the
     * text goes as the fifth updateProfile argument.
     */
    private fun showAccountDialog() {
        DialogView.create(this).setTitles("请输入Finechat账号").setContent("仅支持数字、字母和下划线")
                .setEdit(true).setEditMaxLength(12).setLeftTxt(R.string.app_cancel).setRightTxt(R.string.action_update)
                .setListener { isCancel, text ->
                        if (!isCancel && !TextUtils.isEmpty(text)) {
                            profileVM.updateProfile(this@SettingsActivity, null, null, null, null, text)
                            showProgressBar()
                        }
                }.show()
    }

    /**
     * Same flow as showAccountDialog, but the text goes as the first argument, the name.
     */
    private fun showNameDialog() {
        DialogView.create(this).setTitles("请输入新的用户名")
                .setEdit(true).setEditMaxLength(12).setLeftTxt(R.string.app_cancel).setRightTxt(R.string.action_update)
                .setListener { isCancel, text ->
                        if (!isCancel && !TextUtils.isEmpty(text)) {
                            profileVM.updateProfile(this@SettingsActivity, text, null, null, null, null)
                            showProgressBar()
                        }
                }.show()
    }

    /**
     * Choosing an item sends it at once, with no confirm step; the second label, pos 1, is sent as
     * 2.
     */
    private fun showSexDialog() {
        DialogView.createList(this, sexs).setTitles(R.string.user_select_sex)
                .setOnItemListener(AdapterView.OnItemClickListener { _, _, pos: Int, _ ->
            // sex values start at 1
            profileVM.updateProfile(this, null, null, pos + 1, null, null)
            showProgressBar()
        }).show()
    }

    /**
     * Sends the cropped file's Uri as the second argument; it is called only after
     * onActivityResult sets imageUri.
     */
    private fun uploadAvatar() {
        profileVM.updateProfile(this, null, imageUri, null, null, null)
        showProgressBar()
    }

    /**
     * Handles two stages: the picker result starts UCrop, and the crop result shows and uploads
     * the image. RESULT_ERROR is checked whatever the request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_PICK_IMAGE) {
            val uri: Uri
            // A capture action, or a result with no data Uri, falls back to a newly named file Uri
            // as the crop source; otherwise the picked Uri is cropped.
            if (data != null && data.action != null && data.action == MediaStore.ACTION_IMAGE_CAPTURE) {
                uri = createImageUri()
            } else if (data?.data != null) {
                uri = data.data ?: createImageUri()
            } else {
                uri = createImageUri()
            }
            // Black toolbar and status bar, quality 100 and hidden bottom controls, combined below
            // with a fixed 1:1 ratio capped at 512 by 512 pixels.
            val options: UCrop.Options = UCrop.Options()
            options.setToolbarColor(ContextCompat.getColor(this, R.color.black))
            options.setStatusBarColor(ContextCompat.getColor(this, R.color.black))
            options.setCompressionQuality(100)
            options.setHideBottomControls(true)
            // The crop writes to a second newly named file, apart from the source Uri.
            UCrop.of(uri, createImageUri())
                    .withOptions(options)
                    .withAspectRatio(1f, 1f)
                    .withMaxResultSize(512, 512)
                    .start(this)
        }
        if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            data?.let {
                // A null output leaves imageUri and the avatar unchanged and uploads nothing.
                UCrop.getOutput(it)?.let { croppedUri ->
                    imageUri = croppedUri
                    // Shows the local crop right away, before the upload result arrives.
                    GlideLoader.displayPath(croppedUri.path, findViewById<ImageView>(R.id.user_profile_avatar), 0)
                    uploadAvatar()
                }
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            if (data != null) {
                // Shows the crop error's message as a toast; with no data, a generic error string
                // is shown instead.
                val throwable: Throwable = UCrop.getError(data)!!
                createToast(throwable.message!!)
            } else {
                createToast(getString(R.string.status_error))
            }
        }
    }

    private fun pickAvatar() {
        // Asks for the storage and camera groups; the picker opens only from onGranted, and denial
        // is left to PermissionDeniedDialogCallback.
        PermissionUtils.of(Manifest.permission_group.STORAGE, Manifest.permission_group.CAMERA)
                .setCallback(object : PermissionUtils.PermissionDeniedDialogCallback(this) {
                    override fun onGranted(permissionList: List<String>?) {
                        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK_IMAGE)
                    }
                })
                .request()
    }

}
