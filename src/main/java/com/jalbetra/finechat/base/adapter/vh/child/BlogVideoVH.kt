/*
 * Binds the video area of a blog item. It shows a goods tip icon when the blog has goods, and item
 * clicks open a dynamic-list page through StartFragmentActivity. For a blog with video, it sizes
 * the NiceVideoPlayer to screen width times a clamped aspect ratio and loads the cover. Taps on
 * the video then either jump to VideoListActivity or play inline, chosen by
 * groupAdapter.playVideoJump. The bound blog is kept in blog. play() casts the player's controller
 * to BlogVideoPlayerController, so it relies on bind having installed one for a blog with video.
 */
package com.jalbetra.finechat.base.adapter.vh.child

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.core.view.isVisible
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.extension.isNotNullAndEmpty
import com.dorritra.framework.extension.resize
import com.dorritra.framework.image.ImageLoadUtil
import com.dorritra.framework.player.nice.BlogVideoPlayerController
import com.dorritra.framework.player.nice.Clarity
import com.dorritra.framework.player.nice.NiceVideoPlayer
import com.dorritra.framework.player.nice.NiceVideoPlayerManager
import com.dorritra.framework.utils.ScreenUtil
import com.dorritra.framework.utils.Utils
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.adapter.vh.GroupAdapter
import com.jalbetra.finechat.base.adapter.vh.group.ChildVH
import com.jalbetra.finechat.base.ui.StartFragmentActivity
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.find.model.Video
import com.jalbetra.finechat.home.entity.BlogEntity
import com.jalbetra.finechat.home.ui.DynamicListFragment
import com.jalbetra.finechat.home.ui.PersionDynamicFragment
import com.jalbetra.finechat.video.VideoListActivity
import com.jalbetra.finechat.video.cache.PreloadManager
import java.util.ArrayList

/**
 * 发现或者动态里面的视频区域
 */
class BlogVideoVH(itemView: View, val groupAdapter: GroupAdapter) : ChildVH(itemView) {
    /**
     * Set from itemView.context at the start of each bind; the video branch dereferences it with
     * !!.
     */
    private var mContext: Context? = null
    /**
     * Assigned only at the end of bind, after all views are set up.
     */
    var blog: Blog? = null
    override fun bind(postion: Int, blog: Blog) {
        mContext = itemView.context
        if (blog.goodsList.isNotNullAndEmpty()){
            itemView.findViewById<ImageView>(R.id.tvTips).isVisible = true
            itemView.findViewById<ImageView>(R.id.tvTips).setOnClickListener {
                groupAdapter.showGoodsPopWindow(blog.author!!,blog.goodsList!!)
            }
        }else{
            itemView.findViewById<ImageView>(R.id.tvTips).isVisible = false
        }
        //打开动态列表页
        itemView.setOnClickListener {
            // The item opens a page only when isFastClick returns true and blogType is not 13.
            // Type-13 blogs ignore the item click.
            if (Utils.isFastClick() && blog.blogType != 13){
                // The blog is posted on this event key before the new page is started.
                LiveEventBus.get<Blog>("EVENT_STICK_STATUS_BLOG_").post(blog)
                // personalPage picks the fragment class and the title string, and is also stored
                // in the BlogEntity.
                val cls: Class<*> = if (groupAdapter.personalPage) {
                    PersionDynamicFragment::class.java
                } else {
                    DynamicListFragment::class.java
                }
                val entity =  BlogEntity(blog, null, null, groupAdapter.personalPage)
                val bundle = Bundle().apply {
                    putString("EXTRA_TITLE",if (groupAdapter.personalPage) "帖子" else "发现")
                    putParcelable("PERSION_BLOG_ENTITY", entity)
                    putSerializable("EXTRA_FRAGMENT_CLS", cls)
                }
                StartFragmentActivity.startActivity(itemView.context, bundle)

            }
        }
        blog.video?.let {video->
            //更新视频封面
            val blogVideoController = BlogVideoPlayerController(mContext!!)
            val width = ScreenUtil.getRtScreenWidth(mContext)
            val scale = videoScale(video)
            // For example, screen width 1080 and a 1080×1920 portrait video give scale 1.78. That
            // is clamped to 1.5, so the height is 1620.
            val height = (width * scale).toInt()

            itemView.findViewById<NiceVideoPlayer>(R.id.blogVideoVh)?.resize(width, height)
            itemView.findViewById<NiceVideoPlayer>(R.id.blogVideoVh)?.setController(blogVideoController)
            itemView.findViewById<NiceVideoPlayer>(R.id.blogVideoVh)?.setAutoLoop(true)
            val coverNewUrl = video.coverUrl
            val imageCover = blogVideoController.imageView().apply {
                resize(width, height)
                scaleType = ImageView.ScaleType.FIT_CENTER
                // Reassigning layoutParams goes through setLayoutParams, which requests a layout
                // pass after the resize.
                layoutParams = layoutParams
            }
            ImageLoadUtil.loadImage(coverNewUrl,imageCover)

            if (groupAdapter.playVideoJump){//是否要跳转到VideoListActivity 播放列表
                blogVideoController.setOnClickListener {
                    // The list holds only this blog, and VideoListActivity is started at index 0
                    // of it.
                    groupAdapter.videoListVM.updateList(mutableListOf(blog))
                    VideoListActivity.start(itemView.context,0)
                }
            }else{
                itemView.findViewById<NiceVideoPlayer>(R.id.blogVideoVh)?.run {
                    // The listener does nothing with the playing state.
                    setPlayingListener(object : NiceVideoPlayer.OnPLayerListener {
                        override fun onPlaying(isPlaying: Boolean) {
                        }
                    })
                    setUp(video.fileUrl, null)
                }
            }
            // The preload task is queued in both branches, for the same fileUrl that inline
            // playback uses.
            PreloadManager.getInstance(itemView.context).addPreloadTask(video.fileUrl!!,0)
        }
        this.blog = blog
    }
    fun play(mute:Boolean = true) {
        val currentPlayer: NiceVideoPlayer? = NiceVideoPlayerManager.instance().currentNiceVideoPlayer
        // If the manager's current player is another one, resumePause is called on the manager
        // before this one starts.
        if (currentPlayer != itemView.findViewById<NiceVideoPlayer>(R.id.blogVideoVh)){
            NiceVideoPlayerManager.instance().resumePause()
        }
        // Returning early here leaves mute unchanged for a player that is already running.
        if (itemView.findViewById<NiceVideoPlayer>(R.id.blogVideoVh).isPlaying) return
        itemView.findViewById<NiceVideoPlayer>(R.id.blogVideoVh).setMute(mute)
        itemView.findViewById<NiceVideoPlayer>(R.id.blogVideoVh).start()
        (itemView.findViewById<NiceVideoPlayer>(R.id.blogVideoVh).controller as BlogVideoPlayerController).showMute()
    }
    /**
     * The aspect ratio is height / width, inverted when rotate is an odd multiple of 90, then
     * clamped to [0.3, 1.5]. For example, a 1280×720 video rotated 90 gives 0.5625, which inverts
     * to 1.78 and clamps to 1.5. A negative rotate such as -90 leaves a remainder below 0, so no
     * inversion happens. Any size of 0 or less gives 1.
     */
    private fun videoScale(video: Video):Float{
        if (video.height > 0 && video.width > 0) {
            var s = video.height.toFloat() / video.width
            if (video.rotate != 0 && video.rotate % 180 > 0) {
                s = 1 / s
            }
            if (s > 1.5f) {
                s = 1.5f
            }

            if (s < 0.3f) {
                s = 0.3f
            }
            return s
        }
        return 1f
    }
    /**
     * Builds four Clarity entries, 270P through 1080P, and every entry points at the same fileUrl.
     */
    private fun getClarites(fileUrl: String):MutableList<Clarity>{
        val clarities: MutableList<Clarity> = ArrayList<Clarity>()
        clarities.add(Clarity("标清", "270P", fileUrl))
        clarities.add(Clarity("高清", "480P", fileUrl))
        clarities.add(Clarity("超清", "720P", fileUrl))
        clarities.add(Clarity("蓝光", "1080P", fileUrl))
        return clarities
    }


}
