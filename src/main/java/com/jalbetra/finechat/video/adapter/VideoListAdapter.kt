/*
 * Drives a paged, full-screen video list of blog posts through VideoPlayAdapter, whose
 * onPageSelected callback marks which NiceVideoPlayer is current. setData and addEnd fill the
 * list, dropping posts whose id was already added, and binding wires each page's player, comment
 * bar and tap handling. Autoplay state is kept in autoPlayable and autoPlayFirst: the first page
 * waits for a tap, and any later page selection or tap turns autoplay on for good. resumePlay and
 * pause act only on currentPlayer, and the init block shows a toast when the report call of blogVM
 * succeeds.
 */
package com.jalbetra.finechat.video.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView

import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.player.nice.NiceVideoPlayer
import com.dorritra.framework.view.CusToast
import com.jalbetra.finechat.App
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.audio.AudioService
import com.jalbetra.finechat.base.audio.AudioServiceHelper
import com.jalbetra.finechat.blog.vm.BlogVM
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.video.view.VideoPlayAdapter

class VideoListAdapter(val blogVM: BlogVM, val lifecycle: LifecycleOwner) : VideoPlayAdapter<VideoHoler>() {
    private var blogs: MutableList<Blog> = ArrayList()
    /**
     * Ids already in blogs; cleared together with blogs in setData so the two stay in step.
     */
    private var idSet: MutableSet<Long> = LinkedHashSet()
    /**
     * Starts false and is only ever set to true, by selecting a page past index 0 or by a single
     * tap that starts playback.
     */
    private var autoPlayable = false
    /**
     * Set by setData so the next bind of position 0 starts playing, but only once autoPlayable is
     * already true.
     */
    private var autoPlayFirst = false
    var currentPlayer: NiceVideoPlayer? = null
        private set
    var currentIndex = 0
        private set
    var isShowBottomCommentView = false
    private var lastClickTime: Long = 0
    private var clickRunnable: Runnable? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoHoler {
        val linearLayout: View =
            View.inflate(parent.context, R.layout.feed_video_item, null)
        val layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        linearLayout.layoutParams = layoutParams
        return VideoHoler(linearLayout, blogVM, lifecycle)
    }

    override fun onPageSelected(itemPosition: Int, itemView: View) {
        currentPlayer = itemView.findViewById(R.id.blogVideoView)
        currentIndex = itemPosition
        // Example: the first selection of page 0 leaves the player idle; selecting page 2 turns
        // autoplay on, and every page selected after that starts on its own.
        if (itemPosition > 0) {
            autoPlayable = true
        }
        if (autoPlayable) {
            itemView.findViewById<NiceVideoPlayer>(R.id.blogVideoView).start()
        }
        // Other screens learn the author of the visible page; nothing is posted when the author is
        // null.
        blogs[itemPosition].author?.let { LiveEventBus.get<Any>("EVENT_FEED_VIDEO_LIST_PAGE_SELECT").post(it) }
    }

    override fun getItemCount(): Int {
        return blogs.size
    }

    override fun onBindViewHolder(holder: VideoHoler, position: Int) {
        val blog = blogs[position]
        // Pages without a video are cleared and hidden, and the early return leaves them with no
        // tap handling.
        if (blog.video ==null){
            holder.itemView.findViewById<NiceVideoPlayer>(R.id.blogVideoView).release()
            holder.itemView.findViewById<NiceVideoPlayer>(R.id.blogVideoView).setUp(null, null)
            holder.itemView.setOnClickListener(null)
            holder.itemView.visibility = View.INVISIBLE
            return
        }
        holder.itemView.visibility = View.VISIBLE
        holder.bind(blog, position)

        // Releasing before any start means a recycled player never keeps playing the previous
        // post's video.
        holder.itemView.findViewById<NiceVideoPlayer>(R.id.blogVideoView).release()

        if (autoPlayable && autoPlayFirst && position == 0) {
            currentPlayer = holder.itemView.findViewById(R.id.blogVideoView)
            autoPlayFirst = false
            holder.itemView.findViewById<NiceVideoPlayer>(R.id.blogVideoView).start()
        }
        if (!autoPlayable && position == 0) {
            holder.controller.getRestartButton().visibility = View.VISIBLE
        }
        if (isShowBottomCommentView) {
            holder.itemView.findViewById<TextView>(R.id.ivChat2).visibility = View.VISIBLE
        }else{
            holder.itemView.findViewById<TextView>(R.id.ivChat2).visibility = View.GONE
        }
        holder.itemView.setOnClickListener {
            // Two taps within 500 ms count as a double tap. The single-tap action waits 200 ms, so
            // a second tap that comes 300 ms after the first still likes the post, but the pause
            // or resume has already run.
            if (System.currentTimeMillis() - lastClickTime < 500) {
                //双击操作
                if (clickRunnable != null) {
                    holder.itemView.removeCallbacks(clickRunnable)
                }
                // A double tap only likes; it never unlikes a post whose likeTime is already set.
                if (blog.likeTime == 0L) {
                    holder.itemView.findViewById<ImageView>(R.id.ivLike).performClick()
                }
            } else {
                clickRunnable = Runnable {
                    val player: NiceVideoPlayer =
                        holder.itemView.findViewById(R.id.blogVideoView)
                    if (player.isPlaying) {
                        //正在播放  点击暂停
                        holder.itemView.findViewById<NiceVideoPlayer>(R.id.blogVideoView)
                            .pause()
                        holder.controller.getRestartButton().visibility = View.VISIBLE
                    } else {
                        if (!autoPlayable) {
                            LiveEventBus.get<Any>("EVENT_FEED_VIDEO_LIST_HIDE_PLAY_BTN")
                                .post("EVENT_FEED_VIDEO_LIST_HIDE_PLAY_BTN")
                        }
                        autoPlayable = true
                        // resumePlay acts on currentPlayer, which is the page last selected or
                        // auto-started, not necessarily the player read from this holder.
                        resumePlay()
                        holder.controller.getRestartButton().visibility = View.GONE
                    }
                }
                holder.itemView.postDelayed(clickRunnable, 200)
            }
            // Updated after every tap, so the time is always measured from the tap just before.
            lastClickTime = System.currentTimeMillis()
        }
    }

    //加载更多
    fun addEnd(blogs: List<Blog>) {
        val oldSize = this.blogs.size
        // 去重
        blogs.forEach {
            if (idSet.add(it.id)){
                this.blogs.add(it)
            }
        }

        val dataCount = this.blogs.size
        if (oldSize == 0) {
            notifyDataSetChanged()
        } else {
            // Example: three posts held and two new unique ids arrive, giving
            // notifyItemRangeInserted(3, 2); when every id is a duplicate the count is 0.
            notifyItemRangeInserted(oldSize, dataCount - oldSize)
        }
    }

    fun setData(blogs: List<Blog>) {
        this.blogs.clear()
        idSet.clear()
        addEnd(blogs)
        // Set after addEnd; rows are bound after this method returns, so the first bind of
        // position 0 still sees the flag.
        autoPlayFirst = true
    }

    init {
        blogVM.reportResp.observe(lifecycle) {
            if (it != null && it.error == null) {
                CusToast.txt(R.string.action_report_success)
            }
        }
    }

    fun resumePlay() {
        // Background audio is paused before video playback is resumed.
        if (AudioServiceHelper.getMusicService() != null) {
            AudioService.startCommand(App.instance(), "CMD_PAUSE")
        }
        if (autoPlayable) {
            currentPlayer?.apply {
                // A paused player is resumed with restart and any other state with start; nothing
                // happens while autoplay is off or no page has a player yet.
                if (this.isPaused) {
                    this.restart()
                } else {
                    this.start()
                }
            }
        }
    }

    fun pause() {
        currentPlayer?.apply {
            this.pause()
        }
    }


}
