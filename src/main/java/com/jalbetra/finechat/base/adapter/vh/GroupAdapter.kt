/*
 * Drives a nested RecyclerView list where each Blog is a group (a header row or an ad slot)
 * followed by child rows picked per blog: images, video, audio, shared music, goods, title,
 * description, channel, footer and shop list. Settings flow from Builder into the secondary
 * constructor, which also subscribes to view-model results that update or remove blogs and
 * attaches scroll listeners for video playback. New pages arrive through removeDuplicate, which
 * drops repeats and interleaves ad placeholders from a DataFlowPage; updateAdList later fills
 * those placeholders using the same slot arithmetic. getChildCount builds and caches the child
 * type list on each Blog, and getChildItemViewType only reads that cache, so a group's children
 * must be counted before their types are requested. A single lazily built PopupWindow shows goods
 * and dims the window, with GoodsPopView reporting drag and close back to this adapter.
 */
package com.jalbetra.finechat.base.adapter.vh

import android.content.Context
import android.graphics.Rect
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.bytedance.sdk.openadsdk.TTAppDownloadListener
import com.bytedance.sdk.openadsdk.TTFeedAd
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseActivity
import com.dorritra.framework.extension.isNotNullAndEmpty
import com.dorritra.framework.player.nice.NiceVideoPlayer
import com.dorritra.framework.utils.ScreenUtil
import com.dorritra.framework.view.CusToast
import com.jalbetra.finechat.App
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.adapter.vh.ad.AdViewHolder
import com.jalbetra.finechat.base.adapter.vh.ad.GroupAdViewHolder
import com.jalbetra.finechat.base.adapter.vh.ad.LargeAdViewHolder
import com.jalbetra.finechat.base.adapter.vh.ad.SmallAdViewHolder
import com.jalbetra.finechat.base.adapter.vh.ad.VideoAdViewHolder
import com.jalbetra.finechat.base.adapter.vh.child.BlogAudioVH
import com.jalbetra.finechat.base.adapter.vh.child.BlogBigImageVH
import com.jalbetra.finechat.base.adapter.vh.child.BlogChannelVH
import com.jalbetra.finechat.base.adapter.vh.child.BlogDescVH
import com.jalbetra.finechat.base.adapter.vh.child.BlogEmptyVH
import com.jalbetra.finechat.base.adapter.vh.child.BlogFooterVH
import com.jalbetra.finechat.base.adapter.vh.child.BlogGoodsFoldVH
import com.jalbetra.finechat.base.adapter.vh.child.BlogGoodsVH
import com.jalbetra.finechat.base.adapter.vh.child.BlogImageFourVH
import com.jalbetra.finechat.base.adapter.vh.child.BlogImageOneVH
import com.jalbetra.finechat.base.adapter.vh.child.BlogImageThreeVH
import com.jalbetra.finechat.base.adapter.vh.child.BlogImageTwoVH
import com.jalbetra.finechat.base.adapter.vh.child.BlogShareMusicVH
import com.jalbetra.finechat.base.adapter.vh.child.BlogShopList
import com.jalbetra.finechat.base.adapter.vh.child.BlogTitleVH
import com.jalbetra.finechat.base.adapter.vh.child.BlogVideoVH
import com.jalbetra.finechat.base.adapter.vh.group.AllVH
import com.jalbetra.finechat.base.adapter.vh.group.ChildVH
import com.jalbetra.finechat.base.adapter.vh.group.GroupVH
import com.jalbetra.finechat.base.audio.AudioIjkPlayer
import com.jalbetra.finechat.base.audio.AudioService
import com.jalbetra.finechat.base.extension.setMaxFlingVelocity
import com.jalbetra.finechat.base.util.advertising.remote.DataFlowPage
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.blog.view.GoodsPopView
import com.jalbetra.finechat.blog.vm.BlogVM
import com.jalbetra.finechat.blog.vm.RecycleVM
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.mine.model.Goods
import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.video.vm.VideoListVM
import com.youzan.titan.TitanRecyclerView

import java.util.ArrayList
import java.util.HashSet
import java.util.WeakHashMap

import kotlin.math.abs

/**
 * Serves Blog groups to NestedAdapter and also receives the goods popup callbacks (onClose,
 * onMove, onReset) as its OnViewChangeListener.
 */
class GroupAdapter() : NestedAdapter<Blog, GroupVH, ChildVH>(), GoodsPopView.OnViewChangeListener {
    /**
     * Overwritten in onBindChildViewHolder with the real child position of the most recently bound
     * child row.
     */
    var mChildIndex = 0
    /**
     * Overwritten in onBindGroupViewHolder with the real group position of the most recently bound
     * header.
     */
    var mGroupIndex = 0
    // id of the blog that is shown with the big image layout
    var bigImageBlogId: Long? = null
    /**
     * Gates the channel row twice: getChildCount only adds type 10 when true, and
     * onCreateChildViewHolder only builds BlogChannelVH for type 10 when true.
     */
    var isShowChannel = true

    /**
     * Shared by every adapter instance; each value is filled only while it is still 0, so the
     * first adapter's screen measurements stick for the rest of the process.
     */
    companion object {
        var imageWidth = 0
        var maxImageHeight = 0
    }

    /**
     * Placement rules from the latest removeDuplicate call; updateAdList skips filling
     * placeholders while this is null.
     */
    var dataflowPage: DataFlowPage? = null
    /**
     * Ads ordered by slot number: the ad for the k-th placeholder of a page is adList[k].
     */
    private var adList: MutableList<TTFeedAd>? = null


    /**
     * Keys are held weakly, so an entry goes away once its ad holder is no longer strongly
     * referenced elsewhere.
     */
    val mTTAppDownloadListenerMap = WeakHashMap<AdViewHolder, TTAppDownloadListener>()


    /**
     * Every blog accepted since the last clearData, matched by Blog's equals/hashCode;
     * removeDuplicate uses it to reject repeats across pages.
     */
    private val blogHashset : HashSet<Blog> by lazy {
        HashSet<Blog>()
    }

    /**
     * Copies all Builder settings first, because the image sizing below needs mContext and the
     * observers need lifecycleOwner. lifecycleOwner must be non-null whenever blogVM or recycleVM
     * is set, since each observe call dereferences it with !!.
     */
    constructor(builder: Builder) : this() {
        mContext = builder.mContext
        follow = builder.follow
        lifecycleOwner=builder.lifecycleOwner
        blogVM = builder.mModeVM
        mainChannel = builder.mainChannel
        isStick = builder.mIsStick
        recyclerView = builder.recyclerView
        bigImageBlogId = builder.bigImageBlogId
        isSelf = builder.isSelf
        isReduction = builder.isReduction
        recycleVM = builder.mRecycleVM
        isShowChannel = builder.isShowChannel
        personalPage = builder.personalPage
        isSpokes = builder.isSpokes
        preImage = builder.preImage
        playVideoJump = builder.playVideoJump
        isAvatarClick = builder.isAvatarClick
        autoPlayVideoBid = builder.autoPlayVideoBid
        page = builder.page
        showUnread = builder.showUnread

        if (imageWidth == 0) {
            // Full screen width in pixels, taken once and not refreshed if the screen size later
            // changes.
            imageWidth = ScreenUtil.getScreenWidth(mContext)
        }
        if (maxImageHeight == 0) {
            // 80% of the real screen height, truncated; for example 2000 px gives 1600.
            maxImageHeight = (ScreenUtil.getRtScreenHeight(mContext) * 0.8).toInt()
        }

        // A follow result carries the followed uid in data; every blog by that author is marked,
        // not just the first. The progress bar is hidden whether or not the call failed.
        blogVM?.run {
            flowUser?.observe(lifecycleOwner!!, Observer { rt: LiveResult<String>? ->
                // mark the followed author as a contact
                if (rt?.error == null && rt?.data != null) {
                    for (blog in mData) {
                        if (blog.author?.uid == rt.data) {
                            blog.author?.isContact = true
                        }
                    }
                    notifyDataSetChanged()
                }
                mContext?.hideProgressBar()
            })
        }

        blogVM?.run {
            // A "don't like" result carries a blog id. The last blog with that id is taken, any
            // audio it is playing is stopped through the audio service, and then it is dropped
            // from the list.
            dontLike?.observe(lifecycleOwner!!, Observer {
                if (it?.error == null) {
                    var deletedBlog: Blog? = null
                    for (blog in mData) {
                        if (blog.id == it?.data) {
                            deletedBlog = blog
                        }
                    }
                    deletedBlog?.run {
                        // stop the audio if the removed blog is the one being played
                        if (this.music != null && AudioIjkPlayer.getInstance().isPlaying && id == AudioIjkPlayer.getInstance().mPlayList.currentSong!!.id) {
                            AudioService.startCommand(mContext!!, "CMD_STOP")
                        }
                    }
                    mData.remove(deletedBlog)

                    notifyDataSetChanged()
                    // mData.size includes ad placeholders, so this fires when exactly three
                    // entries of any kind remain; for example four entries minus the removed one
                    // posts 3 to request more recommendations.
                    if (mData.size == 3) {
                        LiveEventBus.get<Int>("EVENT_RECOMMEND_LOADMORE").post(3)
                    }

                }
            })
        }
        blogVM?.run {
            // Matches on the blog's uid rather than its id, and removes the last match; unlike the
            // other observers this one does not check the result for an error.
            flodBlog?.observe(lifecycleOwner!!, Observer {
                var blog: Blog? = null
                for (blog1 in mData) {
                    if (blog1.uid == it?.data) {
                        blog = blog1
                    }
                }
                mData.remove(blog)
                notifyDataSetChanged()

            })
        }


        blogVM?.run {
            // Only a successful report shows the toast, but the progress bar is hidden in every
            // case.
            reportResp?.observe(lifecycleOwner!!, Observer {
                if (it != null && it.error == null) {
                    CusToast.txt(R.string.action_report_success)
                }
                mContext?.hideProgressBar()
            })
        }
        recycleVM?.run {
            // action 1 is a permanent delete and shows the delete toast; any other action is
            // treated as a restore, shows the restore toast and posts the result so the profile
            // blog list can refresh. In both cases the blog leaves this list.
            wasteActionResult?.observe(lifecycleOwner!!, Observer {
                if (it != null && it.error == null) {
                    if (it.data.action == 1) {
                        CusToast.txt(R.string.blog_delete_success)
                    } else {
                        CusToast.txt(R.string.blog_revert_success)
                        LiveEventBus.get<LiveResult<RecycleVM.WasteResult>>("EVENT_ME_REFRESH_BLOG").post(it)
                    }
                    remove(it.data.blog)
                }
                mContext?.hideProgressBar()
            })
        }
        blogVM?.run {
            // Unlike dontLike, this stops the player directly instead of sending a command to
            // AudioService, and only when the deleted blog is the current song.
            deleteResp?.observe(lifecycleOwner!!, Observer {
                if (it != null && it.error == null && it.data != null) {
                    it.data.run {
                        if (AudioIjkPlayer.getInstance().isPlaying && id == AudioIjkPlayer.getInstance().mPlayList.currentSong!!.id) {
                            AudioIjkPlayer.getInstance().stop()
                        }


                    }
                    remove(it.data)

                }
            })

        }

        blogVM?.run {
            // These two observers ignore the result contents and only show a toast whenever a
            // value arrives.
            favoriteBlogResult?.observe(lifecycleOwner!!, Observer {
                CusToast.txt(R.string.action_favorite_succ)
            })
            unFavoriteBlogResult?.observe(lifecycleOwner!!, Observer {
                CusToast.txt(R.string.action_unfavorite_succ)
            })
        }
        // Removes the blog carried in the result without checking it for an error.
        blogVM?.noseaResp?.observe(lifecycleOwner!!, Observer {
            remove(it.data)
        })

        // when scrolling stops, play the first visible video that is mostly on screen
        recyclerView?.setOnScrollStateChangedListener(TitanRecyclerView.OnScrollStateChangedListener { scrollState ->
            if (scrollState == 0 && recyclerView != null && recyclerView!!.layoutManager is LinearLayoutManager) {
                // Scroll state 0 is RecyclerView's idle state, so the check below runs only after
                // scrolling stops.
                val linear = recyclerView!!.layoutManager as LinearLayoutManager?
                    ?: return@OnScrollStateChangedListener
                val firstPos = linear.findFirstVisibleItemPosition()
                val lastPos = linear.findLastVisibleItemPosition()
                // Walks the visible positions top to bottom, so when several videos qualify, the
                // topmost one wins.
                for (i in firstPos..lastPos) {
                    val holder = recyclerView!!.findViewHolderForAdapterPosition(i)

                    if (holder is BlogVideoVH) {
                        val rect = Rect()

                        holder.itemView.findViewById<NiceVideoPlayer>(R.id.blogVideoVh)
                            ?.getLocalVisibleRect(rect)
                        // getLocalVisibleRect fills rect with the on-screen part of the player;
                        // more than 60% of it must show. For a 500 px player, 301 px visible
                        // starts playback and 300 px does not.
                        if (rect.height() > 0.6F * holder.itemView.findViewById<NiceVideoPlayer>(R.id.blogVideoVh).height) {
                            holder.play()
                            // Returning here starts at most one video per idle event.
                            return@OnScrollStateChangedListener
                        }
                    }
                }
            }
        })


        // auto-play the video of autoPlayVideoBid once it is visible, only once
        if (autoPlayVideoBid != 0L) {
            // Registered only when a target id was given; it runs on every scroll callback until
            // the matching video holder is laid out within the visible range.
            recyclerView?.setOnScrolledListener(TitanRecyclerView.OnScrolledListener { view, _, _ ->
                if (autoPlayVideoBid == 0L) {
                    return@OnScrolledListener
                }
                if (view.layoutManager is LinearLayoutManager) {
                    val linear = view.layoutManager as LinearLayoutManager?
                        ?: return@OnScrolledListener
                    val firstPos = linear.findFirstVisibleItemPosition()
                    val lastPos = linear.findLastVisibleItemPosition()
                    for (i in firstPos..lastPos) {

                        if (view.findViewHolderForAdapterPosition(i) is BlogVideoVH) {
                            val holder = view.findViewHolderForAdapterPosition(i) as BlogVideoVH

                            if (holder.blog?.id == autoPlayVideoBid) {
                                holder.play(false)
                                // Resetting to 0 makes the early return above skip all later
                                // scroll callbacks, so the target starts just once even if it
                                // scrolls back into view.
                                autoPlayVideoBid = 0L
                            }
                        }
                    }
                }
            })

        }

        // Halves the fling speed and more: a maximum of 8000 px/s becomes 3555 after the integer
        // cast.
        recyclerView?.run {
            setMaxFlingVelocity(
                (recyclerView!!.maxFlingVelocity / 2.25).toInt())
        }


    }

    /**
     * Used for inflating ad layouts, hiding the progress bar, toasts' host screen and the goods
     * popup window.
     */
    var mContext: BaseActivity? = null
    var follow = false
    /**
     * Required by the constructor's observers and by the audio, footer and shared-music child
     * holders, all of which dereference it with !!.
     */
    var lifecycleOwner: LifecycleOwner? = null
    var blogVM: BlogVM? = null
    var mainChannel = false
    var isStick = false
    var recyclerView: TitanRecyclerView? = null
    var isSelf = false
    var isReduction = false
    var recycleVM: RecycleVM? = null
    var personalPage = false
    var isSpokes = false
    var preImage: ArrayList<String>? = null
    var playVideoJump = false
    var isAvatarClick = false
    /**
     * 0 means no blog is waiting for auto-play; the scrolled listener clears it back to 0 after
     * starting the target video.
     */
    var autoPlayVideoBid = 0L
    var page = ""
    var showUnread = false

    /**
     * Collects settings through chained setters that each return the same Builder; the adapter
     * copies them once when builder() runs, so later changes to a Builder do not reach an existing
     * adapter.
     */
    class Builder {
        var mainChannel = false
        var follow = false
        var isSpokes = false
        var personalPage = false
        var preImage: ArrayList<String>? = null
        var mContext: BaseActivity? = null
        var mModeVM: BlogVM? = null
        var mRecycleVM: RecycleVM? = null
        var lifecycleOwner: LifecycleOwner? = null
        var mIsStick = false
        var recyclerView: TitanRecyclerView? = null
        var bigImageBlogId: Long? = null
        var isSelf = false
        var isReduction = false
        var isShowChannel = true
        var playVideoJump = false
        var autoPlayVideoBid = 0L
        var isAvatarClick = false
        var page = ""
        var showUnread = false


        fun setMainChannel(whetherOrNot: Boolean): Builder {
            this.mainChannel = whetherOrNot
            return this
        }

        fun setPersonalPage(personalPage: Boolean): Builder {
            this.personalPage = personalPage
            return this
        }

        fun setFollow(whetherOrNot: Boolean): Builder {
            this.follow = whetherOrNot
            return this
        }

        fun setSpokes(whetherOrNot: Boolean): Builder {
            this.isSpokes = whetherOrNot
            return this
        }


        fun setPreImage(imageUri: ArrayList<String>?): Builder {
            this.preImage = imageUri
            return this
        }

        fun setContext(context: BaseActivity?): Builder {
            mContext = context
            return this
        }

        /**
         * Stored as mModeVM and becomes the adapter's blogVM, which the footer holder needs
         * non-null.
         */
        fun setModeVM(mode: BlogVM): Builder {
            mModeVM = mode
            return this
        }

        fun setRecycleVM(recycleVM: RecycleVM): Builder {
            mRecycleVM = recycleVM
            return this
        }

        fun setLifecycleOwner(lifecycle: LifecycleOwner): Builder {
            lifecycleOwner = lifecycle
            return this
        }

        fun setShowChannel(whetherOrNot: Boolean): Builder {
            this.isShowChannel = whetherOrNot
            return this
        }

        fun setIsStick(isStick: Boolean): Builder {
            mIsStick = isStick
            return this
        }

        fun setTitanRecyclerView(recyclerView: TitanRecyclerView?): Builder {
            this.recyclerView = recyclerView
            return this
        }

        fun setBigImageBlogId(blogId: Long?): Builder {
            this.bigImageBlogId = blogId
            return this
        }

        fun setIsSelf(whetherOrNot: Boolean): Builder {
            this.isSelf = whetherOrNot
            return this
        }

        fun setIsReduction(whetherOrNot: Boolean): Builder {
            this.isReduction = whetherOrNot
            return this
        }

        fun setPlayVideoJump(playVideoJump: Boolean): Builder {
            this.playVideoJump = playVideoJump
            return this
        }

        fun setAutoPlayVideoBid(autoPlayVideoBid: Long): Builder {
            this.autoPlayVideoBid = autoPlayVideoBid
            return this
        }

        fun setIsAvatarClick(isAvatarClick: Boolean): Builder {
            this.isAvatarClick = isAvatarClick
            return this
        }

        fun setPage(page: String): Builder {
            this.page = page
            return this
        }

        fun setShowUnread(showUnread: Boolean): Builder {
            this.showUnread = showUnread
            return this
        }

        /**
         * Each call creates a new adapter, and each adapter registers its own observers and scroll
         * listeners on the given view models and RecyclerView.
         */
        fun builder(): GroupAdapter {
            return GroupAdapter(this)
        }


    }

    /**
     * Ad groups never have children. For other blogs the child types are built on the first call
     * and the cached list size is returned afterwards.
     */
    public override fun getChildCount(groupIndex: Int): Int {
        val item = mData[groupIndex]
        if (item.isAd) {
            return 0
        } else {
            if (item.childTypes == null) {
                // Child types are worked out once per Blog and cached on it. Later changes to
                // bigImageBlogId, isShowChannel or isSelf do not affect blogs that were already
                // counted. The order in which types are added is the order the rows are shown.
                item.childTypes = ArrayList()

                // big image or image grid
                if (bigImageBlogId != null && item.id == bigImageBlogId) {
                    item.blogType = 13
                    item.childTypes!!.add(13)
                } else if (item.imgs.isNotNullAndEmpty()) {
                    // Image rows are chosen by image count: 1 → 4, 2 → 5, 3 → 6, and 4 or more →
                    // 7. The big-image layout (13) replaces them for the blog whose id equals
                    // bigImageBlogId.
                    if (item.imgs!!.size == 1) {
                        item.childTypes!!.add(4)
                    } else if (item.imgs!!.size == 2) {
                        item.childTypes!!.add(5)
                    } else if (item.imgs!!.size == 3) {
                        item.childTypes!!.add(6)
                    } else if (item.imgs!!.size >= 4) {
                        item.childTypes!!.add(7)
                    }
                }
                if (item.video != null) {
                    item.childTypes!!.add(2)
                }
                if (item.music != null) {
                    item.childTypes!!.add(1)
                }
                item.link?.run {

                    music?.run {
                        item.childTypes!!.add(15)
                    }
                }
                // goods
                if (item.goodsList.isNotNullAndEmpty() && (item.imgs.isNullOrEmpty() && item.video == null)) {
                    item.childTypes!!.add(16)
                } else if (item.author != null && item.author!!.userType == 1 && shopData.size <= 0) {
                    item.childTypes!!.add(8)
                } else if (!isSelf && item.goodsList.isNotNullAndEmpty() && item.author!!.userType == 0 && shopData.size <= 0 && bigImageBlogId != null) {
                    if (item.id == bigImageBlogId) {
                        item.childTypes!!.add(8)
                    }
                } else if (personalPage && bigImageBlogId != null) {
                    if (item.id == bigImageBlogId && item.author!!.userType == 0 && item.goodsList.isNotNullAndEmpty()) {
                        item.childTypes!!.add(8)

                    }
                }
                // title
                if (!item.title.isNullOrEmpty() && !item.title!!.isBlank()) {
                    item.childTypes!!.add(9)

                }
                // description
                if (!item.desc.isNullOrEmpty()
                    || (item.music != null && !item.music!!.name!!.isEmpty())
                ) {
                    item.childTypes!!.add(11)
                }
                // channel
                if (item.goodsList == null && item.subTopic != null && isShowChannel) {
                    item.childTypes!!.add(10)
                }
                // footer
                if (item.createTime >= 0) {
                    // Example: a blog with two images, a video, a title and a description, no
                    // goods, no sub-topic, a userType 0 author and createTime of at least 0 yields
                    // [5, 2, 9, 11, 3], so five rows.
                    item.childTypes!!.add(3)

                }
                // shop list
                if (item.author != null && item.author!!.userType == 1 && bigImageBlogId != null) {
                    if (item.id == bigImageBlogId) {
                        item.childTypes!!.add(14)
                    }
                }
                return item.childTypes!!.size
            } else {
                return item.childTypes!!.size
            }
        }


    }

    /**
     * Counts ad placeholders as groups too, since they live in mData alongside real blogs.
     */
    override fun getGroupCount(): Int {
        return mData.size
    }

    /**
     * Real blogs use 21. Ads default to 22 and are refined by imageMode: 2→23, 3→24, 4→25, 5→26,
     * 16→27; other modes, or a placeholder whose ad is not loaded yet, stay at 22.
     */
    override fun getGroupItemViewType(groupIndex: Int): Int {
        val item = getData()[groupIndex]
        return if (item.isAd) {
            var type = 22
            val ad = item.ad
            if (ad != null) {
                when (ad.imageMode) {
                    2 -> {
                        type = 23
                    }

                    3 -> {
                        type = 24
                    }

                    4 -> {
                        type = 25
                    }

                    5 -> {
                        type = 26
                    }
                    16 -> {
                        type = 27

                    }
                }
            }
            type
        } else {
            21
        }
    }

    /**
     * Reads the list cached by getChildCount; childIndex must be below that count.
     */
    override fun getChildItemViewType(groupIndex: Int, childIndex: Int): Int {
        return mData[groupIndex].childTypes!![childIndex]
    }

    override fun onCreateGroupViewHolder(parent: ViewGroup, viewType: Int): GroupVH {
        Log.i(TAG, ">>> onCreateGroupViewHolder: $viewType")
        var holder: GroupVH? = null
        val context = parent.context
        // Types 22 and 27 share the empty ad layout, and any unknown type falls back to the normal
        // blog header.
        holder = when (viewType) {
            21 -> {
                val view = setView(
                    R.layout.blog_header_vh, parent,
                    context
                )
                AllVH(view, this)
            }
            22, 27 -> {
                val view =
                    LayoutInflater.from(mContext).inflate(
                        R.layout.listitem_ad_empty, parent, false
                    )
                AdViewHolder(view, this)
            }
            23 -> {
                LayoutInflater.from(mContext).inflate(
                    R.layout.listitem_ad_small_pic, parent, false
                ).let {
                    SmallAdViewHolder(it, this)
                }
            }

            24 -> {
                LayoutInflater.from(mContext).inflate(
                    R.layout.listitem_ad_large_pic, parent, false

                ).let {
                    LargeAdViewHolder(it, this)

                }
            }
            25 -> {
                LayoutInflater.from(mContext).inflate(
                    R.layout.listitem_ad_group_pic, parent, false
                ).let {
                    GroupAdViewHolder(it, this)

                }
            }

            26 -> {
                LayoutInflater.from(mContext).inflate(
                    R.layout.listitem_ad_large_video, parent, false

                ).let {
                    VideoAdViewHolder(it, this)

                }
            }
            else -> {
                val view = setView(
                    R.layout.blog_header_vh, parent,
                    context
                )
                AllVH(view, this)
            }
        }
        return holder
    }

    /**
     * Inflates without attaching, because RecyclerView attaches the item view itself.
     */
    fun setView(layoutId: Int, root: ViewGroup, context: Context): View {
        return LayoutInflater.from(context).inflate(layoutId, root, false)
    }

    fun scrollToPosition(position: Int) {
        recyclerView?.scrollToPosition(realGroupItemPosition(position) + customHeaderNum)
    }

    fun getRealGroupItemPosition(position: Int): Int {
        return realGroupItemPosition(position)
    }

    /**
     * The holder gets the raw position and the blog at that index of mData, while mGroupIndex
     * stores the converted position.
     */
    override fun onBindGroupViewHolder(holder: GroupVH, position: Int) {
        mGroupIndex = realGroupItemPosition(position)
        holder.bind(position, mData[position])
    }

    /**
     * Maps each cached child type to a layout and holder. Type 10 builds a channel row only while
     * isShowChannel is true, and it and any unknown type otherwise get the empty view.
     */
    override fun onCreateChildViewHolder(parent: ViewGroup, viewType: Int): ChildVH {
        Log.d(TAG, ">>> onCreateChildViewHolder: $viewType")
        val context = parent.context
        var holder: ChildVH
        if (4 == viewType) {
            val view = setView(
                R.layout.blog_image_one_vh, parent,
                context
            )
            holder = BlogImageOneVH(view, this)
        } else if (5 == viewType) {
            val view = setView(
                R.layout.img2, parent,
                context
            )
            holder = BlogImageTwoVH(view, this)
        } else if (6 == viewType) {
            val view = setView(
                R.layout.img3, parent,
                context
            )
            holder = BlogImageThreeVH(view, this)
        } else if (7 == viewType) {
            val view = setView(
                R.layout.img4, parent,
                context
            )
            holder = BlogImageFourVH(view, this)
        } else if (13 == viewType) {

            val view = setView(
                R.layout.activity_dynamic_image_list, parent,
                context
            )
            holder = BlogBigImageVH(view, this)

        } else if (1 == viewType) {
            val view = setView(
                R.layout.blog_audio_vh, parent,
                context
            )
            holder = BlogAudioVH(view, lifecycleOwner!!, this)
        } else if (2 == viewType) {

            val view = setView(
                R.layout.blog_video_vh, parent,
                context
            )
            holder = BlogVideoVH(view, this)
        } else if (8 == viewType) {
            val view = setView(
                R.layout.blog_goods_fold_vh, parent,
                context
            )
            holder = BlogGoodsFoldVH(view, this)
        } else if (16 == viewType) {
            val view = setView(
                R.layout.blog_goods_list_single_vh, parent,
                context
            )
            holder = BlogGoodsVH(view)
        } else if (9 == viewType) {
            val view = setView(
                R.layout.blog_footer_title_vh, parent,
                context
            )
            holder = BlogTitleVH(view)
        } else if (11 == viewType) {
            val view = setView(
                R.layout.blog_footer_desc_vh, parent,
                context
            )
            holder = BlogDescVH(view, this)
        } else if (10 == viewType && isShowChannel) {
            val view = setView(
                R.layout.blog_footer_channel_vh, parent,
                context
            )
            holder = BlogChannelVH(view)
        } else if (3 == viewType) {
            val view = setView(
                R.layout.blog_footer_vh, parent,
                context
            )
            holder = BlogFooterVH(view, lifecycleOwner!!, blogVM!!, this)
        } else if (viewType == 14) {
            // Receives the adapter's own shopData list, so the holder and getChildCount see the
            // same list contents.
            holder = BlogShopList(
                setView(
                    R.layout.blog_shop_list, parent, context
                ), shopData, blogVM, lifecycleOwner
            )
        } else if (viewType == 15) {
            val view = setView(
                R.layout.blog_share_music_vh, parent,
                context
            )
            holder = BlogShareMusicVH(view, lifecycleOwner!!, this)

        } else {
            val view = setView(
                R.layout.blog_empty_view, parent,
                context
            )
            holder = BlogEmptyVH(view)
        }
        return holder
    }

    /**
     * One list shared by all groups; since child types are cached, filling it later does not
     * change rows already worked out for counted blogs.
     */
    val shopData: MutableList<Goods> by lazy {
        (mutableListOf<Goods>())
    }

    /**
     * Created on first access from the application's ViewModelStore, so it is one instance shared
     * app-wide rather than tied to a screen.
     */
    val videoListVM: VideoListVM by lazy {
        ViewModelProvider(
            App.mInstance!!.viewModelStore,
            ViewModelProvider.AndroidViewModelFactory.getInstance(App.mInstance!!)
        ).get(VideoListVM::class.java)
    }

    /**
     * Full-screen popup, created on first use; its content view is attached by the first
     * showGoodsPopWindow call.
     */
    private val goodsPopupWindow: PopupWindow by lazy {
        PopupWindow(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    /**
     * The child index is not passed to the holder; each holder binds the whole group blog and
     * presents its own part of it.
     */
    override fun onBindChildViewHolder(holder: ChildVH, groupIndex: Int, childIndex: Int) {
        Log.i(TAG, "onBindChildViewHolder: $groupIndex:$childIndex")
        mChildIndex = realChildItemPosition(groupIndex, childIndex)

        holder.bind(groupIndex, mData[groupIndex])

    }

    /**
     * Also forgets accepted blogs, so items from a refresh are not rejected as repeats.
     */
    override fun clearData() {
        super.clearData()
        blogHashset.clear()
    }

    /**
     * Appends or, on refresh, replaces the list with new blogs that are neither in the hash set
     * nor already in mData, inserting ad placeholders as it goes. The page is stored even when
     * null, which turns off placeholder filling in updateAdList.
     */
    fun removeDuplicate(
        list: List<Blog>?,
        isRefresh: Boolean,
        page: DataFlowPage? = null
    ) {
        dataflowPage = page
        val temp = mutableListOf<Blog>()
        if (isRefresh) {
            clearData()
        }
        // Measured after any refresh clear, so slot positions count from what remains in the list.
        val previousSize = data?.size ?: 0

        list?.forEachIndexed { index, blog ->

            if (blogHashset.add(blog) && !mData.contains(blog)) {
                temp.add(blog)
            }

            if (page != null) {
                val currentCardSize = temp.size + previousSize
                // Ad slots are counted over the cards already in the list plus the new ones, with
                // ads counted too. With start = 3, interval = 5 and count = 2, on an empty
                // list the first ad goes in at index 3 and the second at index 8. At a size of 13
                // the slot number is 2, which is not below count, so no ad is added. interval
                // must be non-zero, because Int % 0 throws ArithmeticException.
                if ((currentCardSize - page.getStart()) % page.getInterval() == 0) {
                    val adPosition = (currentCardSize - page.getStart()) / page.getInterval()
                    // insert an ad placeholder while the page still allows more ads
                    if (adPosition >= 0 && adPosition < page.getCount()) {
                        // A placeholder blog gets its ad now when adList already holds one for
                        // this slot; otherwise it stays empty until updateAdList fills it.
                        val blog = Blog()
                        if (adList != null && adPosition < adList!!.size) {
                            val ad = adList!![adPosition]
                            blog.ad = ad
                        }
                        blog.isAd = true
                        temp.add(blog)
                    }
                }
            }

        }
        // A refresh swaps the whole list and redraws everything; otherwise the new items go
        // through addDataEnd.
        if (isRefresh) {
            mData = temp
            notifyDataSetChanged()
        } else {
            addDataEnd(temp)
        }
    }

    /**
     * Stores the loaded ads and fills the ad placeholders that have no ad yet.
     */
    fun updateAdList(adList: MutableList<TTFeedAd>) {
        if (adList.isEmpty()) {
            return
        }
        this.adList = adList
        var isChild = false
        data?.let { list ->
            if (dataflowPage == null) {
                return@let
            }

            // Uses each placeholder's index in the current list, so it assumes placeholders still
            // sit at start + k × interval as removeDuplicate placed them.
            list.forEachIndexed { index, blog ->
                if (blog.isAd && blog.ad == null) {
                    // This reverses the placement in removeDuplicate. A placeholder at index 8
                    // with start = 3 and interval = 5 takes adList[1]. Placeholders whose slot
                    // number is beyond adList stay empty.
                    val order: Int = (index - dataflowPage!!.getStart()) / dataflowPage!!.getInterval()

                    if (order < adList.size) {
                        isChild = true
                        blog.ad = adList[order]
                    }
                }
            }
        }
        // Redraws only when at least one placeholder received an ad.
        if (isChild) {
            notifyDataSetChanged()
        }

    }

    /**
     * Later ads shift down one slot, so placeholders filled after this call map to the shortened
     * list.
     */
    fun removeAd(ad: TTFeedAd) {
        adList?.remove(ad)
    }

    /**
     * Does nothing without an activity. The content view and its listener are set up once; every
     * call loads the given user and goods, shows the popup at the top of the window, animates it
     * open and dims the window to 0.7 alpha.
     */
    fun showGoodsPopWindow(user: User, goods: List<Goods>) {
        val activity = mContext ?: return
        if (goodsPopupWindow.contentView == null) {
            val view = GoodsPopView.newInstance(activity)
            goodsPopupWindow.contentView = view
            view.setOnViewChangeListener(this)
            goodsPopupWindow.isOutsideTouchable = true
            goodsPopupWindow.isTouchable = true
        }

        (goodsPopupWindow.contentView as GoodsPopView).setData(user, goods)
        goodsPopupWindow.showAtLocation(
            activity.window.decorView,
            Gravity.TOP,
            0,
            0
        )
        (goodsPopupWindow.contentView as GoodsPopView).animateOpen()

        activity.apply {
            val param = window.attributes
            param.alpha = 0.7f
            window.attributes = param
        }
        // Replaced on each show; dismissing restores full window opacity whether the popup was
        // closed by onClose or by an outside touch.
        goodsPopupWindow.setOnDismissListener {
            activity.apply {
                val param = window.attributes
                param.alpha = 1.0f
                window.attributes = param
            }
        }
    }

    /**
     * Dismissing fires the dismiss listener set in showGoodsPopWindow, which restores the window
     * alpha.
     */
    override fun onClose() {
        goodsPopupWindow.dismiss()
    }

    /**
     * Maps the drag distance to window alpha as 0.3 + 0.7 × dy / popup height. With a 1000 px
     * popup, dy 0 gives 0.3, dy 500 gives 0.65 and dy 1000 gives 1.0. Changes under 0.02 are
     * skipped so small moves do not rewrite the window attributes, and values above 1 are capped
     * at 1.
     */
    override fun onMove(dy: Int) {
        mContext!!.apply {
            val attrs = window.attributes
            val pre = attrs.alpha
            val next = 0.7f * dy / goodsPopupWindow.contentView.height + 0.3f
            if (abs(next - pre) < 0.02f) {
                return
            } else {
                attrs.alpha = next
                if (attrs.alpha > 1) {
                    attrs.alpha = 1f
                }
                window.attributes = attrs

            }
        }


    }

    /**
     * A reset reported by the pop view changes nothing here.
     */
    override fun onReset() {

    }


}
