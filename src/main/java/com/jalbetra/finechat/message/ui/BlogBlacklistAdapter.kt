/*
 * Binds each blacklisted User row with avatar, name and an unblock button. Tapping the button
 * calls removeBlogBlack with the row's uid and the fragment's type, then shows progress. The
 * fragment's removeBlogBlackResult observer later hides the progress and drops the row. Tapping
 * the avatar opens UserCenterActivity for that user.
 */
package com.jalbetra.finechat.message.ui

import android.view.View
import com.dorritra.framework.extension.loadImageCircle
import com.jalbetra.finechat.R
import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.user.ui.UserCenterActivity
import com.youzan.titan.QuickAdapter
import com.youzan.titan.holder.AutoViewHolder

class BlogBlacklistAdapter(private val fragment: BlogBlackListFragment?, layoutId: Int) : QuickAdapter<User>(layoutId) {

    override fun bindView(holder: AutoViewHolder?, position: Int, model: User?) {
        super.bindView(holder, position, model)
        // A null model keeps only what the base bindView set.
        if (model == null) return
        holder?.getImageView(R.id.blacklist_user_avatar)?.loadImageCircle(model.smallAvatar)
        holder?.setTextView(R.id.blacklist_user_name, model.name)
        val textView = holder?.getTextView(R.id.blacklist_user_btn)
        // The button is made visible on every bind, whatever state the reused view was left in.
        textView?.visibility = View.VISIBLE
        textView?.text = "解除屏蔽"
        textView?.setOnClickListener {
            // The same type that loaded the list is sent, so removal targets the matching
            // blacklist.
            fragment?.blacklistVM?.removeBlogBlack(model.uid!!, fragment.type ?: "")
            fragment?.showProgressBar()
        }
        holder?.getImageView(R.id.blacklist_user_avatar)?.setOnClickListener {
            fragment?.run { UserCenterActivity.startActivity(mActivity, model, model.userType) }
        }
    }
}
