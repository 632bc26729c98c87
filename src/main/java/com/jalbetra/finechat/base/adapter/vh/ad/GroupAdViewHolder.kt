/*
 * Binds a feed ad that carries three images to a list row. The init block looks up the shared ad
 * widgets declared by AdViewHolder and also three image slots. bind first runs the base bind, then
 * hands the three image views and the ad to bindData, and finally loads the ad's first three
 * images into the slots.
 */
package com.jalbetra.finechat.base.adapter.vh.ad

import android.view.View
import android.widget.ImageView
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.adapter.vh.GroupAdapter
import com.jalbetra.finechat.find.model.Blog

class GroupAdViewHolder(
    itemView: View, groupAdapter: GroupAdapter
) : AdViewHolder(itemView, groupAdapter) {
    /**
     * These three image slots are filled in init from the row layout, and bind registers them as
     * click views.
     */
    var mGroupImage1: ImageView? = null
    var mGroupImage2: ImageView? = null
    var mGroupImage3: ImageView? = null

    init {
        mDislike = itemView.findViewById(R.id.iv_listitem_dislike)
        mTitle = itemView.findViewById(R.id.tv_listitem_ad_title)
        mDescription = itemView.findViewById(R.id.tv_listitem_ad_desc)
        mGroupImage1 = itemView.findViewById(R.id.iv_listitem_image1)
        mGroupImage2 = itemView.findViewById(R.id.iv_listitem_image2)
        mGroupImage3 = itemView.findViewById(R.id.iv_listitem_image3)
        mLogo = itemView.findViewById(R.id.iv_listitem_logo)
        mCreativeButton = itemView.findViewById(R.id.btn_listitem_creative)
        mStopButton = itemView.findViewById(R.id.btn_listitem_stop)
        mRemoveButton = itemView.findViewById(R.id.btn_listitem_remove)
    }

    override fun bind(groupIndex: Any?, blog: Blog) {
        super.bind(groupIndex, blog)

        val ttFeedAd = blog.ad
        val clickViewList: MutableList<View?> = ArrayList<View?>()
        clickViewList.add(mGroupImage1!!)
        clickViewList.add(mGroupImage2!!)
        clickViewList.add(mGroupImage3!!)
        // blog.ad must be non-null for this row, because the !! throws before any image is loaded.
        bindData(this, clickViewList, ttFeedAd!!)

        // Images load only when the ad supplies at least three entries, so with two entries no
        // slot is loaded and entries past the third are ignored. Each image's validity is checked
        // on its own, so an invalid second image leaves only the middle slot unloaded.
        if (ttFeedAd.imageList != null && ttFeedAd.imageList.size >= 3) {
            val ttImage1 = ttFeedAd.imageList[0]
            val ttImage2 = ttFeedAd.imageList[1]
            val ttImage3 = ttFeedAd.imageList[2]
            if (ttImage1.isValid) {
                mRequestManager.load(ttImage1.imageUrl).into(mGroupImage1!!)
            }
            if (ttImage2.isValid) {
                mRequestManager.load(ttImage2.imageUrl).into(mGroupImage2!!)
            }
            if (ttImage3.isValid) {
                mRequestManager.load(ttImage3.imageUrl).into(mGroupImage3!!)
            }
        }
    }
}
