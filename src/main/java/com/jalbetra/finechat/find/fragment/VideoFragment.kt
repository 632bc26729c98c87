/*
 * Shows a vertically paged, full-screen list of video blogs, plays one page at a time, and lays an
 * overlay of author, like, view-count, chat, report and channel controls over the page now
 * showing. Fragment arguments supply the opening blog and a starting list. The list goes into the
 * adapter, the pager scrolls to the opening blog, and ChannelVM fetches results that replace or
 * extend the adapter data. The pager layout manager's init, select and release callbacks start or
 * stop a holder's video and record its position and holder in shared fields. Every overlay click
 * reads the blog at that shared position, and the lifecycle callbacks act on that holder.
 */
package com.jalbetra.finechat.find.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.image.ImageLoadUtil
import com.dorritra.framework.utils.LogUtils
import com.dorritra.framework.utils.SystemUtils
import com.dorritra.framework.view.CusToast
import com.dorritra.framework.view.DialogView
import com.dorritra.framework.view.ListVideoView
import com.dorritra.framework.view.ViewPagerLayoutManager
import com.dorritra.framework.view.refresh.interfaces.RefreshLayout
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.blog.ui.BlogCommonFragment
import com.jalbetra.finechat.blog.ui.BlogStateActivity
import com.jalbetra.finechat.blog.vm.BlogVM
import com.jalbetra.finechat.find.adapter.VideoAdapter
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.find.vm.ChannelVM
import com.jalbetra.finechat.message.ui.ChatDetailActivity
import com.jalbetra.finechat.message.vm.FriendListVM
import com.jalbetra.finechat.user.ui.UserCenterActivity
import com.youzan.titan.TitanRecyclerView

import java.io.Serializable

import tv.danmaku.ijk.media.player.IMediaPlayer

class VideoFragment : BaseFragment(), ViewPagerLayoutManager.OnViewPagerListener {
    /**
     * The blog the screen opened on. It supplies topicId, targetId and the first beforeBid, and it
     * is the item scrolled to on start.
     */
    var blog: Blog? = null
    var pagerLayoutManager: ViewPagerLayoutManager? = null
    var videoAdapter: VideoAdapter<Blog>? = null
    /**
     * Source key forwarded to every getCommBlogVideo call. When it is null the first fetch is
     * skipped, and refresh and load-more assert it non-null.
     */
    var from: String?=null
    /**
     * subTopicId of the opening blog, passed unchanged to every fetch.
     */
    var topicId: Long = 0
    var beforeBid: Long = 0 //查看更多的时候需要

    /**
     * Adapter index of the page last passed to playVideo. Every overlay button reads its blog from
     * this index, and it starts at 0.
     */
    var position : Int = 0
    /**
     * Holder that pause, resume and stop act on. The adapter listener sets it only while it is
     * still null, and each playVideo that finds a holder replaces it.
     */
    var viewHolder: VideoViewHolder? = null
    /**
     * Starting list from the arguments. It is emptied once it has been added to the adapter in
     * onViewCreated.
     */
    var listData : ArrayList<Blog> = ArrayList<Blog>()
    /**
     * Author uid of the opening blog, used as the target of every fetch. It stays empty when no
     * blog argument was given.
     */
    var targetId : String = ""

    //防双击变量
    private var mLastClickTime: Long = 0
    private val MIN_CLICK_DELAY_TIME: Int = 200

    /**
     * ViewModels are scoped to this fragment and created lazily on first access.
     */
    private val blogVM: BlogVM by lazy { ViewModelProviders.of(this).get(BlogVM::class.java) }

    internal val channelData: ChannelVM by lazy { ViewModelProviders.of(this).get(ChannelVM::class.java) }
    private val friendListVM: FriendListVM by lazy { ViewModelProviders.of(this).get(FriendListVM::class.java) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        blog = arguments?.getParcelable("parcelable")
        // A missing "serializable" argument throws here, so callers must always pass a list, even
        // an empty one.
        val serializable: Serializable = arguments?.getSerializable("serializable") ?: throw TypeCastException("null cannot be cast to non-null type kotlin.collections.ArrayList<com.jalbetra.finechat.find.model.Blog> /* = java.util.ArrayList<com.jalbetra.finechat.find.model.Blog> */")
        this.listData = serializable as ArrayList<Blog>
        from= arguments?.getString("from")
        blog?.let {
            topicId= it.subTopicId
            // Asserted non-null, so an opening blog without an author uid makes view creation
            // throw.
            targetId= it.author?.uid!!
            beforeBid= it.id
        }
        var uid: String? = FCAccount.getMInstance().uid
        // With no logged-in uid or no "from" key, nothing is fetched and only the passed list
        // shows. The last argument is false when the passed list is non-empty and true when it is
        // empty. Refresh and load-more pass true and false in the same slot.
        if (uid != null && from != null) {
            if(listData.size>0){
                channelData.getCommBlogVideo(from!!, targetId, uid!!, topicId, null,false)
            }else {
                channelData.getCommBlogVideo(from!!, targetId, uid!!, topicId, null,true)
            }

        }
        // Full-screen mode is set before inflating. onStop clears it and onResume sets it again.
        SystemUtils.setNoStatusBarFullMode(activity, true)
        return setView(R.layout.fragment_video_view, true, true, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The overlay is filled from the opening blog before any page plays. A null blog leaves
        // the layout defaults.
        initUserInfo(blog)

        view.findViewById<ImageButton>(R.id.videoViewBack).setOnClickListener {
            activity?.finish()
        }
        pagerLayoutManager = ViewPagerLayoutManager(activity, RecyclerView.VERTICAL)
        // The adapter starts empty, and the passed list is added only after the adapter is
        // attached.
        videoAdapter =
            VideoAdapter<Blog>(activity, R.layout.fragment_video_view_item,  ArrayList<Blog>(), view.findViewById(R.id.videoViewPager))
        view.findViewById<TitanRecyclerView>(R.id.videoViewPager)?.layoutManager = pagerLayoutManager
        // Returns false, so the RecyclerView still handles every event. The listener only cuts a
        // drag short on the first page.
        view.findViewById<TitanRecyclerView>(R.id.videoViewPager)?.setOnTouchListener{ v, event ->
            when(event.getActionMasked()){
                MotionEvent.ACTION_DOWN->{}
                MotionEvent.ACTION_UP-> {
                    //如果正在滑动,并且手指放开瞬间,当前偏移是0
                    val videoViewPager = view.findViewById<TitanRecyclerView>(R.id.videoViewPager)!!
                    // Example: snapPosition 0, first child at y 0f, and canScrollVertically(1)
                    // true, so stopScroll is called. If the first child has moved, for instance y
                    // -120f, the gesture is left alone.
                    if (videoViewPager.scrollState == RecyclerView.SCROLL_STATE_DRAGGING){
                        val snapPosition = pagerLayoutManager!!.findSnapPosition()
                        if (snapPosition == 0){
                            val childAt:View = videoViewPager.getChildAt(0)
                            if (childAt.y==0f && videoViewPager.canScrollVertically(1)){
                                videoViewPager.stopScroll()
                            }
                        }
                    }
                }
            }
            false
        }
        view.findViewById<TitanRecyclerView>(R.id.videoViewPager)?.adapter = videoAdapter
        // Items are added in list order, so a list index equals its adapter position. If the
        // opening blog's id is at index 3, the pager scrolls to 3. Only the first match counts,
        // and with no match the pager stays at 0.
        videoAdapter?.addData(listData)
        for ((index, item) in listData.withIndex()) {
            if (blog != null) {
                if (blog!!.id == item.id) {
                    view.findViewById<TitanRecyclerView>(R.id.videoViewPager).scrollToPosition(index)
                    break
                }
            }
        }
        // After this the field is empty, and nothing later in this class reads it.
        listData.clear()
        videoAdapter?.setListener(object : VideoAdapter.OnVideoHolderListener {
            override fun OnResult(holder: VideoViewHolder?, postion: Int) {
                // Only the first reported holder is kept, so the lifecycle callbacks have a holder
                // even before any page is played.
                if (viewHolder == null && holder != null) {
                    viewHolder = holder
                }
            }
        })
        pagerLayoutManager?.setOnViewPagerListener(this)

        channelData.blog.observe(
            this,
            Observer { blogListRespLiveResult ->
                cancelRefresh()
                val result = blogListRespLiveResult?.data
                // A null or empty result changes nothing, and beforeBid keeps its value.
                if (result!=null && result.blogs!=null && !result!!.blogs.isNullOrEmpty()) {
                    // The next load-more cursor is the id of the last blog received. A batch
                    // ending with id 9812 makes the next onLoadMore pass 9812.
                    beforeBid = result.blogs.last().id
                    // On refresh the adapter data is replaced. Otherwise only new video blogs are
                    // appended.
                    if (channelData.isRefresh) {
                        videoAdapter?.setData(result.blogs)
                    } else {
                       var list: ArrayList<Blog> = ArrayList<Blog>()
                       result.blogs.forEach{
                           val blognew = it
                           // `none { } != false` is true when no adapter item has the same
                           // fileUrl, and also when the adapter or its data is null. Example: the
                           // adapter holds a.mp4; an incoming a.mp4 is skipped, b.mp4 is added,
                           // and blogs without a video or with an empty url are dropped.
                           if(blognew.video!=null && !TextUtils.isEmpty(blognew.video.fileUrl) && videoAdapter?.data?.none { blogori -> blogori.video!=null && blogori.video.fileUrl == blognew.video.fileUrl } != false){
                               list.add(it)
                           }
                       }
                        videoAdapter?.addData(list)
                    }
                }
            })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Click listeners are set here because requireView() needs the created view. A logged-out
        // user makes the uid assertion throw on tap.
        requireView().findViewById<ImageView>(R.id.videoViewIcon).setOnClickListener{
            // Tapping your own avatar does nothing. The check uses the page now showing.
            var id = FCAccount.getMInstance().uid!!
            var uid = videoAdapter?.getItem(position)?.uid
            if(id != uid) {
                UserCenterActivity.startActivity(
                    mActivity,
                    videoAdapter?.getItem(position)?.author,
                    videoAdapter?.getItem(position)?.author?.userType
                )
            }
        }
        requireView().findViewById<ImageButton>(R.id.videoViewAdd).setOnClickListener{
            // Adds the current author as a friend with uid and remark, both asserted non-null. An
            // author without a remark throws.
            videoAdapter?.getItem(position)?.let { it1 -> friendListVM.addFriend(it1.author?.uid!!, it1.author?.remark!!) }
        }
        // Any EVENT_FRIEND_CHANGE event, whatever its source, shows the success toast and hides
        // the add button for the page now showing.
        LiveEventBus
            .get<Any>("EVENT_FRIEND_CHANGE")
            .observe(this, Observer {
                CusToast.view(mActivity, R.layout.toast_style, R.id.toast_tv,"添加好友成功")
                var visitor: ImageButton = requireView().findViewById(R.id.videoViewAdd)
                visitor.visibility = View.GONE
            })
        requireView().findViewById<LinearLayout>(R.id.videoViewVisitor).setOnClickListener{
            val intent = Intent(context, BlogStateActivity::class.java)
            // Passes the current blog to BlogStateActivity as a Parcelable under EXTRA_BLOG.
            intent.putExtra("EXTRA_BLOG", videoAdapter?.getItem(position) as Parcelable?)
            startActivity(intent)
        }
        requireView().findViewById<LinearLayout>(R.id.videoViewLike).setOnClickListener{
            // Asserts that an item exists at the current position before liking it.
            blogVM.like(videoAdapter?.getItem(position)!!)
        }
        // Only the like count and icon are updated. A likeTime of 0 means not liked, and any other
        // value means liked.
        blogVM.actionResult.observe(
            this,
            Observer { blogLiveResult ->
                if (blogLiveResult?.data == null) return@Observer
                var visitor: TextView? = requireView().findViewById(R.id.videoViewLikeTxt)
                visitor?.setText(blogLiveResult.data.likeCount.toString())
                if (blogLiveResult.data.likeTime != 0L) {
                    requireView().findViewById<ImageView>(R.id.videoViewLikeImg).setImageResource(R.mipmap.video_collection_click)
                } else {
                    requireView().findViewById<ImageView>(R.id.videoViewLikeImg).setImageResource(R.mipmap.video_collection)
                }
            })
        requireView().findViewById<ImageView>(R.id.videoViewRecommend).setOnClickListener {
            // Chat is skipped when the current blog belongs to the logged-in user.
            if (FCAccount.getMInstance().uid.equals(videoAdapter?.getItem(position)?.uid)) {
                return@setOnClickListener
            }
            val blog: Blog? = videoAdapter?.getItem(position)
            if (blog?.author != null) {
                // Chat opens only when the blog has an author. A null context throws.
                ChatDetailActivity.startActivity(
                    context ?: throw NullPointerException()
                    , blog?.author ?: throw NullPointerException()
                    , blog!!
                )
            }
        }
        requireView().findViewById<ImageView>(R.id.videoViewRecommendForward).setOnClickListener{
            // A one-item menu. Choosing its item opens the report dialog.
            val list: List<String> = listOf("举报")
            // Reporting is skipped for the logged-in user's own current blog.
            if (FCAccount.getMInstance().uid.equals(videoAdapter?.getItem(position)?.uid)) {
                return@setOnClickListener
            }
            DialogView.createList(
                activity,
                list)
                .setOnItemListener(AdapterView.OnItemClickListener { parent, view, index, id ->
                    DialogView.create(activity)
                        .setTitles(R.string.blog_report_title)
                        .setEdit(true)
                        .setEditMaxLength(50)
                        .setListener(object : DialogView.DialogOnClickListener {
                            override fun onDialogClick(emptyEditText: Boolean, content: String?) {
                                // An empty input closes the dialog without reporting.
                                if (emptyEditText) {
                                    return
                                }
                                // Reports the blog at the position current when the dialog is
                                // confirmed, with the typed reason and the REPORT type. The
                                // progress bar stays up until the channel observer fires.
                                channelData.reportBlog(
                                    videoAdapter?.getItem(position)?.id,
                                    content,
                                    channelData.REPORT
                                )
                                showProgressBar()
                            }
                        })
                        .show()
                })
                .show()
        }
        // Every channel emission hides the progress bar. For the REPORT result nothing else is
        // done.
        channelData.channel.observe(
            this,
            Observer { resourceResource ->
                hideProgressBar()
                if (resourceResource!!.data == channelData.REPORT) {
                }
            })
        requireView().findViewById<LinearLayout>(R.id.videoViewUser).setOnClickListener{
            val blog: Blog? = videoAdapter?.getItem(position)
            val bundle = Bundle()
            val channel: String
            // Priority is location, then gLocation, then column. Both location branches send
            // locationId under EXTRA_LOCATION_ID. A blog with none of the three does nothing, and
            // a location with a null name throws.
            if (blog?.location != null) {
                channel = blog.location.name ?: throw NullPointerException()
                bundle.putLong("EXTRA_LOCATION_ID", blog.locationId)
            } else if (blog?.gLocation != null) {
                channel = blog.gLocation.name
                bundle.putLong("EXTRA_LOCATION_ID", blog.locationId)
            } else if (blog?.column != null) {
                channel = blog.column.name
                bundle.putLong("EXTRA_COLUMN_ID", blog.columnId)
            } else {
                return@setOnClickListener
            }
            CommonFragmentActivity.startActivity(
                activity!!,
                channel,
                BlogCommonFragment::class.java,
                bundle,
                null,
                null,
                null
            )
        }
    }

    /**
     * Fills the overlay from the given blog, and a null blog leaves it unchanged. It is called
     * from onViewCreated and from every playVideo.
     */
    fun initUserInfo(blog: Blog?) {
        if (blog != null) {
            ImageLoadUtil.loadImageCircle(blog.author?.img,requireView().findViewById(R.id.videoViewIcon))

            // The add button is hidden when the author is already a contact or the blog is the
            // user's own. An author whose isContact is null throws.
            if((blog.author?.isContact?:throw NullPointerException()) || FCAccount.getMInstance().uid.equals(blog?.uid, false)) {
                var add: ImageButton = requireView().findViewById(R.id.videoViewAdd)
                add.visibility = View.GONE
            } else {
                var add: ImageButton = requireView().findViewById(R.id.videoViewAdd)
                add.visibility = View.VISIBLE
            }
            var visitor: TextView = requireView().findViewById(R.id.videoViewVisitorTxt)
            visitor.setText(blog.viewCount.toString())
            // Here a likeTime above 0 counts as liked.
            if (blog.likeTime > 0) {
                requireView().findViewById<ImageView>(R.id.videoViewLikeImg).setImageResource(R.mipmap.video_collection_click)
            } else {
                requireView().findViewById<ImageView>(R.id.videoViewLikeImg).setImageResource(R.mipmap.video_collection)
            }
            var like: TextView = requireView().findViewById(R.id.videoViewLikeTxt)
            like.setText(blog.likeCount.toString())
            // The address shows the first non-empty value among the author's city name, the
            // location name and the gLocation name, and is hidden when all are empty. Example:
            // with no city and location "Park", "Park" is shown.
            if(blog?.author?.city != null && !TextUtils.isEmpty(blog?.author?.city?.cityname)) {
                requireView().findViewById<TextView>(R.id.videoViewUserAddr).setText(blog.author?.city?.cityname)
                var addr: TextView = requireView().findViewById(R.id.videoViewUserAddr)
                addr.visibility = TextView.VISIBLE
            }else if(blog?.location != null && !TextUtils.isEmpty(blog?.location!!.name)) {
                requireView().findViewById<TextView>(R.id.videoViewUserAddr).setText(blog.location.name)
                var addr: TextView = requireView().findViewById(R.id.videoViewUserAddr)
                addr.visibility = TextView.VISIBLE
            }else if(blog?.gLocation != null && !TextUtils.isEmpty(blog?.gLocation!!.name)) {
                requireView().findViewById<TextView>(R.id.videoViewUserAddr).setText(blog.gLocation.name)
                var addr: TextView = requireView().findViewById(R.id.videoViewUserAddr)
                addr.visibility = TextView.VISIBLE
            }else {
                requireView().findViewById<TextView>(R.id.videoViewUserAddr).visibility = TextView.GONE
            }
            requireView().findViewById<TextView>(R.id.videoViewUserName).setText(blog.author?.name)
            requireView().findViewById<TextView>(R.id.videoViewUserDes).setText(blog.desc)

        }
    }

    override fun onInitComplete() {
        // The initial play always targets adapter position 0.
        playVideo(0, true)
    }

    override fun onPageSelected(position: Int, isBottom: Boolean) {
        // Each selected page is played. The page left behind is stopped through onPageRelease.
        playVideo(position, false)
    }

    override fun onPageRelease(isNext: Boolean, position: Int) {//释放
        releaseVideo(position)
    }

    private fun playVideo(position: Int, isInit: Boolean) {
        // When no holder is laid out at the position, the method returns and leaves position and
        // viewHolder unchanged.
        if (requireView().findViewById<TitanRecyclerView>(R.id.videoViewPager)?.findViewHolderForLayoutPosition(position) == null) {
            return
        }
        this.position = position
        val viewHolder =  requireView().findViewById<TitanRecyclerView>(R.id.videoViewPager)?.findViewHolderForLayoutPosition(
            position) ?: throw TypeCastException("null cannot be cast to non-null type com.jalbetra.finechat.find.fragment.VideoFragment.VideoViewHolder")
        this.viewHolder = viewHolder as VideoViewHolder
        playVideo(this.viewHolder, position, isInit)
    }

    private fun playVideo(
        viewHolder: VideoViewHolder?,
        position: Int,
        isInit: Boolean
    ) {
        // Throws when the adapter has no item at the position.
        val blog: Blog? = videoAdapter?.getItem(position)?: throw TypeCastException("null cannot be cast to non-null type com.jalbetra.finechat.find.model.Blog")
        val video = blog?.video
        LogUtils.e(
            "----------viewHolder:",
            viewHolder,
            " | video:",
            video
        )
        // Starts playback only when the holder isn't already playing and the blog has a video. The
        // overlay is refreshed either way.
        if (viewHolder != null && !viewHolder.videoView.isPlaying && video != null) {
            viewHolder.videoView.setVideoPath(video.fileUrl)

            viewHolder.videoView.mediaPlayer.setOnInfoListener(
                IMediaPlayer.OnInfoListener { iMediaPlayer, what, extra ->
                    // 开始渲染画面时隐藏封面
                    if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        viewHolder.videoImg.visibility = View.INVISIBLE
                    }
                    // Returns false for every info event, after only toggling the cover.
                    false
                })
            viewHolder.videoView.setLooping(true, position) // 是否循环播放
            viewHolder.videoView.prepareAsync() // 准备播放
        }
        initUserInfo(videoAdapter?.getItem(position))
    }

    override fun onPause() {
        super.onPause()
        LogUtils.e("-----------onStop~viewHolder:", viewHolder)
        // Pause, resume and stop act only on the stored holder, that is, the last page played.
        if (viewHolder != null) {
            viewHolder!!.videoView.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        SystemUtils.setNoStatusBarFullMode(activity, true)
        if (viewHolder != null) {
            viewHolder!!.videoView.start()
        }
    }

    override fun onStop() {
        super.onStop()
        if (viewHolder != null) {
            viewHolder!!.videoView.pause()
        }
        // Full-screen mode is turned off while the fragment is stopped.
        SystemUtils.setNoStatusBarFullMode(activity, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (viewHolder != null) {
            viewHolder!!.videoView.stopPlayback()
        }
    }


    private fun releaseVideo(position: Int) {
        // Throws when the released page's holder is not laid out.
        val viewHolder = requireView().findViewById<TitanRecyclerView>(R.id.videoViewPager)?.findViewHolderForLayoutPosition(position) ?: throw TypeCastException("null cannot be cast to non-null type com.jalbetra.finechat.find.fragment.VideoFragment.VideoViewHolder")
        (viewHolder as VideoViewHolder).videoView.stopPlayback()
        // The cover is shown again so a replay displays it until rendering starts.
        viewHolder.videoImg.visibility = View.VISIBLE
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        super.onRefresh(refreshLayout)
        // Refresh passes a null cursor and true. From and uid are asserted non-null.
        channelData.getCommBlogVideo(
            from!!,
            targetId,
            FCAccount.getMInstance().uid!!,
            topicId,
            null,
            true
        )
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        super.onLoadMore(refreshLayout)
        // Load-more passes beforeBid as the cursor and false, so the observer appends deduplicated
        // blogs.
        channelData.getCommBlogVideo(
            from!!,
            targetId,
            FCAccount.getMInstance().uid!!,
            topicId,
            beforeBid,
            false
        )
    }

    /**
     * Views are looked up once per holder. playVideo and releaseVideo use videoView and videoImg.
     */
    class VideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var videoViewL: RelativeLayout = itemView.findViewById(R.id.videoViewL)
        var videoView: ListVideoView = itemView.findViewById(R.id.videoView)
        var videoImg: ImageView = itemView.findViewById(R.id.videoImg)
    }
}
