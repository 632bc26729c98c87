/*
 * Shows an about-screen list in a RecyclerView, where each Version item becomes an update or
 * download row and each String item becomes an agreement row. getAttackItemViewType picks the view
 * type from the item's class, createVHolder wraps the shared row layout in a marker holder, and
 * showItemView binds the row and attaches its click action. Update checks, downloads and account
 * confirmation are handed to listeners that the host sets. removeRepeatList fills mData through a
 * HashSet shared across calls, so an item is dropped if it has already been added since the last
 * refresh.
 */
package com.jalbetra.finechat.mine.adapter

import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.ThreadUtils as UtilCodeUtils
import com.kongzue.dialog.v3.CustomDialog
import com.dorritra.framework.utils.Constant
import com.dorritra.framework.utils.JsonUtil
import com.dorritra.framework.utils.LogUtils
import com.dorritra.framework.utils.NetworkUtils
import com.dorritra.framework.utils.ShareParamUtils
import com.dorritra.framework.utils.SystemUtils
import com.dorritra.framework.utils.Utils
import com.dorritra.framework.view.CusToast
import com.dorritra.framework.view.DialogView
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.ui.StartFragmentActivity
import com.jalbetra.finechat.login.ui.PrivacyPolicyFragment
import com.jalbetra.finechat.login.ui.ServiceAgreementFragment
import com.jalbetra.finechat.mine.model.Update
import com.jalbetra.finechat.mine.model.Version
import com.youzan.titan.TitanAdapter

import java.util.Timer
import java.util.TimerTask

/**
 * Items are typed as Any: Version items drive the version rows, String items drive the agreement
 * rows, and any other item only gets the common styling.
 */
class AboutComeAdapter: TitanAdapter<Any>() {

    /**
     * Holds the countdown timer of the most recent confirmation dialog, so opening another dialog
     * or pressing a dialog button can cancel it.
     */
    var timer: Timer? = null
    /**
     * Items accepted by removeRepeatList since the last refresh or clearHashData, compared with
     * equals/hashCode.
     */
    private val hash: HashSet<Any>  by lazy { HashSet<Any>() }
    private var updateApk: onUpdateApkRequest? = null
    private var downloadApk: onDownloadApkRequest? = null

    private var onAccountsUpdateListener: OnAccountsUpdateListener? = null

    /**
     * Starts with an empty list so that indexing and appending work before any data is set.
     */
    init {
        this.mData = mutableListOf()
    }

    companion object{
        const val DOWNLOAD = 0
        const val AGREEMENT = 1
    }

    /**
     * Both view types inflate the same layout, so the type only chooses the holder class that
     * showItemView checks.
     */
    override fun createVHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType){
            DOWNLOAD -> {
                val view = LayoutInflater.from(parent?.context).inflate(
                    R.layout.default_listview_item,
                    parent,
                    false
                )
                AboutComeDownloadViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent?.context).inflate(
                    R.layout.default_listview_item,
                    parent,
                    false
                )
                AboutComeAgreementViewHolder(view)
            }
        }
    }

    /**
     * Common styling is applied first to every row, whatever its type.
     */
    override fun showItemView(holder: RecyclerView.ViewHolder, position: Int) {
        holder.itemView.findViewById<ImageView>(R.id.listViewItemArray)?.visibility = View.VISIBLE
        holder.itemView.findViewById<TextView>(R.id.listViewItemTXT).textSize = 16F
        holder.itemView.findViewById<TextView>(R.id.listViewItemTXT).setTypeface(null, Typeface.BOLD)
        if (holder is AboutComeDownloadViewHolder){
            if (mData[position] is Version){
                val version = mData[position] as Version
                holder.itemView.findViewById<TextView>(R.id.listViewItemTXT)?.text = version.name
                // A non-empty version string is shown together with the dot; an empty one clears
                // both, so a recycled row does not keep the old values.
                if (!TextUtils.isEmpty(version.version)){
                    holder.itemView.findViewById<TextView>(R.id.listViewItemDes)?.text = version.version
                    holder.itemView.findViewById<ImageView>(R.id.listViewItemDot)?.visibility = View.VISIBLE
                }else{
                    holder.itemView.findViewById<TextView>(R.id.listViewItemDes)?.text = ""
                    holder.itemView.findViewById<ImageView>(R.id.listViewItemDot)?.visibility = View.GONE
                }
                // The listener is set again on each bind, replacing the one from the row's
                // previous item.
                holder.itemView.findViewById<LinearLayout>(R.id.llItemLayout)?.run {
                    setOnClickListener(object:View.OnClickListener{
                        override fun onClick(v: View?) {
                            // The name is matched against resource strings, so a Version whose
                            // name matches none of them gets a click that does nothing.
                            when(version.name){
                                holder.itemView.context.getString(R.string.checkVersion) -> {
                                    val storageUpdate = ShareParamUtils.getString("STORAGE_UPDATE")
                                    // With no cached update JSON, the click goes straight to the
                                    // updateApk request below.
                                    if (!TextUtils.isEmpty(storageUpdate)){
                                        val update = JsonUtil.with().fromJson<Update>(storageUpdate,Update::class.java)
                                        val apkPath = ShareParamUtils.getString(Constant.UPDATE_APK)
                                        // A dialog is shown only when the cached update parses,
                                        // has a url and a stored APK path exists.
                                        if (update != null && !TextUtils.isEmpty(update.url) && !TextUtils.isEmpty(apkPath)){
                                            DialogView.create(holder.itemView.context)
                                                .setTitles(update.title)
                                                .setContent(update.desc)
                                                .setListener(object:DialogView.DialogOnClickListener{
                                                    override fun onDialogClick(
                                                        isCancel: Boolean,
                                                        message: String?
                                                    ) {
                                                        // Cancel does nothing, and confirm installs the
                                                        // stored APK.
                                                        if (isCancel) return
                                                        SystemUtils.installApkFile(apkPath)
                                                    }
                                                })
                                                .show()
                                            // Returning here keeps a cached update from also
                                            // triggering a fresh updateApk request.
                                            return
                                        }else{
                                            // Incomplete cached data is cleared before falling
                                            // through to the request, so it is not read again
                                            // later.
                                            ShareParamUtils.clear("STORAGE_UPDATE")
                                            ShareParamUtils.clear(Constant.UPDATE_APK)
                                        }
                                    }
                                    updateApk?.onUpdateApkRequest()
                                }
                                holder.itemView.context.getString(R.string.downVersion) -> {
                                    // The download listener is called only while connected, and it
                                    // receives the row's own url and Version; when offline a toast
                                    // is shown instead.
                                    if (NetworkUtils.isConnected()){
                                        downloadApk?.onDownloadApkRequest(version.url,version)
                                    }else{
                                        CusToast.view(holder.itemView.context, R.layout.toast_style, R.id.toast_tv,"网络已断开链接!")
                                    }
                                }
                                holder.itemView.context.getString(R.string.updateVersion) -> {
                                    // Installs the stored APK directly, and does nothing when no
                                    // path is stored.
                                    val apkPath = ShareParamUtils.getString(Constant.UPDATE_APK)
                                    LogUtils.e("--> updateApk:$apkPath")
                                    if (!TextUtils.isEmpty(apkPath)){
                                        SystemUtils.installApkFile(apkPath)
                                    }
                                }
                            }
                        }
                    })
                }
            }
        }else if (holder is AboutComeAgreementViewHolder){
            if (mData[position] is String){
                holder.itemView.findViewById<TextView>(R.id.listViewItemTXT).text = mData[position].toString()
                holder.itemView.findViewById<LinearLayout>(R.id.llItemLayout).setOnClickListener(object:View.OnClickListener{
                    override fun onClick(view: View?) {
                        // The click is handled only when Utils.isFastClick() returns true.
                        if (Utils.isFastClick()){
                            when(mData[position].toString()){
                                "注销账号" -> {
                                    // The row's context is cast to AppCompatActivity, so the list
                                    // must be hosted in one or the cast throws.
                                    CustomDialog.show(holder.itemView.context as AppCompatActivity, R.layout.dialog_custom_cancellation, object : CustomDialog.OnBindView{
                                        override fun onBind(dialog: CustomDialog, v: View) {
                                            val ivClose = v.findViewById<TextView>(R.id.tvCancellation)
                                            val tvEntry = v.findViewById<TextView>(R.id.tvEntry)
                                            // A timer left running by an earlier dialog is stopped
                                            // before it is replaced.
                                            timer?.cancel()
                                            // The task cancels this local instance, so it stops
                                            // its own timer even if the field has since been
                                            // replaced.
                                            val countdownTimer = Timer()
                                            timer = countdownTimer
                                            // The schedule runs at 0 ms, 1000 ms and so on, and
                                            // time is decremented before display, so the label
                                            // shows 15s down to 1s and the button becomes enabled
                                            // at about 15000 ms.
                                            var time  = 16L
                                            // Count down once per second before the confirm button is enabled
                                            val timeTask = object : TimerTask() {
                                                override fun run() {
                                                    time--
                                                    if (time<=0){
                                                        // The task and its timer stop at zero but still post
                                                        // the final update below, which restores the plain
                                                        // label and colour.
                                                        cancel()
                                                        countdownTimer.cancel()
                                                    }
                                                    // TimerTask runs on the Timer's background thread,
                                                    // so view changes are posted to the main thread.
                                                    UtilCodeUtils.runOnUiThread {
                                                        tvEntry.text = "确认${time}s"
                                                        tvEntry.isEnabled = false
                                                        if (time<=0){
                                                            tvEntry.isEnabled = true
                                                            tvEntry.text = "确认"
                                                            tvEntry.setTextColor(ContextCompat.getColor(holder.itemView.context,R.color.black))
                                                        }
                                                    }
                                                }
                                            }
                                            // The field holds countdownTimer here, having just
                                            // been assigned.
                                            timer?.schedule(timeTask,0,1000)
                                            ivClose.setOnClickListener(object:View.OnClickListener{
                                                override fun onClick(v: View?) {
                                                    // Closing stops the countdown so that no further
                                                    // updates are posted to the dismissed dialog's
                                                    // views.
                                                    timer?.cancel()
                                                    dialog.doDismiss()
                                                }
                                            })
                                            tvEntry.setOnClickListener(object:View.OnClickListener{
                                                override fun onClick(v: View?) {
                                                    // The confirm button is enabled only when the count
                                                    // reaches zero; it stops the timer, notifies the
                                                    // listener and then dismisses.
                                                    timer?.cancel()
                                                    onAccountsUpdateListener?.OnAccountsUpdateListener()
                                                    dialog.doDismiss()
                                                }
                                            })
                                        }
                                    })
                                }
                                "用户协议" -> {
                                    val bundle = Bundle()
                                    // The bundle carries the fragment class and the page title
                                    // that StartFragmentActivity.startActivity receives.
                                    bundle.putSerializable("EXTRA_FRAGMENT_CLS", ServiceAgreementFragment::class.java)
                                    bundle.putString("EXTRA_TITLE", "用户协议")
                                    StartFragmentActivity.startActivity(holder.itemView.context, bundle)
                                }
                                "隐私协议" -> {
                                    val bundle = Bundle()
                                    bundle.putSerializable("EXTRA_FRAGMENT_CLS", PrivacyPolicyFragment::class.java)
                                    // The page title passed here differs from the row label that
                                    // matched.
                                    bundle.putString("EXTRA_TITLE", "隐私权政策")
                                    StartFragmentActivity.startActivity(holder.itemView.context, bundle)
                                }
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Version items map to DOWNLOAD and everything else maps to AGREEMENT, including items that
     * are not Strings.
     */
    override fun getAttackItemViewType(position: Int): Int {
        val itemViewType = when(mData[position]){
            is Version -> {
                DOWNLOAD
            }
            else -> {
                AGREEMENT
            }
        }
        return itemViewType
    }

    /**
     * Clears only the seen set and leaves mData as it is, so a later append can add items that are
     * already shown.
     */
    fun clearHashData() {
        hash.clear()
    }

    fun setOnAccountsUpdateListener(listener: OnAccountsUpdateListener) {
        this.onAccountsUpdateListener = listener
    }
    /**
     *  监听更新 App
     */
    interface onUpdateApkRequest {
        fun onUpdateApkRequest()
    }
    /**
     *  监听下载 App
     */
    interface onDownloadApkRequest {
        fun onDownloadApkRequest(url: String, version: Version)
    }

    fun setUpdateApk(listener: onUpdateApkRequest) {
        this.updateApk = listener
    }

    fun setDownloadApk(listener: onDownloadApkRequest) {
        this.downloadApk = listener
    }

    /**
     * Example: a refresh with [a, b, a] sets the data to [a, b], and a later append of [b, c] adds
     * only c.
     */
    fun removeRepeatList(list: List<Any>, isRefresh: Boolean) {
        val newList: MutableList<Any> = mutableListOf()

        // The seen set is cleared before the loop, so a refresh list is deduplicated only against
        // itself.
        if (isRefresh){
            hash.clear()
            clearData()
        }

        for (item in list) {
            if (hash.add(item)) newList.add(item)
        }

        if (isRefresh){
            setData(newList)
        }else{
            addDataEnd(newList)
        }
    }

    /**
     * The id is the position itself, so the item at position 3 has id 3 whatever it holds.
     */
    override fun getAdapterItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * The holder classes carry no fields and serve only to tell the two row kinds apart in
     * showItemView.
     */
    inner class AboutComeDownloadViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)

    inner class AboutComeAgreementViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)

    /**
     * Called when the user presses the enabled confirm button in the countdown dialog.
     */
    interface OnAccountsUpdateListener{
        fun OnAccountsUpdateListener()
    }

}
