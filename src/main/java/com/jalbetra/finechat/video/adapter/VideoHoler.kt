/*
 * A RecyclerView view holder for one item of a full-screen video feed: it ties a video player,
 * avatar, follow button, chat, like, report menu, location and caption to a single Blog. bind
 * stores that Blog in lastBlog, and the observers registered in init compare each incoming result
 * against lastBlog, so only the item on screen refreshes its follow button or like icon. The
 * controller's progress callback sends a play record to blogVM once per Blog and marks it so later
 * ticks skip it. startPlay only starts the player, so bind must run first to give the player a
 * URL.
 */
package com.jalbetra.finechat.video.adapter

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SpanUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.extension.loadImageCircle
import com.dorritra.framework.extension.resize
import com.dorritra.framework.image.ImageLoadUtil
import com.dorritra.framework.player.nice.DouyinVideoPlayerController
import com.dorritra.framework.player.nice.NiceVideoPlayer
import com.dorritra.framework.utils.Utils
import com.dorritra.framework.view.DialogView
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.adapter.vh.group.BlogAction
import com.jalbetra.finechat.base.bus.events.FriendChangeEvent
import com.jalbetra.finechat.blog.vm.BlogVM
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.message.ui.ChatDetailActivity
import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.video.cache.PreloadManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class VideoHoler(itemView: View,
                 val blogVM: BlogVM,
                 val lifecycle: LifecycleOwner) :
    RecyclerView.ViewHolder(itemView) {

    /**
     * The Blog currently shown; it stays null until bind receives a blog that has a video, and it
     * is set even when that blog has no author.
     */
    private var lastBlog: Blog? = null
    val controller = object : DouyinVideoPlayerController(itemView.context) {
        override fun updateProgress() {
            super.updateProgress()
            lastBlog?.let {
                if (!it.playRecorded) {
                    // Fraction of the video played; for example, 2000 ms of a 3000 ms video gives
                    // 0.667, which passes the half test even though it is under three seconds.
                    var progress = mNiceVideoPlayer.currentPosition * 1f / mNiceVideoPlayer.duration
                    //记录播放记录，时长超过3s，或者时长大于视频一半
                    if (mNiceVideoPlayer.currentPosition > 3000 || progress > 0.5f) {
                        blogVM.addPlayRecord(lastBlog!!.id)
                        // The flag lives on the Blog object, so rebinding the same instance does
                        // not send a second record.
                        lastBlog!!.playRecorded = true
                    }
                }
            }

        }
    }

    /**
     * Setup runs once per holder: the cover image fills the player and is fitted inside it, and
     * the player loops and does not resume a saved position; bind releases the player before each
     * new setUp.
     */
    init {
        controller.imageView().resize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        controller.imageView().scaleType = ImageView.ScaleType.FIT_CENTER
        itemView.findViewById<NiceVideoPlayer>(R.id.blogVideoView).setController(controller)
        itemView.findViewById<NiceVideoPlayer>(R.id.blogVideoView).setAutoRelease(false)
        itemView.findViewById<NiceVideoPlayer>(R.id.blogVideoView).setAutoLoop(true)
        itemView.findViewById<NiceVideoPlayer>(R.id.blogVideoView).continueFromLastPosition(false)

        // Observers are bound to the lifecycle owner rather than to this holder, so every holder
        // created keeps listening; the equality check against lastBlog keeps each holder reacting
        // only to its own item.
        blogVM.actionResult.observe(lifecycle) {
            if (it?.data == null) return@observe
            if (lastBlog != null && it.data == lastBlog) {
                bindLike(lastBlog!!)
            }
        }
        LiveEventBus.get<Any>("EVENT_FRIEND_CHANGE")
            .observe(
                lifecycle
            ) { o ->
                if (o != null) {
                    // Any non-null payload on this key is cast to FriendChangeEvent, so a payload
                    // of another type throws ClassCastException.
                    val event = o as FriendChangeEvent
                    if (lastBlog?.author?.uid == event.friendUid) {
                        lastBlog?.author?.isContact = event.isContact
                        bindAdd(lastBlog?.author!!)
                    }
                }
            }
        // Every holder hides its restart button on any post to this key; the payload is ignored.
        LiveEventBus.get<Any>("EVENT_FEED_VIDEO_LIST_HIDE_PLAY_BTN")
            .observe(lifecycle) { o ->
                controller.getRestartButton().visibility = View.GONE
            }

        // A match on the blog's uid marks the author as a contact, and bindAdd then hides the
        // follow button.
        blogVM.flowUser.observe(lifecycle) {
            if (it.data == lastBlog?.uid) {
                lastBlog?.author?.isContact = true
                bindAdd(lastBlog?.author!!)
            }
        }

    }

    fun bind(blog: Blog, position: Int) {
        // A blog without a video leaves the holder untouched, including lastBlog.
        blog.video ?: return
        // Binding the same blog again returns early, so scrolling back does not reset the player
        // or the listeners.
        if (lastBlog == blog) return
        this.lastBlog = blog
        // With no author, lastBlog is already updated but the views still show the previous item.
        val author = blog.author ?: return
        ImageLoadUtil.loadImage(blog.video!!.coverUrl, controller.imageView())
        // Release stops the previous item's playback before the new URL is set; setUp does not
        // start playback, startPlay does.
        itemView.findViewById<NiceVideoPlayer>(R.id.blogVideoView).release()
        itemView.findViewById<NiceVideoPlayer>(R.id.blogVideoView).setUp(blog.video!!.fileUrl, null)
        // The preload task is keyed by adapter position; a null fileUrl throws here.
        PreloadManager.getInstance(itemView.context).addPreloadTask(blog.video!!.fileUrl!!, position)
        itemView.findViewById<ImageView>(R.id.ivAvatar).loadImageCircle(blog.author?.smallAvatar)
        bindAdd(author)
        // blogVM.follow is called only when Utils.isFastClick() returns true.
        itemView.findViewById<ImageButton>(R.id.ivAdd).setOnClickListener {
            if (Utils.isFastClick()) {
                blogVM.follow(blog.uid!!, "")
            }
        }
        // The avatar and the user name both post the same event, with the key string itself as the
        // payload.
        itemView.findViewById<ImageView>(R.id.ivAvatar).setOnClickListener { LiveEventBus.get<Any>("EVENT_FEED_VIDEO_LIST_AVATAR_CLICK").post(
            "EVENT_FEED_VIDEO_LIST_AVATAR_CLICK"
        ) }
        if (author.isSelf()) {
            itemView.findViewById<ImageView>(R.id.ivChat).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.ivChat2).visibility = View.GONE
        } else {
            itemView.findViewById<ImageView>(R.id.ivChat).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.ivChat2).visibility = View.VISIBLE
        }
        itemView.findViewById<ImageView>(R.id.ivChat).setOnClickListener { ChatDetailActivity.startActivity(itemView.context, blog.author!!, blog, autoKeyBoard = true) }
        itemView.findViewById<TextView>(R.id.ivChat2).setOnClickListener { ChatDetailActivity.startActivity(itemView.context, blog.author!!, blog, autoKeyBoard = true) }
        bindLike(blog)
        itemView.findViewById<ImageView>(R.id.ivLike).setOnClickListener {
            blogVM.like(blog)
            startLikeAnimation()
        }
        itemView.findViewById<ImageView>(R.id.ivMore).setOnClickListener {
            val list = mutableListOf(BlogAction.Report.action)
            val colors = mutableListOf(BlogAction.Report.color)
            // Report is the only entry, so the list index always maps to it.
            DialogView.createList(itemView.context, list, colors).setOnItemListener { adapterView, view, position, l ->
                if (list[position] == BlogAction.Report.action) {
                    val dialog = DialogView.create(itemView.context)
                        .setTitles(R.string.blog_report_title)
                        .setEdit(true)
                        .setDelayShow(500)
                        .setEditMaxLength(50)
                    // The report is sent only when the dialog is confirmed; the entered text is
                    // capped at 50 characters.
                    dialog.setListener { isCancel, msg ->
                        if (!isCancel) {
                            blogVM.reportBlog(blog, msg)
                        }
                    }.show()
                }
            }.show()
        }
        // Location priority is blog.location name, then gLocation name, then the author's city
        // name, and the first non-empty one wins; for example, a null location with gLocation
        // named "Park" shows "Park".
        var location = ""
        if (blog.location != null && !TextUtils.isEmpty(blog.location.name)) {
            location += blog.location.name
        } else if (blog.gLocation != null && !TextUtils.isEmpty(blog.gLocation.name)) {
            location += blog.gLocation.name
        } else if (blog.author?.city != null) {
            val cityName = blog.author?.city?.cityname
            if (!TextUtils.isEmpty(cityName)) {
                location += blog.author?.city?.cityname
            }
        }
        // A blank result hides the address view so that a stale value from a recycled item is not
        // shown.
        if (location.isNotBlank()) {
            itemView.findViewById<TextView>(R.id.tvUserAddr).text = location
            itemView.findViewById<TextView>(R.id.tvUserAddr).visibility = View.VISIBLE
        } else {
            itemView.findViewById<TextView>(R.id.tvUserAddr).visibility = View.GONE
        }
        // For example, remarkOrName "Amy" with disStr "1.2km" gives "@Amy · 1.2km", and an empty
        // disStr gives "@Amy".
        var remark = "@" + author.remarkOrName
        val dis = author.disStr
        if (dis.isNotEmpty()) {
            remark += " · "
            remark += dis
        }
        itemView.findViewById<TextView>(R.id.tvUserName).text = remark
        itemView.findViewById<TextView>(R.id.tvUserName).setOnClickListener { LiveEventBus.get<Any>("EVENT_FEED_VIDEO_LIST_AVATAR_CLICK").post(
            "EVENT_FEED_VIDEO_LIST_AVATAR_CLICK"
        ) }
        var title = blog.title
        var desc = blog.desc
        var desWithTitle: CharSequence = ""
        // Title and description are joined with no separator; for example, title "Hi" and desc
        // "there" give "Hithere", with the first two characters in bold.
        if (title.isNullOrEmpty()) {
            desWithTitle = desc ?: ""
        } else {
            var s = "$title${desc ?: ""}"
            val spannableString = SpannableString(s)
            spannableString.setSpan(StyleSpan(Typeface.BOLD), 0, title!!.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            desWithTitle = spannableString
        }
        itemView.findViewById<TextView>(R.id.tvUserDesc).text = desWithTitle
        SpanUtils.with(itemView.findViewById<TextView>(R.id.tvUserDesc)).setSpans()
    }

    private fun bindAdd(author: User) {
        // The follow button shows only for other users who are not contacts, and its icon depends
        // on isMale.
        if (!author.isContact && !author.isSelf()) {
            itemView.findViewById<ImageButton>(R.id.ivAdd).visibility = View.VISIBLE
            val resId = if (author.isMale) R.mipmap.ic_video_list_add_male else R.mipmap.ic_video_list_add_female
            itemView.findViewById<ImageButton>(R.id.ivAdd).setImageResource(resId)
        } else {
            itemView.findViewById<ImageButton>(R.id.ivAdd).visibility = View.GONE
        }
    }

    private fun bindLike(blog: Blog) {
        // A non-zero likeTime counts as liked; the count is shown as a plain number.
        if (blog.likeTime != 0L) {
            itemView.findViewById<ImageView>(R.id.ivLike).setImageResource(R.mipmap.video_collection_click)
        } else {
            itemView.findViewById<ImageView>(R.id.ivLike).setImageResource(R.mipmap.video_collection)
        }
        itemView.findViewById<TextView>(R.id.tvLikeCount).text = blog.likeCount.toString()
    }

    /**
     * This is a two-phase pop. The icon grows to 1.3 over 200 ms around its centre, then after 200
     * ms a new AnimatorSet shrinks it back to 1.
     */
    fun startLikeAnimation() {
        val animatorSet = AnimatorSet()
        // The pivot comes from the current measured size, so it is zero if the view has not been
        // laid out yet.
        itemView.findViewById<ImageView>(R.id.ivLike).pivotX = (itemView.findViewById<ImageView>(R.id.ivLike).width / 2).toFloat()
        itemView.findViewById<ImageView>(R.id.ivLike).pivotY = (itemView.findViewById<ImageView>(R.id.ivLike).height / 2).toFloat()
        val scaleBigX = ObjectAnimator.ofFloat(itemView.findViewById<ImageView>(R.id.ivLike), "scaleX", 1.3f)
        val scaleBigY = ObjectAnimator.ofFloat(itemView.findViewById<ImageView>(R.id.ivLike), "scaleY", 1.3f)
        animatorSet.duration = 200
        animatorSet.play(scaleBigY).with(scaleBigX)
        animatorSet.start()
        GlobalScope.launch(Dispatchers.Main) {
            delay(200)
            // Each animator is given only a target value, so it starts from the view's current
            // scale and the shrink begins from wherever the growth reached.
            val scaleX = ObjectAnimator.ofFloat(itemView.findViewById<ImageView>(R.id.ivLike), "scaleX", 1f)
            val scaleY = ObjectAnimator.ofFloat(itemView.findViewById<ImageView>(R.id.ivLike), "scaleY", 1f)
            val animatorSet = AnimatorSet()
            animatorSet.duration = 200
            animatorSet.play(scaleY).with(scaleX)
            animatorSet.start()
        }
    }

    /**
     * Plays the URL that bind set; the caller decides which holder plays.
     */
    fun startPlay() {
        itemView.findViewById<NiceVideoPlayer>(R.id.blogVideoView).start()
    }
}
