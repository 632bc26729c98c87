/*
 * Binds the footer row of a blog item in a grouped list: the like button with its count and
 * selected state, a view-count or chat entry that depends on whether the current account wrote the
 * blog, and the relative creation time. The holder remembers the blog it last showed in lastBlog.
 * Three observers set up in init update or redraw that blog when a like result or an event-bus
 * message arrives with a matching id. bind reports a view to BlogVM for blogs the user does not
 * own, then draws the three parts. Taps run a scale animation and a like request, or open the
 * state or chat screen.
 */
package com.jalbetra.finechat.base.adapter.vh.child

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Parcelable
import android.view.View
import android.widget.TextView

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.extension.getDimensionPixelSize
import com.dorritra.framework.extension.setDrawableLeft
import com.dorritra.framework.player.nice.NiceVideoPlayerManager
import com.dorritra.framework.utils.DateUtils
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.adapter.vh.GroupAdapter
import com.jalbetra.finechat.base.adapter.vh.group.ChildVH
import com.jalbetra.finechat.base.util.CountUtils
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.blog.ui.BlogStateActivity
import com.jalbetra.finechat.blog.vm.BlogVM
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.message.ui.ChatDetailActivity
import com.jalbetra.finechat.mine.model.User

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The observers are tied to lifecycleOwner, not to this holder, so they keep running while the
 * owner is active, even after the holder is rebound to another blog. groupAdapter.page is passed
 * along with every view and like request.
 */
class BlogFooterVH(
    itemView: View,
    lifecycleOwner: LifecycleOwner,
    val blogVM: BlogVM,
    val groupAdapter: GroupAdapter
) : ChildVH(itemView) {

    /**
     * The blog most recently bound or received from the event bus. The observers act only when an
     * incoming blog has the same id, so a result for another row is ignored.
     */
    private var lastBlog: Blog? = null
    init {
        // A result with null data is dropped. On an id match, the like text and selected state are
        // redrawn the same way giveALike draws them. likeCount and likeTime are also copied into
        // lastBlog, so a later redraw from lastBlog shows the liked state.
        blogVM.actionResult.observe(lifecycleOwner, Observer<LiveResult<Blog>> {
            val data = it?.data ?: return@Observer
            if (lastBlog != null && lastBlog!!.id == data.id) {
                if (data.likeCount > 0) {
                    itemView.findViewById<TextView>(R.id.blogItemLike)?.text =
                        CountUtils.getShortCount(data.likeCount, 0)
                } else {
                    itemView.findViewById<TextView>(R.id.blogItemLike)?.text = null
                }
                itemView.findViewById<TextView>(R.id.blogItemLike)?.isSelected = data.likeTime != 0L
                lastBlog?.likeCount = data.likeCount
                lastBlog!!.likeTime = data.likeTime
            }
        })
        // The payload is cast to Blog. On an id match, only the like fields are copied, and then
        // all three parts are redrawn from lastBlog in the same order that bind uses.
        LiveEventBus.get<Any>("EVENT_IS_STICK_STATUS_CHANGE").observe(lifecycleOwner, Observer {
            it?.let {
                if (lastBlog != null && this.lastBlog!!.id == (it as Blog).id) {
                    this.lastBlog!!.likeCount = it.likeCount
                    this.lastBlog!!.likeTime = it.likeTime
                    this.beViewedStatistics(this.lastBlog!!)
                    this.giveALike(this.lastBlog!!)
                    this.blogCreateTime(this.lastBlog!!)
                }
            }
        })
        // This sets lastBlog only while it is still null and redraws nothing. Once bind has run,
        // this event no longer changes it.
        LiveEventBus.get<Any>("EVENT_STICK_STATUS_BLOG_").observe(lifecycleOwner, Observer {
            it?.let {
                if (this.lastBlog == null) {
                    this.lastBlog= it as Blog
                }
            }
        })
    }

    /**
     * lastBlog is set first so that the observers match this blog from now on. The uid check is
     * case-sensitive (ignoreCase is false), and a view is reported only when the account uid
     * differs from blog.uid.
     */
    override fun bind(postion: Int, blog: Blog) {
        lastBlog = blog
        if (!FCAccount.mInstance.uid.equals(blog.uid, false)) {
            blogVM.view(blog, groupAdapter.page)
        }
        beViewedStatistics(blog)
        giveALike(blog)
        blogCreateTime(blog)
    }
    /**
     * A count of 0 or less clears the text so that only the icon shows. The button is selected
     * whenever likeTime is nonzero. This also sets the time label and the view-count tap, which
     * blogCreateTime then sets again.
     */
    private fun giveALike(blog: Blog) {
        if (blog.likeCount > 0) {
            itemView.findViewById<TextView>(R.id.blogItemLike)?.text =
                CountUtils.getShortCount(blog.likeCount, 0)
        } else {
            itemView.findViewById<TextView>(R.id.blogItemLike)?.text =
                null
        }
        itemView.findViewById<TextView>(R.id.blogItemLike)?.isSelected = blog.likeTime != 0L
        // The pivot is set to the center before scaling, so the button grows in place. For
        // example, a width of 80 px gives pivotX 40.
        itemView.findViewById<TextView>(R.id.blogItemLike)?.setOnClickListener { v ->
            val set = AnimatorSet()
            itemView.findViewById<TextView>(R.id.blogItemLike).pivotX =
                    (itemView.findViewById<TextView>(R.id.blogItemLike).width / 2).toFloat()
            itemView.findViewById<TextView>(R.id.blogItemLike).pivotY =
                (itemView.findViewById<TextView>(R.id.blogItemLike).height / 2).toFloat()
            val holderX =
                ObjectAnimator.ofFloat(itemView.findViewById<TextView>(R.id.blogItemLike), "scaleX", 1.3f)
            val holderY =
                ObjectAnimator.ofFloat(itemView.findViewById<TextView>(R.id.blogItemLike), "scaleY", 1.3f)
            set.duration = 200
            set.play(holderY).with(holderX)
            set.start()
            // The request is sent as soon as the grow animation starts. The new count and selected
            // state arrive later through the actionResult observer, not from this click.
            blogVM.like(blog, groupAdapter.page)
            // scale the like button back to normal after the press animation
            GlobalScope.launch(Dispatchers.Main) {
                // Waits the same 200 ms as the grow animation, then uses a new set to scale
                // back to 1.0.
                delay(200)
                val holderX = ObjectAnimator.ofFloat(
                        itemView.findViewById<TextView>(R.id.blogItemLike),
                    "scaleX", 1.0f
                )
                val holderY = ObjectAnimator.ofFloat(
                    itemView.findViewById<TextView>(R.id.blogItemLike),
                    "scaleY", 1.0f
                )
                val set = AnimatorSet()
                set.duration = 200
                set.play(holderY).with(holderX)
                set.start()
            }
        }
        // isNotBlank already rules out an empty string, so the label is hidden exactly when the
        // relative time string is blank.
        val createTime = DateUtils.getAfterTimeStr(blog.createTime)
        if (createTime.isNotBlank() && createTime.isNotEmpty()) {
            itemView.findViewById<TextView>(R.id.tvBlogTime)?.visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.tvBlogTime)?.text = createTime
        } else {
            itemView.findViewById<TextView>(R.id.tvBlogTime)?.visibility = View.GONE
        }
        // resumeStop is called on the shared player before the state screen opens. The blog is
        // passed under "EXTRA_BLOG" through a Parcelable cast.
        itemView.findViewById<TextView>(R.id.blog_view_count)?.setOnClickListener {
            NiceVideoPlayerManager.instance().resumeStop()
            val context = itemView.context
            val intent = Intent(context, BlogStateActivity::class.java)
            intent.putExtra("EXTRA_BLOG", blog as Parcelable)
            itemView.context?.startActivity(intent)
        }
    }
    /**
     * This repeats the time-label and view-count-tap logic from giveALike, so calling it after
     * giveALike leaves the same result.
     */
    private fun blogCreateTime(blog: Blog) {
        val createTime = DateUtils.getAfterTimeStr(blog.createTime)
        if (createTime.isNotBlank() && createTime.isNotEmpty()) {
            itemView.findViewById<TextView>(R.id.tvBlogTime)?.visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.tvBlogTime)?.text = createTime
        } else {
            itemView.findViewById<TextView>(R.id.tvBlogTime)?.visibility = View.GONE
        }
        itemView.findViewById<TextView>(R.id.blog_view_count)?.setOnClickListener {
            NiceVideoPlayerManager.instance().resumeStop()
            val context = itemView.context
            val intent = Intent(context, BlogStateActivity::class.java)
            intent.putExtra("EXTRA_BLOG", blog as Parcelable)
            itemView.context?.startActivity(intent)
        }
    }
    /**
     * "Author" here means blog.author?.uid equals the account uid. A null author gives null on the
     * left side, so it counts as an author only if the account uid is also null.
     */
    private fun beViewedStatistics(blog: Blog) {
        if (blog.author?.uid == FCAccount.mInstance.uid) {
            itemView.findViewById<TextView>(R.id.blog_chat)
                ?.setDrawableLeft(R.mipmap.ic_blog_view_count)
            if (blog.viewCount > 0) {
                if (blog.viewCount > 0) {
                    itemView.findViewById<TextView>(R.id.blog_chat)?.text =
                       CountUtils.getShortCount(blog.viewCount, 0)
                } else {
                    itemView.findViewById<TextView>(R.id.blog_chat)?.text = null
                }
            } else {
                itemView.findViewById<TextView>(R.id.blog_chat)?.text = ""
            }
        } else {
            itemView.findViewById<TextView>(R.id.blog_chat)
                ?.setDrawableLeft(R.mipmap.tab_icon_chat_def)
            itemView.findViewById<TextView>(R.id.blog_chat)?.visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.blog_chat)?.text = null
        }
        // This block runs after the one above and overwrites its icon and text. For the author,
        // the text therefore always ends as getShortCount(viewCount, 0), even when viewCount is 0.
        // For others it ends as null.
        if (blog.author?.uid == FCAccount.mInstance.uid) {
            val viewCount = CountUtils.getShortCount(blog.viewCount, 0)
            itemView.findViewById<TextView>(R.id.blog_chat)
                ?.setDrawableLeft(R.mipmap.ic_blog_view_count)
            itemView.findViewById<TextView>(R.id.blog_chat)?.text = viewCount
        } else {
            itemView.findViewById<TextView>(R.id.blog_chat)?.setDrawableLeft(R.mipmap.tab_icon_chat_def)
            itemView.findViewById<TextView>(R.id.blog_chat)?.text = null
        }
        // A tap opens the state page for the author and the chat with the author for others. A
        // null author opens no chat.
        itemView.findViewById<TextView>(R.id.blog_chat)?.setOnClickListener {
            if (blog.author?.uid == FCAccount.mInstance.uid) {
                NiceVideoPlayerManager.instance().resumeStop()
                BlogStateActivity.startActivity(itemView.context!!, blog)
            } else {
                NiceVideoPlayerManager.instance().resumeStop()
                blog.author?.let { ChatDetailActivity.startActivity(itemView.context!!, it, blog, false, true) }
            }
        }
        // When the text is null or empty, the drawable padding is set to 0 so the icon-only entry
        // is not pushed aside by a gap. Otherwise the margin4 dimension separates the icon from
        // the count.
        if (null == itemView.findViewById<TextView>(R.id.blog_chat).text || itemView.findViewById<TextView>(R.id.blog_chat).text.isEmpty()) {
            itemView.findViewById<TextView>(R.id.blog_chat).compoundDrawablePadding = 0
        } else {
            itemView.findViewById<TextView>(R.id.blog_chat).compoundDrawablePadding =
                itemView.getDimensionPixelSize(R.dimen.margin4)
        }
    }
}
