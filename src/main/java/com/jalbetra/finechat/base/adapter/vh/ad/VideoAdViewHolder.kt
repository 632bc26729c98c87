/*
 * Binds a video feed ad to a list row. init looks up the shared ad widgets and a FrameLayout
 * container. bind runs the base bind, registers the container as the click view through bindData,
 * installs a video listener, and then mounts the ad's own view inside the container.
 */
package com.jalbetra.finechat.base.adapter.vh.ad

import android.view.View
import android.widget.FrameLayout
import com.bytedance.sdk.openadsdk.TTFeedAd
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.adapter.vh.GroupAdapter
import com.jalbetra.finechat.find.model.Blog

class VideoAdViewHolder(
    itemView: View, groupAdapter: GroupAdapter
) : AdViewHolder(itemView, groupAdapter) {

     /**
      * This container is non-null and is assigned in init before bind can run. It holds the view
      * returned by the ad SDK.
      */
     var videoView: FrameLayout

    init {
        mDislike = itemView.findViewById(R.id.iv_listitem_dislike)
        mTitle = itemView.findViewById(R.id.tv_listitem_ad_title)
        mDescription = itemView.findViewById(R.id.tv_listitem_ad_desc)
        videoView = itemView.findViewById(R.id.iv_listitem_video)
        mLogo = itemView.findViewById(R.id.iv_listitem_logo)
        mCreativeButton = itemView.findViewById(R.id.btn_listitem_creative)
        mStopButton = itemView.findViewById(R.id.btn_listitem_stop)
        mRemoveButton = itemView.findViewById(R.id.btn_listitem_remove)
    }

    override fun bind(groupIndex: Any?, blog: Blog) {
        super.bind(groupIndex, blog)
        val ttFeedAd = blog.ad
        val imageViewList: MutableList<View?> = ArrayList<View?>()
        imageViewList.add(videoView)
        // blog.ad must be non-null here, because the !! throws before the listener is set.
        bindData(this, imageViewList, ttFeedAd!!)

        //视频
        ttFeedAd.setVideoAdListener(object : TTFeedAd.VideoAdListener {
            override fun onVideoLoad(ad: TTFeedAd) {
            }

            override fun onVideoError(errorCode: Int, extraCode: Int) {
            }

            override fun onVideoAdStartPlay(ad: TTFeedAd) {
            }

            override fun onVideoAdPaused(ad: TTFeedAd) {
            }

            override fun onVideoAdContinuePlay(ad: TTFeedAd) {
            }

            override fun onProgressUpdate(current: Long, duration: Long) {
            }

            override fun onVideoAdComplete(ad: TTFeedAd) {
            }
        })
        val adView = ttFeedAd.adView
        // The ad view is attached only when it has no parent, since a view that already has a
        // parent cannot be added to another. If it is still attached elsewhere, the container
        // keeps its current children. Otherwise, removeAllViews first clears whatever an earlier
        // bind of this holder left in the container.
        if (adView != null && adView.parent == null) {
            videoView.removeAllViews()
            videoView.addView(adView)
        }
    }
}
