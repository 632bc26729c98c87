/*
 * Shows a user's avatar as a circular image, with a small badge image layered over it, both
 * inflated from one layout into this ConstraintLayout. bindUser fills both images and, for the
 * large style, resizes the badge. reset restores the default head image and clears the badge.
 * getImageView exposes the avatar image for callers.
 */
package com.jalbetra.finechat.base.widget.user

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import com.dorritra.framework.extension.loadImageCircle
import com.jalbetra.finechat.R
import com.jalbetra.finechat.mine.model.User
import kotlinx.android.synthetic.main.layout_user_avatar.view.*

/**
 *
 * @Description:     UserAvatarView 封装一个带VIP或商家的头像样式
 */
class UserAvatarView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {
    init {
        inflate(context, R.layout.layout_user_avatar, this)
    }

    /**
     * true 小图片
     * false 大图片
     */
    fun bindUser(user: User, small: Boolean = true) {
        if (small) {
            ivAvatar.loadImageCircle(user.smallAvatar)
        } else {
            ivAvatar.loadImageCircle(user.bigAvatar)
        }
        // The VIP badge wins over the trader badge: a user with isVip 1 and userType 1 shows the
        // VIP badge. The badge is cleared when neither flag matches, so a badge from an earlier
        // bound user does not linger.
        if (user.isVip == 1) ivVipOrShop.setImageResource(R.drawable.vip_identification)
        else if (user.userType == 1) ivVipOrShop.setImageResource(R.drawable.trader_identificatio)
        else ivVipOrShop.setImageBitmap(null)
        // The large style sets the badge to 20% of the constraint size and its margins to 5% of
        // measuredWidth. For example, 200px gives a 10px margin, and an unmeasured view (width 0)
        // gives 0. The small style never resets these params.
        if (small.not()) {
            val layoutParams = ivVipOrShop.layoutParams as LayoutParams
            layoutParams.matchConstraintPercentWidth = 0.2f
            layoutParams.matchConstraintPercentHeight = 0.2f
            layoutParams.rightMargin = (measuredWidth*0.05f).toInt()
            layoutParams.bottomMargin = (measuredWidth*0.05f).toInt()
        }
    }

    fun reset() {
        ivAvatar.setImageResource(R.mipmap.default_head)
        ivVipOrShop.setImageBitmap(null)
    }

    fun getImageView(): ImageView = ivAvatar
}
