/*
 * Shows the app's About screen: a list whose first row holds version and update state, followed by
 * three agreement rows. An update check runs through MineVM, and an accepted update is downloaded
 * with OkHttp. A saved update under "STORAGE_UPDATE" and a saved APK path under
 * Constant.UPDATE_APK decide the row's label, in both onCreate and isDowning. The shared Version
 * object is changed in place, and each change is followed by notifyDataSetChanged. Download
 * progress reaches the progress bar directly and through the "UPDATE_API" LiveEventBus channel.
 */
package com.jalbetra.finechat.mine.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.jeremyliao.liveeventbus.LiveEventBus
import com.jeremyliao.liveeventbus.core.Observable
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.extension.isNotNullAndEmpty
import com.dorritra.framework.net.OkHttp
import com.dorritra.framework.utils.AppUtils
import com.dorritra.framework.utils.Constant
import com.dorritra.framework.utils.FileUtils
import com.dorritra.framework.utils.JsonUtil
import com.dorritra.framework.utils.LogUtils
import com.dorritra.framework.utils.ShareParamUtils
import com.dorritra.framework.view.CusToast
import com.dorritra.framework.view.DialogView
import com.jalbetra.finechat.App
import com.jalbetra.finechat.R
import com.jalbetra.finechat.mine.adapter.AboutComeAdapter
import com.jalbetra.finechat.mine.model.Update
import com.jalbetra.finechat.mine.model.Version
import com.jalbetra.finechat.mine.vm.MineVM
import com.youzan.titan.divider.HorizontalDivider

import kotlinx.android.synthetic.main.fragment_about.*

import java.io.File

/**
 * Serves as the adapter's listener for update, download and account-cancellation requests, so its
 * rows call back into this fragment.
 */
class AboutFragment : BaseFragment(), AboutComeAdapter.onUpdateApkRequest, AboutComeAdapter.onDownloadApkRequest, AboutComeAdapter.OnAccountsUpdateListener {

    /**
     * Scoped to this fragment, so the update and cancellation LiveData observed in onCreate belong
     * to this screen.
     */
    private val mineVM: MineVM by lazy {
        ViewModelProviders.of(this).get(MineVM::class.java)
    }

    /**
     * This same object is inserted at index 0 of the adapter data, so changing its fields and
     * calling notifyDataSetChanged redraws the first row.
     */
    private lateinit var version: Version
    var versionNum: String? = ""
    /**
     * One instance per fragment; isDowning reads its isDownling flag to tell whether a download is
     * running.
     */
    private val okHttp: OkHttp by lazy { OkHttp() }
    /**
     * These rows follow the version row, giving four rows in all.
     */
    private val agreement by lazy { mutableListOf("用户协议", "隐私协议", "注销账号") }
    internal val aboutAdapter: AboutComeAdapter by lazy {
        AboutComeAdapter()
    }

    /**
     * Picks the first label from saved state: with no saved update it is checkVersion; with a
     * saved update it is downVersion; with a saved APK path as well it is updateVersion.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        var url = ""
        val jsonUpdate = ShareParamUtils.getString("STORAGE_UPDATE")
        var name: String = getString(R.string.checkVersion)
        if (!TextUtils.isEmpty(jsonUpdate)) {
            val update = JsonUtil.with().fromJson(jsonUpdate, Update::class.java)
            versionNum = update.version
            val apkUrl = ShareParamUtils.getString(Constant.UPDATE_APK)
            name = getString(R.string.downVersion)
            url = update.url
            if (!TextUtils.isEmpty(apkUrl)) {
                name = getString(R.string.updateVersion)
            }
            // Posted whenever a saved update exists, so other UPDATE_APK observers learn one is
            // pending.
            LiveEventBus.get<Any>(Constant.UPDATE_APK).post(Constant.UPDATE_APK)
        }

        // Built before the view exists so that onActivityCreated can place it at the top of the
        // list.
        version = Version(name, versionNum!!, url, false)
        // Receives the progress values posted by onDownloading and writes them to the bar. For
        // example, 42 gives the text "42%" and a progress of 42.
        val observable: Observable<Any> = LiveEventBus.get<Any>("UPDATE_API")
        observable.observe(this, Observer {
                    LogUtils.e("--> dialogProgressBarL:${dialogProgressBarL} | it: $it")
                    if (null != dialogProgressBar) {
                        dialogProgressBarTxt.text = "${it}%"
                        dialogProgressBar.progress = it as Int
                    }
                })

        // Handles the update-check result: it hides the spinner, then either offers a download or
        // shows the noUpdate toast.
        mineVM.update.observe(this, Observer {
            hideProgressBar()
            it?.let { result ->
                result.data?.let { data ->
                    versionNum = data.app?.version
                    // An update is offered only when app is present and its url is non-empty and
                    // contains "http".
                    if (data.app != null && !TextUtils.isEmpty(data.app?.url)
                            && (data.app?.url?.contains("http")!!
                                    || data.app?.url?.contains("https")!!
                                    )
                    ) {

                        // The update is stamped with the current time before it is saved.
                        data.app?.createAt = System.currentTimeMillis()

                        // Saving the JSON is what makes onCreate and isDowning show downVersion
                        // later, even with no new check.
                        ShareParamUtils.putString(
                                "STORAGE_UPDATE",
                                JsonUtil.with().toJson(data.app)
                        )
                        LiveEventBus.get<Any>(Constant.UPDATE_APK).post(Constant.UPDATE_APK)
                        version.name = getString(R.string.downVersion)
                        version.version = versionNum as String
                        version.url = data.app?.url!!
                        aboutAdapter.notifyDataSetChanged()

                        // The download starts only when the dialog reports a click with z set to
                        // false.
                        DialogView.create(activity)
                                .setTitles(data.app?.title)
                                .setContent(data.app?.desc)
                                .setRightTxt("下载更新")
                                .setListener(object : DialogView.DialogOnClickListener {
                                    override fun onDialogClick(z: Boolean, s: String?) {
                                        if (!z) {
                                            download(result.data?.app?.url, version)
                                        }
                                    }
                                }).show()
                    } else {
                        CusToast.view(
                                mActivity,
                                R.layout.toast_style,
                                R.id.toast_tv,
                                getString(R.string.noUpdate)
                        )
                    }
                }
                        ?: let {
                            // With no data, a toast appears only when an error exists; if both are
                            // null, nothing happens.
                            if (result.error != null)
                               CusToast.view(
                                       mActivity,
                                       R.layout.toast_style,
                                       R.id.toast_tv,
                                       getString(R.string.noUpdate)
                               )
                        }
            }
        })

        // A non-null data result logs the user out, and an error shows its message. A result with
        // neither is ignored.
        mineVM
                .cancellation.observe(this, Observer { result ->
                    result?.let {
                        if (it.data != null) {
                            //退出登录
                            App.instance()?.logout()
                        } else if (it.error != null) {
                            CusToast.view(mActivity, R.layout.toast_style, R.id.toast_tv,
                                    it.error?.message)
                        }
                    }
                })
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return setView(R.layout.fragment_about, container)
    }

    /**
     * Fills the list here because the view and the Version object both exist at this point.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val listener = HorizontalDivider.Builder(context)
                .colorResId(R.color.line)
                .sizeResId(R.dimen.line)
                .build()
        agreementContactMechs.addItemDecoration(listener)
        aboutAdapter.setDownloadApk(this)
        aboutAdapter.setUpdateApk(this)
        aboutAdapter.setOnAccountsUpdateListener(this)
        aboutVersion.text = "版本号  ${AppUtils.getAppVersionName()}"
        val list: MutableList<Any> = mutableListOf()
        list.addAll(agreement)
        // The version row must sit at index 0, because isDowning reads only that position.
        list.add(0, version)
        aboutAdapter.data.addAll(list)
        agreementContactMechs.adapter = aboutAdapter
        // Brings the first row in line with the real state, for example showing downing when a
        // download is still running.
        isDowning()
    }

    /**
     * Shows the progress panel and saves the APK as the app name plus ".apk" under the "apk" path
     * from FileUtils.
     */
    fun download(url: String?, version: Version) {
        dialogProgressBarL.visibility = View.VISIBLE
        okHttp.download(
                url,
                FileUtils.getPath("apk"),
                AppUtils.getAppName() + ".apk",
                object : OkHttp.OnDownloadListener {
                    override fun onDownloadSuccess(file: File?) {
                        val apkPath = file!!.absolutePath
                        // The saved path turns the label into updateVersion here and in later
                        // isDowning and onCreate calls.
                        ShareParamUtils.putString(Constant.UPDATE_APK, apkPath)
                        // The UI is changed only when the progress view is still present.
                        dialogProgressBarL?.let {
                            version.name = getString(R.string.updateVersion)
                            version.version = versionNum as String
                            aboutAdapter.notifyDataSetChanged()
                            dialogProgressBarL.visibility = View.GONE
                        }
                        LiveEventBus.get<Any>(Constant.UPDATE_APK).post(Constant.UPDATE_APK)
                    }

                    // Updates the bar directly, then calls isDowning so the row shows downing
                    // while isDownling is true.
                    override fun onDownloading(progress: Int) {

                        LogUtils.i("更新进度:$progress")
                        LogUtils.i("dialogProgressBarTxt:$dialogProgressBarTxt")
                        dialogProgressBarTxt?.let {
                            dialogProgressBarTxt.text = "${progress}%"
                            dialogProgressBar.progress = progress
                            isDowning()
                        }
                        // The same value is relayed to the "UPDATE_API" observer registered in
                        // onCreate.
                        LiveEventBus.get<Any>("UPDATE_API").post(progress)
                        //此处进行进度条的改变
                    }

                    // Puts the label back to downVersion and hides the panel. Any APK path saved
                    // earlier is left in place.
                    override fun onDownloadFailed(e: java.lang.Exception?) {
                        LogUtils.i("更新错误:$e")
                        //失败
                        dialogProgressBarL?.let {
                            version.name = getString(R.string.downVersion)
                            aboutAdapter.notifyDataSetChanged()
                            dialogProgressBarL.visibility = View.GONE
                            CusToast.view(mActivity, R.layout.toast_style, R.id.toast_tv, "下载失败")
                        }
                    }
                })
    }

    /**
     * Sets the first row's label from the download flag and saved state. A running download always
     * wins; otherwise a saved APK path beats a saved update, which beats checkVersion.
     */
    fun isDowning() {
        LogUtils.i("是否下载中:${okHttp.isDownling}")
        if (aboutAdapter.data.isNotNullAndEmpty()) {
            val version = aboutAdapter.data[0]
            if (version is Version) {
                // While downloading, the panel stays visible and the row shows the downing label.
                if (okHttp.isDownling) {
                    dialogProgressBarL.visibility = View.VISIBLE
                    version.name = getString(R.string.downing)
                    version.version = versionNum as String
                    aboutAdapter.notifyDataSetChanged()
                } else {
                    dialogProgressBarL.visibility = View.GONE
                    var name: String = getString(R.string.checkVersion)

                    if (!TextUtils.isEmpty(
                                    ShareParamUtils.getString(
                                            "STORAGE_UPDATE"
                                    )
                            )
                    ) {

                        name = getString(R.string.downVersion)
                    }
                    // Checked after the saved update, so it overrides downVersion when both are
                    // present.
                    if (!TextUtils.isEmpty(ShareParamUtils.getString(Constant.UPDATE_APK))) {

                        name = getString(R.string.updateVersion)
                    }

                    version.name = name
                    aboutAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Sent from the version row; it starts the update check whose result the update observer
     * handles.
     */
    override fun onUpdateApkRequest() {
        mineVM.update()
    }

    /**
     * Sent from the version row with a known URL; it skips the check and downloads at once.
     */
    override fun onDownloadApkRequest(url: String, version: Version) {

        download(url, version)
    }


    /**
     * Sent from the cancel-account row; the cancellation observer handles the outcome.
     */
    override fun OnAccountsUpdateListener() {
        mineVM.cancellation()
    }
}
