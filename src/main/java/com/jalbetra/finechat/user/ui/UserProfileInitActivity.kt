/*
 * Collects a new user's avatar, nickname, sex and city, prefilled from the current account, and
 * submits them through UserProfileInitVM. Two list rows (city at index 0, sex at index 1) are
 * built from datas, drawn by commAdapter, and their clicks are routed to onClick(String) by
 * matching the row's original label. Tapping the avatar asks for camera permission through
 * EasyPermissions, then choosePic opens Matisse, and onActivityResult stores the chosen Uri or the
 * city returned under RC_CITY. When the view model reports success, the account is updated and
 * saved, and the user moves on to phone binding through CheckBindPhone2 or to MainActivity.
 * Pressing back logs the account out.
 */
package com.jalbetra.finechat.user.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.ralrafen.Matisse
import com.ralrafen.MimeTypeManager
import com.ralrafen.entity.CaptureStrategy
import com.ralrafen.listener.OnCheckedListener
import com.ralrafen.listener.OnSelectedListener
import com.ralrafen.utils.Platform
import com.ralrafen.widget.CropImageView
import com.dorritra.framework.adapter.CommAdapter
import com.dorritra.framework.base.BaseActivity
import com.dorritra.framework.data.CityData
import com.dorritra.framework.image.ImageLoadUtil
import com.dorritra.framework.utils.Utils
import com.dorritra.framework.view.CusEditText
import com.dorritra.framework.view.CusToast
import com.dorritra.framework.view.DialogView
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.image.Glide4Engine
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.base.util.CollectionUtils
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.login.ui.PhoneBindingFragment
import com.jalbetra.finechat.main.ui.MainActivity
import com.jalbetra.finechat.message.TIMControl
import com.jalbetra.finechat.mine.model.Account
import com.jalbetra.finechat.publish.CheckBindPhone2
import com.jalbetra.finechat.user.remote.resp.CommListData
import com.jalbetra.finechat.user.vm.UserProfileInitVM

import kotlinx.android.synthetic.main.activity_init_user_profile.*

import pub.devrel.easypermissions.EasyPermissions

/**
 * The form's state lives in the fields sex, cityCode and picUriToUpload, which the confirm button
 * checks before anything is sent.
 */
class UserProfileInitActivity : BaseActivity(), View.OnClickListener, EasyPermissions.PermissionCallbacks {

    /**
     * These request codes keep the three flows apart: RC_CAMERA for the permission request,
     * REQUEST_CODE_CHOOSE_PIC for the Matisse picker and RC_CITY for the region picker, each told
     * apart in onActivityResult.
     */
    companion object {
        const val RC_CAMERA = 0
        const val REQUEST_CODE_CHOOSE_PIC = 1
        const val RC_CITY = 2
    }

    /**
     * This is assigned first thing in onCreate, and every later use relies on that with !!.
     */
    private var checkBindPhone: CheckBindPhone2? = null
    /**
     * Stays null until an image is picked; while it is null and the account has no img, submitting
     * is refused.
     */
    private var picUriToUpload: Uri? = null
    /**
     * 0 means no sex chosen yet; 1 or 2 comes from the account or from the list dialog as index +
     * 1.
     */
    private var sex: Int = 0
    private var year: Int =0
    private var month: Int = 0
    private var day: Int =0
    private var birthday: String? = null
    private var cityCode: String? = null
    /**
     * Created in onCreate and used only to turn a returned cityCode into the text shown on the
     * city row.
     */
    private lateinit var cityDialog: CityDialog
    private val userProfileVM:UserProfileInitVM by lazy {
        ViewModelProviders.of(this).get(UserProfileInitVM::class.java)
    }
    /**
     * Row order follows datas, and the code addresses rows by fixed index (0 is city, 1 is sex),
     * so the two must stay in step.
     */
    private val dataList = ArrayList<CommListData>()
    private val sexs: List<String> by lazy {
        listOf("男","女")
    }
    /**
     * Valid sex codes; an account value outside them leaves sex at 0, so the user has to pick one.
     */
    private val sexChioces: Array<Int> =  arrayOf(1,2)

    /**
     * These labels also act as keys: a row click passes datas[position] to onClick(String), which
     * compares it with the same string resources.
     */
    private val datas: Array<String> by lazy {
        arrayOf(
                getString(R.string.user_select_addres),
                getString(R.string.user_select_sex)
        )
    }
    /**
     * Lazy, so the adapter is first built when it is set on the list, after dataList has been
     * filled.
     */
    private val commAdapter: CommAdapter<CommListData> by lazy {
        createAdapter()
    }
    /**
     * Read from FCAccount's current account, which must exist when this screen opens.
     */
    private lateinit var account: Account

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set up early so the phone number can preload while the user fills in the form;
        // hasGetPhone later depends on that preload.
        checkBindPhone = CheckBindPhone2.getInstance(this)
        if (checkBindPhone!!.checkEnvAvailable()) {
            checkBindPhone!!.preLoadPhone()
        }
        // Only the auth-page outcomes do anything: success closes the screen, and failure falls
        // back to the manual binding screen.
        checkBindPhone!!.setOnBindPhoneCheckedListener(object :CheckBindPhone2.CheckBindPhoneListener{
            override fun onSuccess() {

            }

            override fun onFailed() {

            }

            override fun onCancel() {

            }

            override fun onAuthPageSuccess() {
                finish()
            }

            override fun onAuthPageFailed() {
                gotoBindPhone()
            }

        })
        setContentView(R.layout.activity_init_user_profile)
        // The confirm button is enabled exactly when the name field has text, and its colours
        // switch with that state.
        listViewItemEdit.setListener(object : CusEditText.CusEditListener {
            override fun afterTextChanged(s: Editable?, text: String?) {
                user_edit_profile_confirm.isEnabled = s!!.isNotEmpty()
                if (user_edit_profile_confirm.isEnabled) {
                    user_edit_profile_confirm.setNormalColor(R.color.btn_enable)
                    user_edit_profile_confirm.setTextColor(getResColor(R.color.white))
                } else {
                    user_edit_profile_confirm.setNormalColor(R.color.btn_disable)
                    user_edit_profile_confirm.setTextColor(getResColor(R.color.text_8c))
                }
            }

        })
        // The top-left button goes through onBackPressed, so it also logs the account out.
        topView.setOnLeftClick(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                onBackPressed()
            }
        })
        cityDialog = CityDialog(this)
        // One row per label; name starts as the label (shown grey as a placeholder) and bak keeps
        // the original.
        for (index in datas) {
            val userProfileData = CommListData()
            userProfileData.name = index
            userProfileData.bak = index
            dataList.add(userProfileData)
        }
        account = FCAccount.mInstance.curAccount!!
        listViewItemEdit.setText(account.user?.name)
        // Shows the account's existing big avatar, with the camera icon as placeholder.
        ImageLoadUtil.loadImageCircle(account.user?.bigAvatar,user_profile_avatar, R.mipmap.ic_user_profile_camera)
        // Prefills sex only for a valid code: sex 2 sets sex = 2 and marks row 1 selected with the
        // second label, while sex 0 leaves the placeholder in place.
        account.user?.let {
            if(sexChioces.contains(it.sex)){
                sex =it.sex
                dataList[1].name = when (it.sex) {
                    1 -> "男"
                    2 -> "女"
                    else -> "选择性别"
                }
                dataList[1].selected = sexChioces.contains(sex)
            }
        }
        // The city row shows "pname cityname", or just cityname when the two are equal: "A" and
        // "B" give "A B", and "A" and "A" give "A". cityCode is taken from the account so the form
        // passes without choosing again.
        account.user!!.let {
            if(it.city != null){
                dataList[0].name =
                        if(it.city!!.pname == it.city!!.cityname){
                            it.city!!.cityname
                        }else{
                            "${it.city!!.pname} ${it.city!!.cityname}"
                        }
                dataList[0].selected = true
                cityCode = it.citycode
            }
        }
        usetProfileInitListView.adapter = commAdapter
        // Only CAMERA is requested here; a grant reaches onPermissionsGranted, which opens the
        // picker.
        user_profile_avatar.setOnClickListener {
            EasyPermissions.requestPermissions(
                    this@UserProfileInitActivity,
                    "需要获取相机与文件读取权限",
                    RC_CAMERA,
                    Manifest.permission.CAMERA
            )
        }
        // Checks run in order (avatar, either newly picked or already on the account; then sex;
        // then name; then city) and stop at the first gap with a toast. Only when all pass is the
        // progress bar shown and the profile sent.
        user_edit_profile_confirm.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                if (picUriToUpload == null && TextUtils.isEmpty(account.user?.img)) {
                    doToast(getString(R.string.user_select_header))
                } else {
                    if(sex == 0){
                        doToast(getString(R.string.user_select_sex))
                    }else{
                        if(TextUtils.isEmpty(listViewItemEdit.text)){
                            doToast(getString(R.string.user_input_name))
                        }else{
                            if(TextUtils.isEmpty(cityCode)){
                                doToast(getString(R.string.user_select_addres))
                            }else{
                                showProgressBar()
                                userProfileVM.setUserProfile(this@UserProfileInitActivity,listViewItemEdit.text.toString(),picUriToUpload,cityCode,sex,"")
                            }
                        }
                    }
                }
            }
        })
        // The progress bar is hidden on every result. On success, the returned img (only when
        // non-null), birthday, name and sex are copied into the account, shouldSetProfile is
        // cleared and the account is saved before leaving the screen.
        userProfileVM.setProfileResult.observe(this,object : Observer<LiveResult<UserProfileInitVM.SetProfileResult>> {
            override fun onChanged(t: LiveResult<UserProfileInitVM.SetProfileResult>?) {
                hideProgressBar()
                if(t?.error != null){
                    CusToast.txt(t.error!!.message)
                }else{
                    CusToast.txt(R.string.user_edit_profile_success)
                    if(t?.data?.img != null){
                        if(account.user != null){
                            account.user?.img = t!!.data?.img!!
                        }
                    }
                    if(account.user != null){
                        account.user?.birthday = t?.data?.birthday.toString()
                    }
                    if(account.user != null){
                        account.user?.name = t?.data?.name!!
                    }
                    if(account.user != null){
                        account.user?.sex = t!!.data?.sex!!
                    }
                    account.shouldSetProfile = false
                    FCAccount.mInstance.saveAccount(account)
                    // An account that still needs a phone uses one-tap login when a number was
                    // preloaded, and otherwise opens the manual binding screen; every other
                    // account goes straight home.
                    if(account.shouldBindPhone){
                        if(checkBindPhone!!.hasGetPhone()){
                            checkBindPhone!!.configLoginTokenPortDialog()
                            checkBindPhone!!.getLoginToken()
                        }else{
                            gotoBindPhone()
                        }
                    }else{
                        gotoHome()
                        finish()
                    }
                }
            }
        })
    }

    /**
     * Binds each row: the text is grey until the row is selected. The click passes datas[position]
     * rather than the row's name, because name changes once a value is chosen.
     */
    private fun createAdapter() = object : CommAdapter<CommListData>(this,dataList,R.layout.default_listview_item) {

        override fun convertView(position: Int, item: View?, userProfileData: CommListData) {
            val name_tv = get<TextView>(item, 2131296971)
            val arrow_iv = get<ImageView>(item, 2131296966)
            val listViewItemLayout = get<LinearLayout>(item, 2131296981)

            arrow_iv?.visibility = View.VISIBLE
            name_tv?.text = userProfileData.name
            name_tv.setTextColor(getResColor(if (!userProfileData.selected) R.color.gray else R.color.black))

            listViewItemLayout?.let {
                it.setOnClickListener(object :View.OnClickListener{
                    override fun onClick(p0: View?) {
                        this@UserProfileInitActivity.onClick(this@UserProfileInitActivity.datas[position])
                    }

                })
            }
        }
    }

     /**
      * Logs into IM with the current account's uid and sig, opens MainActivity and closes this
      * screen.
      */
     private fun gotoHome(){
        val account = FCAccount.mInstance.curAccount
        TIMControl.imLogin(account?.uid!!,account!!.sig)
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    /**
     * Opens PhoneBindingFragment inside CommonFragmentActivity with skipping allowed, then closes
     * this screen.
     */
    private fun gotoBindPhone() {
        CommonFragmentActivity.Launcher(this).setFragmentCls(PhoneBindingFragment::class.java)
                .setBoolean("EXTRA_SHOW_SKIP", true)
                .launch()
        finish()
    }

    /**
     * Null or empty text is ignored, so no empty toast appears.
     */
    private fun doToast(str: String?) {
        if (str.isNullOrEmpty()) {
            return
        }
        CusToast.view(mContext, R.layout.toast_style, R.id.toast_tv, str)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Each picked path replaces picUriToUpload and the avatar preview, so the last entry in
        // the list wins; the picker is limited to one image.
        if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_CHOOSE_PIC) {
            if(data != null){
                val list = Matisse.obtainPathResult(data)
                if (!CollectionUtils.isEmpty(list)) {
                    for (pic in list) {
                        picUriToUpload = Uri.parse(pic)
                        ImageLoadUtil.loadImageCircle(pic,user_profile_avatar, R.mipmap.ic_user_profile_camera)
                    }
                }
            }
        }else if(resultCode == Activity.RESULT_OK && requestCode == RC_CITY){
            // The returned city's citycode becomes cityCode, the row text is looked up through
            // cityDialog, and the row is marked selected and redrawn.
            if(data!=null){
                val cityChildData = data.getParcelableExtra<CityData.CityChildData>(
                        SelectRegionFragment.EXTRA_CITY
                )
                if(cityChildData != null){
                    cityCode = cityChildData.citycode
                    dataList[0].name = cityDialog.getCity(cityCode)
                    dataList[0].selected = true
                    commAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Goes on only when Utils.isFastClick() returns true. The name label leads to no action.
     */
    fun onClick(str: String?) {
        if (!Utils.isFastClick()) {
            return
        }
        if (str == getString(R.string.user_input_name)) {
        } else if (str == getString(R.string.user_select_addres)) {
            CommonFragmentActivity.Launcher(this)
                    .setFragmentCls(SelectRegionFragment::class.java)
                    .launchForResultFromActivity(this,RC_CITY)
        } else if (str == getString(R.string.user_select_sex)) {
            // Choosing item i sets sex = i + 1, so the first label gives 1 and the second gives 2,
            // the same codes as sexChioces.
            DialogView.createList(this,sexs)
                    .setOnItemListener(object : AdapterView.OnItemClickListener {
                        override fun onItemClick(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                            dataList[1].name = sexs[i]
                            dataList[1].selected = true
                            sex = i + 1
                            commAdapter.notifyDataSetChanged()
                        }
                    }).show()
        }
    }

    /**
     * Leaving the screen this way also logs the current account out.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        FCAccount.mInstance.logout()
    }

    /**
     * Any denial shows the same toast; requestCode is not checked.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        doToast("没有访问权限无法获取图片")
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        choosePic()
    }

    /**
     * Passing the result to EasyPermissions is what triggers onPermissionsGranted or
     * onPermissionsDenied.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults,this)
    }

    /**
     * Opens Matisse for a single image with the camera option, crops it to a 400 by 400 circle
     * saved as a rectangle, stores captures through this package's fileprovider authority, and
     * returns under REQUEST_CODE_CHOOSE_PIC.
     */
    private fun choosePic() {
        Matisse.from(this)
                .choose(MimeTypeManager.ofImage(), true)
                .countable(true) //true:选中后显示数字;false:选中后显示对号
                .capture(true) //选择照片时，是否显示拍照
                .maxSelectableImage(1)
                .isCrop(true)
                .cropOutPutX(400)
                .cropOutPutY(400)
                .cropStyle(CropImageView.Style.CIRCLE)
                .isCropSaveRectangle(true)
                .showSingleMediaType(true)
                .setStatusIsDark(true)
                .theme(R.style.Come_Default) //主题
                .captureStrategy(
                        CaptureStrategy(true, Platform.getPackageName(this) + ".fileprovider")) //存储到哪里
                .thumbnailScale(0.8f) //显示大小
                .gridExpectedSize(resources.getDimensionPixelSize(R.dimen.grid_expected_size))
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .imageEngine(Glide4Engine())
                .setOnSelectedListener(object : OnSelectedListener {
                    override fun onSelected(uriList: List<Uri>, pathList: List<String>) {
                        Log.e("onSelected", "onSelected: pathList=$pathList")
                    }
                })
                .originalEnable(false) //是否原图
                .maxOriginalSize(10)
                .setOnCheckedListener(object : OnCheckedListener {
                    override fun onCheck(isChecked: Boolean) {
                        Log.e("isChecked", "onCheck: isChecked=$isChecked")
                    }
                })
                .forResult(REQUEST_CODE_CHOOSE_PIC)
    }

    /**
     * Calls the DialogView factories with nulls, then detaches the bind-phone listener and
     * destroys checkBindPhone.
     */
    override fun onDestroy() {
        super.onDestroy()
        DialogView.createList(null,null)
        DialogView.createWheelBirthday(null)
        checkBindPhone?.setOnBindPhoneCheckedListener(null)
        checkBindPhone?.destroy()
    }
}
