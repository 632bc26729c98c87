/*
 * Shows the signed-in user's profile as a list of labelled rows and edits the name, birthday,
 * city, phone and avatar through dialogs, child screens and an image picker. The rows are built
 * once in onCreate from string resources, and bindData fills in their values each time
 * UserProfileVM.userDataResult delivers a user. Each edit builds a ChangeInfo and passes it to
 * profileVM.setUserProfile. The setProfileResult observer then hides the progress bar and, on
 * success, reloads the user, which rebinds the rows and posts a profile-change event. Avatar
 * changes go from a camera permission request to the Matisse picker with a circular crop, then to
 * onActivityResult and upload().
 */
package com.jalbetra.finechat.user.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.jeremyliao.liveeventbus.LiveEventBus
import com.ralrafen.Matisse
import com.ralrafen.MimeTypeManager
import com.ralrafen.entity.CaptureStrategy
import com.ralrafen.listener.OnCheckedListener
import com.ralrafen.listener.OnSelectedListener
import com.ralrafen.utils.Platform
import com.ralrafen.widget.CropImageView
import com.dorritra.framework.data.CityData
import com.dorritra.framework.extension.TAG
import com.dorritra.framework.image.ImageLoadUtil
import com.dorritra.framework.utils.DateUtils
import com.dorritra.framework.utils.Utils
import com.dorritra.framework.view.CusToast
import com.dorritra.framework.view.DialogView
import com.jalbetra.finechat.App
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.BaseTitleBarActivity
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.image.Glide4Engine
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.base.ui.StartFragmentActivity
import com.jalbetra.finechat.base.util.CollectionUtils
import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.mine.ui.PhoneChangeFragment
import com.jalbetra.finechat.user.entity.ChangeInfo
import com.jalbetra.finechat.user.remote.resp.CommListData
import com.jalbetra.finechat.user.util.UserUtils
import com.jalbetra.finechat.user.vm.UserProfileVM
import com.youzan.titan.QuickAdapter
import com.youzan.titan.TitanRecyclerView
import com.youzan.titan.holder.AutoViewHolder

import kotlinx.android.synthetic.main.activity_user_edit_profile.*

import pub.devrel.easypermissions.EasyPermissions

class UserProfileEditActivity : BaseTitleBarActivity(), EasyPermissions.PermissionCallbacks {

    /**
     * Labels whose edits must pass FCAccount.checkBanned in onClick. They are matched by localized
     * label text, so they must use the same string resources as the rows built in onCreate. Sex
     * and ID are not in the set, so they skip the ban check.
     */
    private val bannedLimitActions: Set<String> by lazy {
        mutableSetOf(
            getString(R.string.modify_user_name),
            getString(R.string.settings_update_birthday),
            getString(R.string.curr_city),
            getString(R.string.settings_update_phone)
        )
    }

    /**
     * Latest user from userDataResult. It stays null until the first load arrives, and onClick
     * does nothing while it is null.
     */
    private var user: User? = null
    /**
     * Set from the picker result in onActivityResult and read by upload().
     */
    private var picUriToUpload: Uri? = null
    private var adapter: QuickAdapter<CommListData>? = null
    private var usetProfileListView: TitanRecyclerView? = null

    private val profileVM: UserProfileVM by lazy {
        ViewModelProviders.of(this).get(UserProfileVM::class.java)
    }

    /**
     * RC_CAMERA is passed only to the permission request. The other three codes are matched in
     * onActivityResult, so they must stay distinct.
     */
    companion object {
        const val RC_CAMERA = 0
        const val REQUEST_CODE_CHOOSE_PIC = 1
        const val RC_CITY = 2
        const val RC_INTRO = 3
    }

    /**
     * Holds one CommListData per row, in the order of the datas array. bindData changes des in
     * place, so each row position keeps matching its index in datas.
     */
    private val dataList: ArrayList<CommListData> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_edit_profile)
        // Starts the first load. The userDataResult observer registered later in this method
        // receives the result and fills the rows.
        profileVM.getUserData()
        usetProfileListView = findViewById(R.id.usetProfileListView)
        initTitleBar().setTitle(getString(R.string.modify_edit_persion_info))
        // Row labels in display order. The click listener maps a position back to a label through
        // this array, and onClick dispatches on that label text.
        val datas = arrayOf(
            getString(R.string.modify_user_name),
            getString(R.string.settings_update_birthday),
            getString(R.string.curr_city),
            getString(R.string.settings_update_sex),
            getString(R.string.settings_update_phone),
            getString(R.string.settings_come_id)
        )
        for (s in datas) {
            val data = CommListData()
            data.name = s

            dataList.add(data)
        }

        // Binds name to the left text and des to the value text. des is null until bindData runs,
        // so the value column starts empty.
        adapter = object : QuickAdapter<CommListData>(R.layout.user_profile_edit) {
            override fun bindView(holder: AutoViewHolder?, position: Int, model: CommListData?) {
                super.bindView(holder, position, model)
                holder?.get<TextView>(R.id.item_profile_name)?.text = model?.name
                holder?.get<TextView>(R.id.user_value)?.text = model?.des
            }
        }
        adapter?.setData(dataList)
        usetProfileListView!!.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        usetProfileListView!!.adapter = adapter

        // The position indexes datas directly, so the list contents must stay in the same order as
        // datas.
        usetProfileListView!!.setOnItemClickListener { _, _, position, _ ->
            onClick(datas[position])
        }

        findViewById<ImageView>(R.id.user_profile_avatar)
                .setOnClickListener {
                    // A banned account gets a tip and no permission request.
                    if (FCAccount.instance.checkBanned(this@UserProfileEditActivity, R.string.banned_tip_title_blog)) {
                        return@setOnClickListener
                    }
                    val perms = Manifest.permission.CAMERA
                    // Only CAMERA is requested. EasyPermissions reports the outcome through
                    // onPermissionsGranted, which opens the picker, or onPermissionsDenied. If the
                    // permission is already held, it goes straight to onPermissionsGranted.
                    EasyPermissions.requestPermissions(this@UserProfileEditActivity, "需要获取相机与文件读取权限", RC_CAMERA, perms)
                }

        // Hides the progress bar shown with every setUserProfile call, on success or error.
        // Success reloads the user instead of patching the local copy, so the screen shows what
        // the server returns.
        profileVM.setProfileResult.observe(this, Observer { result ->
            hideProgressBar()
            if (result != null) {
                when {
                    result.data != null -> profileVM.getUserData()
                    result.error != null -> CusToast.view(
                        this@UserProfileEditActivity,
                        R.layout.toast_style,
                        R.id.toast_tv,
                        result.error.message
                    )
                }
            }
        })

        // Only results with data and no error update the screen, and failed loads are dropped
        // silently. The change event is posted on every successful load, including the first one
        // from onCreate.
        profileVM.userDataResult.observe(this, Observer { result ->
            if (result != null && result.error == null && result.data != null) {
                user = result.data
                bindData(result.data)
                LiveEventBus.get<Any>("EVENT_USER_PROFILE_CHANGE").post(this.TAG())
            }
        })
        // The phone change runs in another activity, so its completion arrives as this event
        // rather than an activity result, and triggers a reload.
        LiveEventBus.get<Any>("EVENT_CHANGE_PERSONAL_PHONE")
                .observe(this, Observer {
                        profileVM.getUserData()
                    }
                )
    }

    /**
     * Matches each row by its label and writes the display text into des. Rows with no matching
     * branch keep their old value. The adapter is refreshed once after the loop.
     */
    private fun bindData(user: User) {
        for (usertime in dataList) {
            if (usertime.name == getString(R.string.modify_user_name)) {
                usertime.des = user.name
            } else if (usertime.name == getString(R.string.personal_Introduction)) {
                usertime.des = if (user.intro.length == 0) "未设置" else user.intro
            } else if (usertime.name == getString(R.string.settings_update_birthday)) {
                val text = if (user.birthday == null) "未设置" else UserUtils.birthdayShort2Long(user.birthday!!)
                usertime.des = text
            } else if (usertime.name == getString(R.string.curr_city)) {
                if (user.city == null) {
                    usertime.des = ""
                } else {
                    user.city!!.let {
                        // For example, pname "A" with cityname "A" shows "A", while pname "A" with
                        // cityname "B" shows "A B".
                        val text = if (it.pname == it.cityname) it.cityname else "${it.pname} ${it.cityname}"
                        usertime.des = text
                    }
                }
            } else if (usertime.name == getString(R.string.settings_update_sex)) {
                // sex 1 and 2 map to the two labels, and any other value, including 0, shows the
                // prompt text.
                val name = when {
                    user.sex == 1 -> "男"
                    user.sex == 2 -> "女"
                    else -> "选择性别"
                }
                usertime.des = name
            } else if (usertime.name == getString(R.string.settings_update_phone)) {
                usertime.des = if (TextUtils.isEmpty(user.phone)) "未知" else user.phone
            } else if (usertime.name == getString(R.string.settings_come_id)) {
                usertime.des = user.fcid.toString()
            }
        }
        adapter?.notifyDataSetChanged()
        ImageLoadUtil.loadImageCircle(user.bigAvatar, user_profile_avatar)
        // createTime is formatted as yyyy-MM-dd, followed by the joined suffix.
        user_profile_join.text = "${DateUtils.long2String(user.createTime, "yyyy-MM-dd")} 加入"
    }

    /**
     * Utils.isFastClick returning false stops the click, which debounces repeated taps. A click is
     * also ignored until a user has loaded. For labels in bannedLimitActions, a true result from
     * checkBanned means a tip was shown and the edit stops.
     */
    fun onClick(name: String) {
        if (!Utils.isFastClick()) {
            return
        }
        val user = user ?: return
        val isBandLimitAction = bannedLimitActions.contains(name)
        val isChecked = if (isBandLimitAction) FCAccount.instance.checkBanned(this, R.string.banned_tip_title_profile) else false
        if (isChecked) {
            return
        }
        when (name) {
            getString(R.string.modify_user_name) -> {
                // Opens a dialog prefilled with the current name, limited to 10 characters and
                // refusing empty input. Confirming sends a ChangeInfo that carries only the name.
                DialogView.create(this)
                    .setTitles(R.string.input_new_name)
                    .setEditMaxLength(10)
                    .setEdit(true)
                    .setContentCanBeEmpty(false)
                    .setRightTxt(R.string.action_update)

                    .setEditContent(user.name)
                    .setListener { isCancel, value ->
                        if (isCancel) {
                            return@setListener
                        }
                        val changeInfo = ChangeInfo(
                            context = this,
                            name = value
                        )
                        profileVM.setUserProfile(changeInfo)
                        showProgressBar()
                    }.show()
            }
            getString(R.string.personal_Introduction) -> {
                 CommonFragmentActivity.Launcher(this)
                    .setFragmentCls(PersonalIntroductionFragment::class.java)
                     .setString("EXTRA_CONTENT", user.intro)
                  .launchForResultFromActivity(this, RC_INTRO)
            }
            getString(R.string.settings_update_birthday) -> {
                val birthday = user.birthday
                // The wheel opens on the user's stored birthday, which may be null.
                DialogView.createWheelBirthday(this)
                    .setBirthday(birthday)
                    .setOnWheelBirthdayListener(object : DialogView.DialogViewWheelBirthdayListener {
                         override fun OnDialogWheelBirthday(isCancel: Boolean, year: String, month: String, day: String) {
                             val value: String
                            val changeInfo = ChangeInfo(context = this@UserProfileEditActivity)
                            // Cancelling sends nothing.
                            if (isCancel) {
                                return
                            } else {
                                // Zero-pads the wheel values. For example, "1990", "3", "7"
                                // becomes "1990-03-07", which birthdayLong2Short then converts to
                                // the stored form. Non-numeric strings would make toInt throw.
                                value = String.format("%04d-%02d-%02d", year.toInt(), month.toInt(), day.toInt())
                                changeInfo.birthday = UserUtils.birthdayLong2Short(value)
                            }
                            profileVM.setUserProfile(changeInfo)
                            showProgressBar()
                        }
                    })
                    .show()
            }
             // The chosen city comes back in onActivityResult under RC_CITY.
             getString(R.string.curr_city) -> {
                 CommonFragmentActivity.Launcher(this)
                    .setFragmentCls(SelectRegionFragment::class.java)
                     .launchForResultFromActivity(this, RC_CITY)
            }
            getString(R.string.settings_update_sex) -> {
                // Sex cannot be edited on this screen, so this only shows a toast.
                CusToast.view(this, R.layout.toast_style, R.id.toast_tv, "修改性别请联系小秘书")
            }
            // The phone screen is hosted by StartFragmentActivity through bundle extras, and its
            // completion returns through EVENT_CHANGE_PERSONAL_PHONE.
            getString(R.string.settings_update_phone) -> {
                val bundle = Bundle()
                bundle.putString("EXTRA_TITLE", "绑定手机号")
                bundle.putSerializable("EXTRA_FRAGMENT_CLS", PhoneChangeFragment::class.java)

                StartFragmentActivity.startActivity(this, bundle)
            }
            getString(R.string.action_logout) -> {
                DialogView.create(this).setContent(R.string.settings_logout_tip).setListener { isCancel, _ ->
                    if (isCancel) {
                        return@setListener
                    }
                    App.instance()?.logout()
                }.show()
            }
            getString(R.string.settings_come_id) -> {
                user?.let {
                    // Copies the ID as text to the clipboard, then confirms with a toast.
                    Utils.copy2Clipboard(it.fcid.toString())
                    CusToast.view(mContext, R.layout.toast_style, R.id.toast_tv, getString(R.string.settings_come_id_copy_succ))
                }
            }
        }
    }

    /**
     * Sends only the picked picture. The setProfileResult observer hides the progress bar and
     * reloads the new avatar.
     */
    private fun upload() {
        showProgressBar()
        val changeInfo = ChangeInfo(context = this, picToUpload = picUriToUpload)
        profileVM.setUserProfile(changeInfo)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results are handled only with RESULT_OK, so a cancelled picker, region screen or intro
        // screen sends nothing.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == REQUEST_CODE_CHOOSE_PIC)) {
            if (data != null) {
                val selectedPhotoPathList = Matisse.obtainPathResult(data)
                if (CollectionUtils.isEmpty(selectedPhotoPathList)) {
                    return
                }
                // Each returned path is previewed and uploaded, and the picker is limited to one
                // image.
                for (it in selectedPhotoPathList) {
                    picUriToUpload = Uri.parse(it)
                    // Shows the local crop at once with a placeholder resource. The reload after a
                    // successful save replaces it with bigAvatar.
                    ImageLoadUtil.loadImageCircle(it, user_profile_avatar, R.mipmap.ic_user_profile_camera)
                    upload()
                }
            }
        } else if ((resultCode == Activity.RESULT_OK) && (requestCode == RC_CITY)) {
            // If the EXTRA_CITY extra is missing, nothing is sent and no progress bar is shown.
            data?.getParcelableExtra<CityData.CityChildData>(SelectRegionFragment.EXTRA_CITY)?.let {
                val changeInfo = ChangeInfo(context = this, citycode = it.citycode)
                profileVM.setUserProfile(changeInfo)
                showProgressBar()
            }
        } else if ((resultCode == Activity.RESULT_OK) && (requestCode == RC_INTRO)){
            // intro is null when the result has no EXTRA_CONTENT extra, and it is passed on as is.
            val changeInfo = ChangeInfo(context = this, intro = data?.getStringExtra("EXTRA_CONTENT"))
            profileVM.setUserProfile(changeInfo)
            showProgressBar()
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        CusToast.view(this, R.layout.toast_style, R.id.toast_tv, "没有访问权限无法获取图片")
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        choosePic()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the grant results to EasyPermissions so it can call onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * Opens the picker for one image with camera capture and a circular crop. The crop outputs
     * 400x400 and is saved as a rectangle. Captured photos go through the FileProvider authority
     * packageName + ".fileprovider", which must match the provider declared for this app. The
     * result returns under REQUEST_CODE_CHOOSE_PIC.
     */
    private fun choosePic() {
        Matisse.from(this)
            .choose(MimeTypeManager.ofImage(), true)
            .countable(true)
            .capture(true)
            .maxSelectableImage(1)

            // 图片裁剪选项
            .isCrop(true)// 是否开启剪裁功能
            .cropOutPutX(400)// 输出图片的宽度
            .cropOutPutY(400)// 输出图片的高度
            .cropStyle(CropImageView.Style.CIRCLE)// 裁剪风格  CIRCLE 圆
            .isCropSaveRectangle(true)//是否裁剪保存为矩形

            .showSingleMediaType(true) // 图片与视频不能同时选择
            .setStatusIsDark(true) // 状态栏字体是否暗色调
            .theme(R.style.Come_Default)
            .captureStrategy(
                CaptureStrategy(true, Platform.getPackageName(this) + ".fileprovider")
            )
            .thumbnailScale(0.8f)
            .gridExpectedSize(resources.getDimensionPixelSize(R.dimen.grid_expected_size))
            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            .imageEngine(Glide4Engine()) // for glide-V4
            .setOnSelectedListener(object : OnSelectedListener {
                // This listener and the check listener below only log. The selection itself is
                // read in onActivityResult.
                override fun onSelected(uriList: List<Uri>, pathList: List<String>) {
                    Log.e("onSelected", "onSelected: pathList=$pathList")
                }
            })
            .originalEnable(false)
            .maxOriginalSize(10)
            .setOnCheckedListener(object : OnCheckedListener {
                override fun onCheck(isChecked: Boolean) {
                    Log.e("isChecked", "onCheck: isChecked=$isChecked")
                }
            })
            .forResult(REQUEST_CODE_CHOOSE_PIC)
    }
}
