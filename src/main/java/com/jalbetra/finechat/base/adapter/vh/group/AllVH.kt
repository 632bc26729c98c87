/*
 * A holder that draws one blog entry in a grouped list: header padding, the author's avatar, name,
 * tag and gender icon, the follow button, several badges and a location line. Each bind call fills
 * the views from one Blog and stores it in lastBlog. The constructor listens for friend-change
 * events on the adapter's lifecycle owner so that blog's contact flag can be patched and the list
 * redrawn. Taps go either to onAvatarClick, which opens the user's profile, or to
 * onMoreClickDialog, which builds an action menu from the adapter's flags and sends the chosen
 * action to blogVM or recycleVM.
 */
package com.jalbetra.finechat.base.adapter.vh.group

import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer

import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.extension.getDimensionPixelSize
import com.dorritra.framework.extension.setPaddingTop
import com.dorritra.framework.player.nice.NiceVideoPlayerManager
import com.dorritra.framework.utils.Utils
import com.dorritra.framework.view.CusButton
import com.dorritra.framework.view.DialogView
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.adapter.vh.GroupAdapter
import com.jalbetra.finechat.base.bus.events.FriendChangeEvent
import com.jalbetra.finechat.base.widget.TagTextView
import com.jalbetra.finechat.base.widget.user.UserAvatarView
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.user.ui.UserCenterActivity

/**
 * The holder reads every mode flag (isSelf, follow, isStick, mainChannel, isReduction,
 * personalPage, showUnread) and both view models from groupAdapter at bind or click time, so
 * changing a flag takes effect on the next bind.
 */
class AllVH(itemView: View, val groupAdapter: GroupAdapter) : GroupVH(itemView) {

    init {
        // groupAdapter.lifecycleOwner must be set before any holder is built, or the !! throws.
        // Each holder instance registers its own observer, so one event reaches every live holder.
        LiveEventBus.get<Any>("EVENT_FRIEND_CHANGE").observe(groupAdapter.lifecycleOwner!!, Observer {
            it?.let { e ->
                val event = e as FriendChangeEvent
                var isFriend = event.isContact
                // Only the blog this holder last bound is patched, when that user wrote it; then
                // every row is redrawn so the follow button reflects the new contact state.
                if (lastBlog?.author?.uid == event.friendUid) lastBlog?.author?.isContact = isFriend
                groupAdapter.notifyDataSetChanged()
            }
        })
    }

    /**
     * This is the blog from the most recent bind. It is null before the first bind, so the
     * observer's safe-call chain then does nothing.
     */
    private var lastBlog:Blog?= null
    override fun bind(groupIndex: Any?, blog: Blog) {
        // The item whose id equals bigImageBlogId drops its top padding; every other item gets
        // margin18, so a recycled holder never keeps the wrong padding.
        if (groupAdapter.bigImageBlogId != null && groupAdapter.bigImageBlogId == blog.id) {
            itemView.setPaddingTop(0)
        } else {
            itemView.setPaddingTop(itemView.getDimensionPixelSize(R.dimen.margin18))
        }
        lastBlog = blog

        // bind requires a non-null author; this !! throws NullPointerException otherwise.
        itemView.findViewById<UserAvatarView>(R.id.blogAvatarLayout).bindUser(blog.author!!)
        itemView.findViewById<UserAvatarView>(R.id.blogAvatarLayout).setOnClickListener {
            // Each click handler here acts only when Utils.isFastClick() returns true.
            if (Utils.isFastClick()) {
                // With isAvatarClick set, the profile always opens. Otherwise, when isSelf is set,
                // the check below returns for other users' blogs and the next check returns for
                // the account's own blogs, so the profile opens only when isSelf is false.
                if (groupAdapter.isAvatarClick) {
                    onAvatarClick(blog)
                } else {

                    if (groupAdapter.isSelf) {
                        if (blog.uid != FCAccount.mInstance.uid) {
                            return@setOnClickListener
                        }
                    }
                    if (groupAdapter.isSelf && FCAccount.mInstance.uid.equals(blog.uid)) {
                        return@setOnClickListener
                    }

                    onAvatarClick(blog)
                }
            }
        }


        //关注按钮处理
        if (groupAdapter.follow) {
            // author and isContact must both be non-null here. The button hides for an existing
            // contact, for the account's own blog and on a self page, and shows otherwise. When
            // follow is false, its visibility is not touched.
            if (blog.author?.isContact!!) {
                itemView.findViewById<TextView>(R.id.tv_flow_user)?.setVisibility(View.GONE)
            } else {
                if (blog.author!!.uid == FCAccount.mInstance.uid) {
                    itemView.findViewById<TextView>(R.id.tv_flow_user)?.setVisibility(View.GONE)
                } else if (groupAdapter.isSelf) {
                    itemView.findViewById<TextView>(R.id.tv_flow_user)?.setVisibility(View.GONE)
                } else {
                    itemView.findViewById<TextView>(R.id.tv_flow_user)?.setVisibility(View.VISIBLE)
                }
            }

        }

        // The pinned badge needs both the adapter's isStick mode and the blog's own isStick flag.
        if (groupAdapter.isStick && blog.isStick) {//个人主页处理置顶
            itemView.findViewById<CusButton>(R.id.stickTopBnt).setVisibility(View.VISIBLE)
        } else {
            itemView.findViewById<CusButton>(R.id.stickTopBnt).setVisibility(View.GONE)
        }
        itemView.findViewById<TextView>(R.id.tv_flow_user)?.setOnClickListener(View.OnClickListener {    //关注
            if (Utils.isFastClick()) {
                // blog.uid must be non-null, and follow is sent with an empty second argument. The
                // progress bar is shown right after the request is made.
                groupAdapter.blogVM?.follow(blog.uid!!, "")
                groupAdapter.mContext?.showProgressBar()
            }
        })
        itemView.findViewById<ImageView>(R.id.blog_more).setOnClickListener(View.OnClickListener { onMoreClickDialog(blog, groupAdapter) })

        if (blog.author != null) itemView.findViewById<TextView>(R.id.blogItemTitle).setText(blog.author?.remarkOrName)
        itemView.findViewById<TextView>(R.id.blogItemTitle).setOnClickListener(View.OnClickListener {  //个人中心
            if (Utils.isFastClick()) {
                onAvatarClick(blog)
            }

        })
        // On self pages the tag view is left as it is. Otherwise it is hidden when the tag text is
        // null or empty, and setCusTag runs only when the tag object exists.
        if (!groupAdapter.isSelf) {
            itemView.findViewById<TagTextView>(R.id.tv_blog_name_tag).setVisibility(if (blog.author?.tag?.tag.isNullOrEmpty()) View.GONE else View.VISIBLE)
            if (blog.author != null) {
                if (blog.author!!.tag != null) {
                    itemView.findViewById<TagTextView>(R.id.tv_blog_name_tag).setCusTag(blog.author!!.tag!!)
                }
            }
        }
        if (blog.subTopic != null) {
            // The channel pin button shows only in mainChannel mode when the account owns the
            // blog's subTopic and also wrote the blog. A missing subTopic hides it.
            if (groupAdapter.mainChannel && blog.subTopic!!.ownerId == FCAccount.mInstance.uid &&  //本人开设栏目
                    blog.uid == FCAccount.mInstance.uid) { //栏目文章
                itemView.findViewById<CusButton>(R.id.stickChannelBnt)?.setVisibility(View.VISIBLE)
            } else {
                itemView.findViewById<CusButton>(R.id.stickChannelBnt)?.setVisibility(View.GONE)
            }
        } else {
            itemView.findViewById<CusButton>(R.id.stickChannelBnt)?.setVisibility(View.GONE)
        }
        // The type badge has a priority order: type 2 wins over isSelection 1. For example, a blog
        // with type 2 and isSelection 1 shows only the private label. The yellow colour is set
        // only in the selection branch.
        if (blog.type == 2) {//只允许个人可见
            itemView.findViewById<CusButton>(R.id.blogItemType)?.setText(itemView.context.getString(R.string.onlyPersionHomeSee))
            itemView.findViewById<CusButton>(R.id.blogItemType)?.setVisibility(View.VISIBLE)
        } else if (blog.isSelection == 1) {//精选
            itemView.findViewById<CusButton>(R.id.blogItemType)?.setText(itemView.context.getString(R.string.selected))
            itemView.findViewById<CusButton>(R.id.blogItemType)?.setNormalColor(R.color.yellowLight)
            itemView.findViewById<CusButton>(R.id.blogItemType)?.setVisibility(View.VISIBLE)
        } else {
            itemView.findViewById<CusButton>(R.id.blogItemType)?.setVisibility(View.GONE)
        }

        // sex 2 maps to sex_women and sex 1 to sex_man. Any other value or a missing author clears
        // the image so a reused view shows no icon.
        if (blog.author != null && blog.author?.sex == 2) {
            itemView.findViewById<ImageView>(R.id.blogItemSex).setImageResource(R.mipmap.sex_women)
        } else if (blog.author != null && blog.author?.sex == 1) {
            itemView.findViewById<ImageView>(R.id.blogItemSex).setImageResource(R.mipmap.sex_man)
        } else {
            itemView.findViewById<ImageView>(R.id.blogItemSex).setImageDrawable(null)
        }
        // The line holds the first non-empty name among the blog's location, its gLocation and the
        // author's city, prefixed by the dot string. For example, with location null and gLocation
        // named "Park", the text is dot + "Park". If none is set, the text is empty.
        val timeContent = StringBuilder()

        val location = blog.location
        val gLocation = blog.gLocation
        if (location != null && !TextUtils.isEmpty(location.name)) {
            timeContent.append(itemView.context.getString(R.string.dot) + location.name)
        } else if (gLocation != null && !TextUtils.isEmpty(gLocation.name)) {
            timeContent.append(itemView.context.getString(R.string.dot) + gLocation.name)
        } else if (blog.author?.city != null && !TextUtils.isEmpty(blog.author?.city?.cityname)) {
            timeContent.append(itemView.context.getString(R.string.dot) + blog.author?.city?.cityname)
        }

        itemView.findViewById<TextView>(R.id.blogItemTime)?.setText(timeContent.toString())


    }

    private fun onAvatarClick(blog: Blog) {
        // Any playing video is stopped through the player manager before the profile screen opens.
        // author may be null when passed on.
        NiceVideoPlayerManager.instance().resumeStop()
        UserCenterActivity.startActivity(itemView.context, blog.author, blog.author?.userType)
    }

    //更多操作弹窗
    private fun onMoreClickDialog(blog: Blog, groupAdapter: GroupAdapter) {
        // The menu is built in display order. For another user's blog outside reduction mode it is
        // NotSee (unless the page is personal without showUnread), Report, then Favorite or
        // UnFavorite, plus Fold in mainChannel when the account owns the subTopic. For the
        // account's own blog it is Delete, Top or UnTop when isStick, then the favorite item. In
        // reduction mode Delete and Revert replace the favorite item.
        val items: MutableList<BlogAction> = ArrayList()
        if (blog.uid != FCAccount.mInstance.uid) { //不是本人
            if (!groupAdapter.personalPage || groupAdapter.showUnread) {
                items.add(BlogAction.NotSee)
            }
            items.add(BlogAction.Report)
        } else if (!groupAdapter.isReduction) {//本人才能删除
            items.add(BlogAction.Delete)
            if (groupAdapter.isStick) {
                if (blog.isStick) {
                    items.add(BlogAction.UnTop)
                } else {
                    items.add(BlogAction.Top)
                }
            }
        }
        if (groupAdapter.isReduction) {
            items.add(BlogAction.Delete)
            items.add(BlogAction.Revert)
        } else {
            if (blog.isFavorite) {
                items.add(BlogAction.UnFavorite)
            } else {
                items.add(BlogAction.Favorite)
            }
        }
        if (groupAdapter.mainChannel) {
            if (blog.subTopic?.ownerId == FCAccount.mInstance.uid && blog.uid != FCAccount.mInstance.uid) {
                items.add(BlogAction.Fold)
            }
        }
        // actions and colors are parallel lists. The clicked position indexes actions, and
        // dispatch matches that text with equals against each BlogAction's action.
        val actions = items.map { it.action }
        val colors = items.map { it.color }
        DialogView.createList(itemView.context, actions, colors)
                .setOnItemListener(AdapterView.OnItemClickListener { parent, view, position, id ->
                    val action = actions[position]
                    // Top and UnTop both call stick with the blog; no separate direction is
                    // passed.
                    if (action.equals(BlogAction.Top.action)) {
                        groupAdapter.blogVM?.stick(blog)
                    } else if (action.equals(BlogAction.UnTop.action)) {
                        groupAdapter.blogVM?.stick(blog)
                    } else if (action.equals(BlogAction.Delete.action)) {
                        // Outside reduction mode a confirm dialog comes before deleteBlog. In
                        // reduction mode wasteAction runs at once with code 1, while Revert uses
                        // code 2.
                        if (!groupAdapter.isReduction) {
                            DialogView.create(itemView.context)
                                    .setContentOnly(itemView.context?.getString(R.string.action_delete_blog_tip))
                                    .setListener(object : DialogView.DialogOnClickListener{
                                        override fun onDialogClick(isCancel: Boolean, editContent: String?) {
                                            if (!isCancel){groupAdapter.blogVM?.deleteBlog(blog)}
                                        }
                                    })
                                    .show()
                        } else {
                            groupAdapter.recycleVM?.wasteAction(blog, 1)
                        }

                    } else if (action.equals(BlogAction.Report.action)) {
                        // The report text is limited to 50 characters. The report is sent and the
                        // progress bar shown only when the dialog is not cancelled.
                        DialogView.create(itemView.context).setTitles(R.string.blog_report_title)
                                .setEdit(true)
                                .setEditMaxLength(50)
                                .setDelayShow(500)
                                .setListener(object : DialogView.DialogOnClickListener{
                                    override fun onDialogClick(isCancel: Boolean, editContent: String?) {
                                        if (!isCancel) {
                                            groupAdapter.blogVM?.reportBlog(blog, editContent)
                                            groupAdapter.mContext?.showProgressBar()
                                        }
                                    }
                                }).show()
                    } else if (action.equals(BlogAction.Dislike.action)) {
                        groupAdapter.blogVM?.onDontLike(blog.id)
                    } else if (action.equals(BlogAction.Fold.action)) {
                        // blog.uid must be non-null for folding, or the !! throws.
                        groupAdapter.blogVM?.onFlodBlog(blog.id, blog.uid!!)
                    } else if (action.equals(BlogAction.NotSee.action)) {
                        DialogView.create(itemView.context)
                                .setContentOnly(itemView.context?.getString(R.string.action_nosea_blog_sure))
                                .setListener(object : DialogView.DialogOnClickListener{
                                    override fun onDialogClick(isCancel: Boolean, editContent: String?) {
                                        // The blog is hidden only after the user confirms;
                                        // cancelling the dialog does nothing.
                                        if (!isCancel){groupAdapter.blogVM?.noSeaBlog(blog) }
                                    }
                                })
                                .show()
                    } else if (action.equals(BlogAction.Revert.action)) {
                        groupAdapter.recycleVM?.wasteAction(blog, 2)
                    } else if (action.equals(BlogAction.Favorite.action)) {
                        groupAdapter.blogVM?.favoriteBlog(blog)
                    } else if (action.equals(BlogAction.UnFavorite.action)) {
                        groupAdapter.blogVM?.unFavoriteBlog(blog)
                    }
                }).show()
    }

}
