/*
 * Shows one channel's blog feed with a composer for posting into that channel. onCreate reads the
 * topic id and title, requests the first page and subscribes to the blog LiveData and to the
 * publish events on LiveEventBus. onViewCreated uses detail to fill the header, set the composer
 * for the channel category and restore the saved draft. publish builds or reuses publishTask and
 * hands it to Publisher, whose events then drive channelPublishView and the list. Paging keeps the
 * server's prev cursor in mPrev: a refresh sends null and onLoadMore sends the stored value.
 */
package com.jalbetra.finechat.find.fragment

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jeremyliao.liveeventbus.LiveEventBus
import com.ralrafen.Matisse
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.image.ImageLoadUtil
import com.dorritra.framework.image.progress.GlideApp
import com.dorritra.framework.utils.AppUtils
import com.dorritra.framework.utils.CacheDiskUtils
import com.dorritra.framework.utils.ImageUtils
import com.dorritra.framework.utils.NetworkUtils
import com.dorritra.framework.utils.PermissionUtils
import com.dorritra.framework.utils.ShareParamUtils
import com.dorritra.framework.utils.SystemUtils
import com.dorritra.framework.view.CusTextView
import com.dorritra.framework.view.refresh.interfaces.RefreshLayout
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.adapter.vh.GroupAdapter
import com.jalbetra.finechat.base.location.AmapLocationHelper
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.base.util.CollectionUtils
import com.jalbetra.finechat.base.widget.SimpleTextWatcher
import com.jalbetra.finechat.blog.vm.BlogVM
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.find.model.Category
import com.jalbetra.finechat.find.model.TopicDetail
import com.jalbetra.finechat.find.vm.ChannelVM
import com.jalbetra.finechat.publish.model.Topics
import com.jalbetra.finechat.publish.publisher.PublishTask
import com.jalbetra.finechat.publish.publisher.Publisher
import com.jalbetra.finechat.publish.ui.PublishActivity
import com.jalbetra.finechat.user.util.UserUtils
import com.youzan.titan.QuickAdapter
import com.youzan.titan.TitanRecyclerView
import com.youzan.titan.holder.AutoViewHolder
import kotlinx.android.synthetic.main.find_channel_detail.*

class ChannelDetailFragment : BaseFragment(), TitanRecyclerView.OnLoadMoreListener {

    // Set only by newInstance. While it is null, onViewCreated skips the header, composer and
    // category setup, so category stays -1.
    private var detail: TopicDetail? = null
    private var mName: String? = null
    private var recyclerDetailPic = 0
    // Last dy seen by onScrolled, read later by onScrollStateChanged to decide whether Glide may
    // load images.
    private var recyclerDy = 0
    // Either the task received from the "findDetailBlog" event or the one publish() builds.
    // clearData(true) drops it.
    private var publishTask: PublishTask? = null
    // Copied from detail.category in onViewCreated. It picks the publishWorks route and the branch
    // taken in publish().
    private var category = -1
    // Menu entries for the header. onViewCreated may replace the first entry with the edit-intro
    // text, or append the unfollow entry.
    private val follow by lazy {
        mutableListOf("查看频道主")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // newInstance puts the bundle in arguments. A bundle set in the shared companion field
        // replaces them here before arguments are read.
        if (mBundle != null) {
            arguments = mBundle
        }

        arguments?.let {
            // The topic id comes from "item" and the display title from "title". If there are no
            // arguments, topicId stays 0.
            topicId = it.getLong("item")
            mName = it.getString("title")
        }
        setAutoHideInput(false)
        // First page request: a null cursor and refresh=true, so the observer below replaces the
        // list instead of appending to it.
        channelVM.onBlogsList(topicId, FCAccount.mInstance.uid, null, true)
        // The observer is tied to the fragment's lifecycle, not the view's. It always stops the
        // refresh and progress UI first, so a failed or null response still ends the loading
        // state.
        channelVM.blog.observe(this, Observer {
            cancelRefresh()
            hideProgressBar()

            if (it != null) {
                if (it.error == null && it.data.blogs != null) {
                    // Saves the cursor that onLoadMore sends to get the next page.
                    mPrev = it.data.prev
                    channelDetailRecyclerView.setHasMore(it.data.more)
                    // Passes the refresh flag to the adapter: a refresh replaces the rows and a
                    // load-more merges the new blogs while dropping ones already shown.
                    channelAdapter.removeDuplicate(it.data.blogs!!, channelVM.isRefresh)
                    if (channelVM.isRefresh) {
                        channelDetailRecyclerView?.scrollToPosition(0)
                    }
                }
            }
        })

        // A non-empty "PUBLISH_CUR_TASK" entry means an earlier publish did not finish. Offline,
        // the publishing flag is reset before the cache reloads. Online, the cache reloads only
        // when Publisher is not already publishing, so a running upload is not restarted.
        if (!TextUtils.isEmpty(CacheDiskUtils.getInstance().getString("PUBLISH_CUR_TASK"))) {
            if (!NetworkUtils.isConnected()) {
                Publisher.isPublish = false
                Publisher.loadCache()
            } else {
                if (!Publisher.isPublish) {
                    Publisher.loadCache()
                }
            }
        }

        // Gets the task returned under the "findDetailBlog" tag (publishWorks opens
        // PublishActivity with it for audio). The task's music name fills the audio field and the
        // task is published at once, with no second tap.
        LiveEventBus.get<Any>("findDetailBlog").observe(this, Observer {
            publishTask = it as PublishTask
            findChannelDetailAudioEdit.setText(publishTask?.musicName)
            findChannelDetailPicL.visibility = View.VISIBLE
            findChannelDetailPublish.isEnabled = true
            findChannelDetailPublish.setTextColor(getColor(R.color.black))
            publish()
        })

        LiveEventBus.get<Any>("EVENT_DELETE_BLOG_REFRESH").observe(this, Observer {
            // Only blogs currently in the adapter are removed, so deletes made elsewhere for other
            // channels are ignored.
            if (it is Blog && channelAdapter.data.contains(it)) {
                channelAdapter.remove(it)
            }
        })

        LiveEventBus.get<Any>("EVENT_PUBLISH_ERROR").observe(this, Observer {
            channelPublishView?.setError(it as String)
        })

        LiveEventBus.get<Any>("EVENT_PUBLISH_UNFINISHED").observe(this, Observer {
            channelPublishView?.setUnfinishedTask(it as PublishTask)
            channelPublishView?.visibility = View.VISIBLE
        })

        // On success, the new blog is put at the top. Then the draft, the selected images, the
        // task and the cached pending task are all cleared, so the next launch will not reload it.
        LiveEventBus.get<Any>("EVENT_PUBLISH_SUCCESS").observe(this, Observer {
            if (it != null) {
                if (it is Blog) {
                    channelAdapter.addDataTop(it)
                }
                clearData(true)
                channelPublishView?.visibility = View.GONE
                CacheDiskUtils.getInstance().remove("PUBLISH_CUR_TASK")
                findChannelDetailAddEdit.text?.clear()
                channelDetailRecyclerView.scrollToPosition(0)
            }
        })

        LiveEventBus.get<Any>("EVENT_PUBLISH_PROGRESS").observe(this, Observer {
            if (it != null && it is PublishTask) {
                channelPublishView?.setProgress(it)
                channelPublishView?.visibility = View.VISIBLE
            }
        })

        LiveEventBus.get<Any>("EVENT_PUBLISH_START").observe(this, Observer {
            channelPublishView?.setStart(it as PublishTask)
        })

        // A cancel hides the progress view but keeps the selected images and the task (false), so
        // the user can try again.
        LiveEventBus.get<Any>("EVENT_PUBLISH_CANCEL").observe(this, Observer {
            channelPublishView?.visibility = View.GONE
            clearData(false)
        })
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return setView(R.layout.find_channel_detail, true, false, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Over-scroll drag is turned off on the refresh layout.
        mRefreshView?.setEnableOverScrollDrag(false)
        val headView = addView(R.layout.find_channel_detail_head)
        // This is normally the first access to channelAdapter. The lazy builder reads
        // channelDetailRecyclerView, so this must run after the layout is inflated.
        channelAdapter.setHeaderView(headView)
        val headDes = headView.findViewById<CusTextView>(R.id.findCHannelDetailHeadDes)
        detail?.let {
            headDes.setTxt(if (TextUtils.isEmpty(it.intro)) "频道主没有任何简介" else it.intro)
            // The owner gets the edit-intro entry instead of the default one. A non-subscribed
            // viewer gets the unfollow entry. The loop stops it from being added twice if the view
            // is created again on the same instance.
            if (it.ownerId!! == FCAccount.mInstance.uid) {
                follow[0] = "修改频道简介"
            } else if (it.subscribe == 0) {
                var b = true
                follow.forEach {
                    if (it == "取消关注") {
                        b = false
                    }
                }
                if (b) {
                    follow.add("取消关注")
                }
            }

            // The composer starts visible only when the channel is editable. The next two checks
            // can only hide it, so a user who is barred from posting or banned never sees it,
            // whatever the value of editable.
            sendViewL.visibility = if (it.editable == 0) View.GONE else View.VISIBLE

            if (UserUtils.checkForbidPosting(context!!, false)) {
                sendViewL.visibility = View.GONE
            }

            if (FCAccount.getInstance().checkBanned(context!!, R.string.banned_tip_title_blog, false)) {
                sendViewL.visibility = View.GONE
            }

            category = it.category

            channelDetailPicRecyclerView?.visibility = if (it.category == 2) View.GONE else View.VISIBLE
            findChannelDetailAudioBtn.visibility = if (it.category == 2) View.VISIBLE else View.GONE

            // Each category gets its own add-button icon and its own visibility for the picture
            // list, audio button and audio field. Any category other than audio or WANGYI is
            // treated as pictures.
            if (it.category == Category.AUDIO.value) {
                setVisibleView(listOf(channelDetailPicRecyclerView, findChannelDetailAudioBtn, findChannelDetailAudioEdit), false, true, true)
                findChannelDetailAddPic.setImageResource(R.mipmap.channel_icon_addvoice)
            } else if (it.category == Category.WANGYI.value) {
                setVisibleView(listOf(channelDetailPicRecyclerView, findChannelDetailAudioBtn, findChannelDetailAudioEdit), false, false, false)
                findChannelDetailAddPic.setImageResource(R.mipmap.channel_icon_share_link)
            } else {
                setVisibleView(listOf(channelDetailPicRecyclerView, findChannelDetailAudioBtn, findChannelDetailAudioEdit), true, false, false)
                findChannelDetailAddPic.setImageResource(R.mipmap.channel_icon_addpicture)
            }
        }

        // The selected images are shown in a horizontal strip above the input.
        val linearLayoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        channelDetailPicRecyclerView.layoutManager = linearLayoutManager
        channelDetailPicRecyclerView.adapter = picAdapter

        findChannelDetailAddEdit?.apply {
            addTextChangedListener(object : SimpleTextWatcher() {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    super.onTextChanged(s, start, before, count)
                    // The publish button is enabled when the channel is neither audio nor WANGYI
                    // and there is either text or an existing publishTask. For example, empty text
                    // with a task in a picture channel stays enabled, while any text in an audio
                    // channel stays disabled. Each change is also saved as the draft.
                    detail?.let {
                        if (TextUtils.isEmpty(s)) {
                            if (publishTask == null) {
                                findChannelDetailPublish?.isEnabled = false
                                findChannelDetailPublish?.setTextColor(getColor(R.color.text_9))
                            } else {
                                if (detail!!.category == Category.AUDIO.value || detail!!.category == Category.WANGYI.value) {
                                    findChannelDetailPublish?.isEnabled = false
                                    findChannelDetailPublish?.setTextColor(getColor(R.color.text_9))
                                } else {
                                    findChannelDetailPublish?.isEnabled = true
                                    findChannelDetailPublish?.setTextColor(getColor(R.color.black))
                                }
                            }
                        } else {
                            if (detail!!.category == Category.AUDIO.value || detail!!.category == Category.WANGYI.value) {
                                findChannelDetailPublish?.isEnabled = false
                                findChannelDetailPublish?.setTextColor(getColor(R.color.text_9))
                            } else {
                                findChannelDetailPublish?.isEnabled = true
                                findChannelDetailPublish?.setTextColor(getColor(R.color.black))
                            }
                        }
                        ShareParamUtils.putString("STORAGE_CHANNEL_DES", "$s")
                    }
                }
            })
        }

        // Touching the list hides the keyboard. Returning false lets the RecyclerView still handle
        // the scroll.
        channelDetailRecyclerView?.setOnTouchListener { _, _ ->
            SystemUtils.hideKeyboard(context, findChannelDetailAddEdit)
            false
        }
        channelDetailRecyclerView.setOnLoadMoreListener(this)
        channelDetailRecyclerView.adapter = channelAdapter

        channelDetailRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                recyclerDy = dy
                val linearManager = recyclerView.layoutManager as LinearLayoutManager
                val last = linearManager.findLastVisibleItemPosition()
                val allLast = linearManager.findLastCompletelyVisibleItemPosition()
                // True only while scrolling down and the last item of the list is fully shown.
                if (dy > 0 && last == linearManager.itemCount - 1 && last == allLast) {
                    onLoadMore()
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                if (AppUtils.isDestroy(activity)) {
                    return
                }

                // Glide requests resume when the list is idle, or when the last dy was between -10
                // and 100 whatever the state. Pixel values are used as stored.
                if (newState == RecyclerView.SCROLL_STATE_IDLE || ((recyclerDy in 0..100) || ((recyclerDy in -1 downTo -10)
                                || recyclerDy in 1..10))) {
                    GlideApp.with(context!!).resumeRequests()
                    return
                }

                // When this check is reached, dy is already outside -10..100, so only the settling
                // state resumes requests here.
                if (newState == RecyclerView.SCROLL_STATE_SETTLING || ((recyclerDy in 0..100) || ((recyclerDy in -1 downTo -10)
                                || recyclerDy in 1..10))) {
                    GlideApp.with(context!!).resumeRequests()
                    return
                }

                // All remaining cases pause loading: dragging, a fast downward dy above 100, or an
                // upward dy below -10. For example, dy=150 while dragging pauses, and dy=50
                // resumes.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING || recyclerDy > 100) {
                    GlideApp.with(context!!).pauseRequests()
                    return
                }

                GlideApp.with(context!!).pauseRequests()
            }
        })
        findChannelDetailPicBtn.setOnClickListener { clearData(true) }
        // Restores the draft saved by the text watcher. Category 2 always starts empty and
        // disabled. Calling setText also runs the watcher, which saves the value again when detail
        // is set.
        val desContent = ShareParamUtils.getString("STORAGE_CHANNEL_DES")
        if (TextUtils.isEmpty(desContent) || category == 2) {
            findChannelDetailAddEdit?.setText("")
            findChannelDetailPublish?.isEnabled = false
            findChannelDetailPublish?.setTextColor(getColor(R.color.text_9))
        } else {
            findChannelDetailAddEdit?.setText(desContent)
            findChannelDetailPublish?.isEnabled = true
            findChannelDetailPublish?.setTextColor(getColor(R.color.black))
        }
    }

    // Always hides the picture area, empties the input (the watcher then saves an empty draft),
    // hides the keyboard and disables publishing. Only when the flag is true are the selected
    // images and the pending task dropped as well.
    fun clearData(isClarData: Boolean) {
        findChannelDetailPicL.visibility = View.GONE
        findChannelDetailPublish.setTextColor(getColor(R.color.text_8c))
        if (isClarData) {
            picAdapter.clearData()
            if (publishTask != null) {
                publishTask = null
            }
        }

        var checkEditText: AppCompatEditText? = null
        checkEditText = findChannelDetailAddEdit

        if (checkEditText != null) {
            checkEditText.setText(null)
        }

        SystemUtils.hideKeyboard(activity, findChannelDetailAddEdit)
        findChannelDetailPublish?.isEnabled = false
        findChannelDetailPublish?.setTextColor(getColor(R.color.text_8c))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Both buttons are blocked while Publisher reports an upload in progress, so only one task
        // runs at a time.
        findChannelDetailAddPic?.setOnClickListener {
            if (Publisher.isPublishing) {
                createToast(getString(R.string.publish_progressing))
                return@setOnClickListener
            }
            publishWorks()
        }

        findChannelDetailPublish.setOnClickListener {
            if (Publisher.isPublishing) {
                createToast(getString(R.string.publish_progressing))
                return@setOnClickListener
            }
            publish()
        }
    }

    // Chooses how content is added, by category. Audio opens PublishActivity with the
    // "findDetailBlog" tag, which the event observer in onCreate listens for. Images first ask for
    // storage and camera permissions. WANGYI opens ShareMusicFragment with this topic. Any other
    // category does nothing.
    private fun publishWorks() {
        if (category == Category.AUDIO.value) {
            PublishActivity.startActivity(mActivity, "findDetailBlog", null, "audio")
        } else if (category == Category.IMAGE.value) {
            startChoosePic()
        } else if (category == Category.WANGYI.value) {
            CommonFragmentActivity.Launcher(context)
                .setFragmentCls(ShareMusicFragment::class.java)
                .setBoolean("EXTRA_JUMP_PUBLISH", true)
                .setParcelable("EXTRA_TOPIC", Topics(topicId, mName ?: ""))
                .launch()
        }
    }

    fun publish() {
        val des = findChannelDetailAddEdit.editableText.trim().toString()

        // In category 2, the task already received from the "findDetailBlog" event is reused,
        // given this topic and stamped with the current time.
        if (category == 2) {
            publishTask?.topicId = topicId
            publishTask?.timestamp = System.currentTimeMillis()
        } else {
            // Returns when there are neither images nor text. The next two checks clear the stored
            // draft key for whichever part is missing.
            if (picAdapter.data == null || (picAdapter.data.size == 0 && TextUtils.isEmpty(des))) {
                return
            }

            if (picAdapter.data == null && !TextUtils.isEmpty(des)) {
                ShareParamUtils.clear("STORAGE_CHANNEL_IMG")
            }

            if (picAdapter.data != null && picAdapter.data.size > 0 && TextUtils.isEmpty(des)) {
                ShareParamUtils.clear("STORAGE_CHANNEL_DES")
            }

            val images = picAdapter.data
            var video: String? = null
            // A first path that is not an image is taken as a video. It becomes the task's video,
            // and the image list is emptied so the two are never sent together.
            if (images != null && images.isNotEmpty() && !ImageUtils.isImage(images[0])) {
                video = images[0]
                // 视频一次只能发一个, 且不能和图片同时发
                images.clear()
            }

            // Builds the task from the trimmed text, topic, optional video, the last location from
            // AmapLocationHelper and the remaining image paths.
            publishTask = PublishTask(null, System.currentTimeMillis(), des, null, topicId, video,
                    AmapLocationHelper.getInstance().latitude,
                    AmapLocationHelper.getInstance().longitude, null, null, 0, null, images, null, null, null)
            if (publishTask == null) {
                createToast("没有要发布的内容")
                return
            }
        }

        if (publishTask == null && TextUtils.isEmpty(des)) {
            return
        }

        // After handing off the task, clearData(false) resets the input but keeps publishTask and
        // the selected images until the success event clears them.
        Publisher.publish(publishTask!!, "findDetailBlog")

        clearData(false)

        channelPublishView?.visibility = View.VISIBLE

        SystemUtils.hideKeyboard(context, findChannelDetailAddEdit)
    }

    private fun startChoosePic() {
        // choosePic runs only after both permission groups are granted. The AutoTipCallback
        // handles what the user sees on denial.
        PermissionUtils.permission("android.permission-group.STORAGE",
                "android.permission-group.CAMERA")
                .callback(object : PermissionUtils.AutoTipCallback(context) {
                    override fun onGranted(permissionsGranted: List<String>?) {
                        choosePic()
                    }
                })
                .request(activity)
    }

    private fun choosePic() {
        PublishActivity.startActivity(mActivity, null, Topics(topicId, mName
                ?: ""), null)
    }

    // Handles only the Matisse picker result for request code 4353. Null data or an empty path
    // list leaves the current selection unchanged. Otherwise the selection is replaced with a copy
    // of the paths.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 4353) {
            data ?: return
            val paths = Matisse.obtainPathResult(data)
            if (CollectionUtils.isEmpty(paths)) {
                return
            }
            val list = ArrayList<String>()
            paths.forEach {
                list.add(it)
            }
            picAdapter.setData(list)
        }
    }

    override fun onPause() {
        super.onPause()
        SystemUtils.hideKeyboard(context, findChannelDetailAddEdit)
    }

    // Asks for the page after the mPrev cursor with refresh=false, so the observer appends instead
    // of replacing.
    override fun onLoadMore() {
        channelVM.onBlogsList(topicId, FCAccount.mInstance.uid!!, mPrev, false)
    }

    // A pull-to-refresh resets the cursor to null and asks again for the first page with
    // refresh=true.
    override fun onRefresh(refreshLayout: RefreshLayout) {
        super.onRefresh(refreshLayout)
        channelVM.onBlogsList(topicId, FCAccount.mInstance.uid, null, true)
    }

    // Both view models are scoped to this fragment and created on first use.
    private val channelVM: ChannelVM by lazy {
        ViewModelProviders.of(this).get(ChannelVM::class.java)
    }
    private val blogVm: BlogVM by lazy {
        ViewModelProviders.of(this).get(BlogVM::class.java)
    }

    private val channelAdapter by lazy {
        createAdapter()
    }
    private val picAdapter by lazy {
        createSelectedImgAdapter()
    }

    // The feed adapter gets the blog view model, this fragment as lifecycle owner and the page
    // name from getPage.
    private fun createAdapter(): GroupAdapter {
        return GroupAdapter.Builder()
                .setContext(mActivity)
                .setLifecycleOwner(this)
                .setModeVM(blogVm)
                .setTitanRecyclerView(channelDetailRecyclerView)
                .setMainChannel(true)
                .setFollow(false)
                .setShowChannel(false)
                .setPage(getPage())
                .builder()
    }

    // Each row shows one selected local path, loaded from disk into the single image view.
    private fun createSelectedImgAdapter(): QuickAdapter<String> {
        return object : QuickAdapter<String>(R.layout.single_selected_img, ArrayList<String>()) {
            override fun bindView(holder: AutoViewHolder?, position: Int, model: String?) {
                super.bindView(holder, position, model)
                ImageLoadUtil.loadImageFromDisk(model, holder!!.getImageView(R.id.singleSelectedImg))
            }
        }
    }

    private var topicId: Long = 0
    // The paging cursor from the last response. Null means the next request starts from the first
    // page.
    private var mPrev: Long? = null

    companion object {
        var mBundle: Bundle? = null
        /**
         * The bundle becomes the arguments, but detail is kept only in the instance field, not in
         * the bundle.
         */
        fun newInstance(bundle: Bundle?, detail: TopicDetail): ChannelDetailFragment {
            return ChannelDetailFragment().apply {
                arguments = bundle
                this.detail = detail
            }
        }
    }

    // Page name passed to the feed adapter when it is built.
    override fun getPage(): String {
        return "sub_topic"
    }
}
