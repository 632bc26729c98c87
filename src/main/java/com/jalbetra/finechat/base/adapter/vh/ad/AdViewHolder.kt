/*
 * Binds a feed ad from the bytedance open ad SDK into a list row and reports its clicks and
 * impressions. bind stores the row's Blog, and bindData then fills the title, description and
 * logo, wires the dislike view, the creator button and the SDK's interaction registration, and
 * sets up the creative button by interaction type. For download ads it also attaches a download
 * listener, recorded in the GroupAdapter's listener map so that stale listeners stop touching the
 * buttons, and wires the stop and remove buttons to the SDK's download controller. The
 * GroupAdapter is shared state: it supplies the page info for reports and removes the row when the
 * user dislikes the ad.
 */
package com.jalbetra.finechat.base.adapter.vh.ad

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bytedance.sdk.openadsdk.TTAdDislike
import com.bytedance.sdk.openadsdk.TTAppDownloadListener
import com.bytedance.sdk.openadsdk.TTFeedAd
import com.bytedance.sdk.openadsdk.TTNativeAd
import com.dorritra.framework.utils.LogUtils
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.AppConfigManager
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.adapter.vh.GroupAdapter
import com.jalbetra.finechat.base.adapter.vh.group.GroupVH
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.base.util.LogUploadHelper
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.user.ui.CreatorFragment

/**
 * The view fields stay null unless they are filled elsewhere; only the creator button is looked up
 * here, in init.
 */
open class AdViewHolder(itemView: View, groupAdapter: GroupAdapter) : GroupVH(itemView) {
    var blog: Blog? = null
    var mRequestManager: RequestManager = Glide.with(itemView.context)
    var mDislike: ImageView? = null
    var mLogo: ImageView? = null
    var mTitle: TextView? = null
    var mDescription: TextView? = null
    var mCreativeButton: Button? = null
    val groupAdapter: GroupAdapter
    var mStopButton: Button? = null
    var mRemoveButton: Button? = null
    var mCreatorBtn: TextView? = null

    init {
        mCreatorBtn = itemView.findViewById(R.id.tv_listitem_creator)
        this.groupAdapter = groupAdapter
    }

    /**
     * Only stores the Blog. The dislike callback later reads it to remove the row and its ad, so
     * bind must run before a dislike choice can take effect.
     */
    override fun bind(groupIndex: Any?, blog: Blog) {
        this.blog = blog
    }

    /**
     * The whole row is registered as the clickable view and the creative button, if present, as
     * the creative view, so the SDK reports plain clicks and creative clicks through separate
     * callbacks below.
     */
    fun bindData(
        adViewHolder: AdViewHolder, images: List<View?>,
        ad: TTFeedAd
    ) {
        // The dislike dialog is wired first, and the same view is handed to
        // registerViewForInteraction below as the dislike view.
        if (adViewHolder.mDislike != null) {
            bindDislikeCustom(adViewHolder.mDislike!!, ad)
        }

        //可点击view
        val clickViews = java.util.ArrayList<View>()
        clickViews.add(adViewHolder.itemView)

        //创意view
        val creativeViews = java.util.ArrayList<View>()
        if (adViewHolder.mCreativeButton != null) {
            creativeViews.add(adViewHolder.mCreativeButton!!)
        }
        if (adViewHolder.mCreatorBtn != null) {
            // The creator entry shows only when the app config enables it and the current
            // account's isAdApplySucc is not true; a missing account or a null flag counts as not
            // applied, so the button shows.
            if (AppConfigManager.isCreatorAdBtnEnable() && FCAccount.instance.curAccount?.isAdApplySucc != true) {
                adViewHolder.mCreatorBtn?.visibility = View.VISIBLE
                adViewHolder.mCreatorBtn?.setOnClickListener {
                    CommonFragmentActivity.Launcher(itemView.context)
                        .setFragmentCls(CreatorFragment::class.java).launch()
                }
            } else {
                adViewHolder.mCreatorBtn?.visibility = View.GONE
            }
        }
        ad.registerViewForInteraction(
            adViewHolder.itemView as ViewGroup,
            clickViews,
            creativeViews,
            adViewHolder.mDislike,
            object : TTNativeAd.AdInteractionListener {
                override fun onAdClicked(view: View, ad: TTNativeAd) {
                    LogUtils.i("广告" + ad.title + "被点击")
                    // Plain clicks and creative clicks both report ad_click; uid and page fall
                    // back to empty strings when the adapter has no dataflowPage.
                    LogUploadHelper.instance.report(
                        "ad_click",
                        groupAdapter.dataflowPage?.uid ?: "",
                        0,
                        null,
                        groupAdapter.dataflowPage?.page ?: "",
                        null,
                        false
                    )
                }

                override fun onAdCreativeClick(view: View, ad: TTNativeAd) {
                    LogUtils.i("广告" + ad.title + "被创意按钮被点击")
                    LogUploadHelper.instance.report(
                        "ad_click",
                        groupAdapter.dataflowPage?.uid ?: "",
                        0,
                        null,
                        groupAdapter.dataflowPage?.page ?: "",
                        null,
                        false
                    )
                }

                override fun onAdShow(ad: TTNativeAd) {
                    LogUtils.i("广告" + ad.title + "展示")
                    // Sends one ad_show report for each onAdShow callback from the SDK.
                    LogUploadHelper.instance.report(
                        "ad_show",
                        groupAdapter.dataflowPage?.uid ?: "",
                        0,
                        null,
                        groupAdapter.dataflowPage?.page ?: "",
                        null,
                        false
                    )

                }
            })

        adViewHolder.mTitle?.setText(ad.title)
        adViewHolder.mDescription?.setText(ad.description)
        adViewHolder.mLogo?.setImageBitmap(ad.adLogo)

        val creativeButton = adViewHolder.mCreativeButton
        // Every branch below dereferences mStopButton and mRemoveButton with !!, so a holder that
        // sets mCreativeButton must set both, or binding throws.
        if (creativeButton != null) {
            val interactionType = ad.interactionType
            // 4 为下载类广告，5 为拨号类，2、3 查看详情
            when (interactionType) {
                4 -> {
                    // The Activity is passed for the SDK's download flow only when the row's
                    // context is one; both download buttons stay visible and get listeners.
                    if (itemView.context is Activity) {
                        ad.setActivityForDownloadApp((itemView.context as Activity))
                    }
                    creativeButton.visibility = View.VISIBLE
                    adViewHolder.mStopButton!!.visibility = View.VISIBLE
                    adViewHolder.mRemoveButton!!.visibility = View.VISIBLE
                    bindDownloadListener(creativeButton, adViewHolder, ad)
                    bindDownLoadStatusController(adViewHolder, ad)
                }
                // Type 5 labels the button for dialing, and types 2 and 3 for viewing details; the
                // download buttons are hidden.
                2, 3, 5 -> {
                    creativeButton.visibility = View.VISIBLE
                    creativeButton.setText(if (interactionType == 5) "立即拨打" else "查看详情")
                    adViewHolder.mStopButton!!.visibility = View.GONE
                    adViewHolder.mRemoveButton!!.visibility = View.GONE
                }
                else -> {
                    creativeButton.visibility = View.GONE
                    adViewHolder.mStopButton!!.visibility = View.GONE
                    adViewHolder.mRemoveButton!!.visibility = View.GONE
                    LogUtils.i("交互类型异常")
                }
            }
        }
    }

    /**
     * Mirrors the SDK's download state onto the creative and stop buttons through a new listener,
     * sets it on the ad and records it in the adapter's map.
     */
    fun bindDownloadListener(
        adCreativeButton: Button,
        adViewHolder: AdViewHolder,
        ad: TTFeedAd
    ) {
        val listener = object : TTAppDownloadListener {
            // A callback acts only while this listener is the one the adapter's map holds for
            // adViewHolder; once a newer listener replaces that entry, older ones return early and
            // leave the buttons alone.
            private fun isValid(): Boolean {
                return groupAdapter.mTTAppDownloadListenerMap[adViewHolder] === this
            }

            override fun onIdle() {
                if (!isValid()) {
                    return
                }
                adCreativeButton.text = "开始下载"
                adViewHolder.mStopButton!!.setText("开始下载")
            }

            override fun onDownloadActive(
                totalBytes: Long,
                currBytes: Long,
                fileName: String,
                appName: String
            ) {
                if (!isValid()) {
                    return
                }
                // Guards against division by zero while the size is unknown; otherwise the percent
                // is an integer, e.g. 512 of 2048 bytes gives 51200 / 2048 = 25%.
                if (totalBytes <= 0L) {
                    adCreativeButton.text = "0%"
                } else {
                    adCreativeButton.text = "${currBytes * 100 / totalBytes}%"
                }
                adViewHolder.mStopButton!!.setText("下载中")
            }

            override fun onDownloadPaused(
                totalBytes: Long,
                currBytes: Long,
                fileName: String,
                appName: String
            ) {
                if (!isValid()) {
                    return
                }
                // Uses the same percentage as onDownloadActive, kept on pause so the button shows
                // how far the download got.
                if (totalBytes <= 0L) {
                    adCreativeButton.text = "0%"
                } else {
                    adCreativeButton.text = "${currBytes * 100 / totalBytes}%"
                }
                adViewHolder.mStopButton!!.setText("下载暂停")
            }

            override fun onDownloadFailed(
                totalBytes: Long,
                currBytes: Long,
                fileName: String,
                appName: String
            ) {
                if (!isValid()) {
                    return
                }
                adCreativeButton.text = "重新下载"
                adViewHolder.mStopButton!!.setText("重新下载")
            }

            override fun onInstalled(fileName: String, appName: String) {
                if (!isValid()) {
                    return
                }
                adCreativeButton.text = "点击打开"
                adViewHolder.mStopButton!!.setText("点击打开")
            }

            override fun onDownloadFinished(totalBytes: Long, fileName: String, appName: String) {
                if (!isValid()) {
                    return
                }
                adCreativeButton.text = "点击安装"
                adViewHolder.mStopButton!!.setText("点击安装")
            }
        }
        ad.setDownloadListener(listener)
        // Stored under this holder, replacing any listener set by an earlier bind.
        groupAdapter.mTTAppDownloadListenerMap.put(this, listener)
    }

    /**
     * Requires the row's context to be an Activity, since it is cast for the SDK dialog; a
     * different context throws here.
     */
    fun bindDislikeCustom(dislike: View, ad: TTFeedAd) {
        val dislikeDialog: TTAdDislike = ad.getDislikeDialog(itemView.context as Activity)
        if (dislikeDialog != null) {
            ad.getDislikeDialog(itemView.context as Activity)
                .setDislikeInteractionCallback(object : TTAdDislike.DislikeInteractionCallback {
                    override fun onSelected(position: Int, value: String) {
                        // Any dislike choice removes the Blog from the list and its ad from the
                        // adapter; nothing happens when the blog or its ad is null.
                        if (blog != null && blog!!.ad != null) {
                            groupAdapter.remove(blog!!)
                            groupAdapter.removeAd(blog!!.ad!!)
                        }
                    }

                    override fun onCancel() {}
                    fun onRefuse() {}
                })
        }
        val finalDislikeDialog: TTAdDislike? = dislikeDialog
        // The click only shows the dialog; when there is no dialog, the click is ignored.
        dislike.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finalDislikeDialog?.showDislikeDialog()
            }
        })
    }

    /**
     * The stop button toggles the download through the SDK's status controller, and the remove
     * button cancels it. The controller is read once, at bind time, and both clicks do nothing
     * when it is null.
     */
    fun bindDownLoadStatusController(
        adViewHolder: AdViewHolder,
        ad: TTFeedAd
    ) {
        val downloadStatusController = ad.downloadStatusController
        adViewHolder.mStopButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (downloadStatusController != null) {
                    downloadStatusController.changeDownloadStatus()
                    LogUtils.i("改变下载状态")
                }
            }
        })
        adViewHolder.mRemoveButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (downloadStatusController != null) {
                    downloadStatusController.cancelDownload()
                    LogUtils.i("取消下载")
                }
            }
        })
    }
}
