/*
 * Binds each blacklist entry to a row, showing the avatar as a circle from a resized URL and the
 * name, with a remove button only when the entry's status is 0. Row actions call back into the
 * owning BlackListFragment: its BlacklistVM for removal, its progress bar, its host activity for
 * opening profiles, and its popup helper for long presses.
 */
package com.jalbetra.finechat.message.ui

import android.content.Context
import android.view.View
import com.dorritra.framework.extension.loadImageCircle
import com.dorritra.framework.image.ImageLoadUtil
import com.jalbetra.finechat.R
import com.jalbetra.finechat.message.model.BlackListItem
import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.user.ui.UserCenterActivity
import com.youzan.titan.QuickAdapter
import com.youzan.titan.holder.AutoViewHolder

/**
 * @Description   黑名单列表adapter
 */
class BlackListAdapter(private val fragment: BlackListFragment, layoutId: Int): QuickAdapter<BlackListItem>(layoutId) {
    override fun bindView(holder: AutoViewHolder?, position: Int, model: BlackListItem?) {
        super.bindView(holder, position, model)
        if(model != null){
            holder?.getImageView(R.id.blacklist_user_avatar)?.loadImageCircle(ImageLoadUtil.aliSMUrl(model.img))
            holder?.setTextView(R.id.blacklist_user_name, model.name)
            val msgContent = holder?.getTextView(R.id.blacklist_user_name)//用户名
            val removeBtn = holder?.getTextView(R.id.blacklist_user_btn)
            // Status 0 is the only case that shows the button, and every other status hides it, so
            // a recycled row never keeps a button from an earlier binding.
            if(model.status == 0){
                removeBtn?.visibility = View.VISIBLE
                removeBtn?.setOnClickListener {
                    // Passes false as the second argument, while both removal paths in the
                    // fragment pass true.
                    fragment.blacklistVM.removeBlack(model.uid, false)
                    fragment.showProgressBar()
                }
            }else{
                removeBtn?.visibility = View.GONE
            }
            holder?.getImageView(R.id.blacklist_user_avatar)?.setOnClickListener {
                // Only status 1 opens the profile page; any other status turns the tap into a
                // no-op.
                if(model.status != 1){
                    return@setOnClickListener
                }
                // Only uid, name, remark and img are copied from the entry, so userType is
                // whatever the User constructor gives by default.
                val user: User = User(uid = model.uid, name = model.name, remark = model.remark, img = model.img)
                UserCenterActivity.startActivity(fragment.mActivity as Context, user, user.userType)
            }
            // 长按弹出移除窗口
            if(holder != null && msgContent != null){
                // Returning true consumes the long press, and the popup is anchored to the name
                // view fetched above.
                holder.itemView.setOnLongClickListener {
                    fragment.bouncedMessageFunction(model, msgContent)
                    true
                }
            }
        }
    }
}
