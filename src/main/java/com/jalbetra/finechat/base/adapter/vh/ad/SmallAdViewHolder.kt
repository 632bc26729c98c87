/*
 * Binds a feed ad with one small image to a list row. The wiring matches the large-image row but
 * reads its views from the small-image layout. bind runs the base bind, registers the single image
 * as a click view through bindData, and then loads the ad's first image.
 */
package com.jalbetra.finechat.base.adapter.vh.ad

import android.view.View
import android.widget.ImageView
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.adapter.vh.GroupAdapter
import com.jalbetra.finechat.find.model.Blog

class SmallAdViewHolder(
    itemView: View,
    groupAdapter: GroupAdapter
) : AdViewHolder(itemView, groupAdapter) {
    var mSmallImage: ImageView? = null

    init {
        mDislike = itemView.findViewById(R.id.iv_listitem_dislike)
        mTitle = itemView.findViewById(R.id.tv_listitem_ad_title)
        mDescription = itemView.findViewById(R.id.tv_listitem_ad_desc)
        mSmallImage = itemView.findViewById(R.id.iv_listitem_image)
        mLogo = itemView.findViewById(R.id.iv_listitem_logo)
        mCreativeButton = itemView.findViewById(R.id.btn_listitem_creative)
        mStopButton = itemView.findViewById(R.id.btn_listitem_stop)
        mRemoveButton = itemView.findViewById(R.id.btn_listitem_remove)
    }

    override fun bind(groupIndex: Any?, blog: Blog) {
        super.bind(groupIndex, blog)

        val ttFeedAd = blog.ad
        val clickViewList: MutableList<View?> = ArrayList<View?>()
        clickViewList.add(mSmallImage!!)
        // blog.ad must be non-null for this row, because the !! throws otherwise.
        bindData(this, clickViewList, ttFeedAd!!)

        //img
        if (ttFeedAd.imageList != null && !ttFeedAd.imageList.isEmpty()) {
            val image = ttFeedAd.imageList[0]
            if (image != null && image.isValid) {
                mRequestManager.load(image.imageUrl).into(mSmallImage!!)
            }
        }
    }
}
