/*
 * Shows the home recommendation feed as a paged list and adds three side tasks to it: a publishing
 * status bar, ad slots and an app update prompt. onCreate asks HomeVM for the first page,
 * subscribes to the event-bus channels, checks the stored update record and starts ad loading.
 * onViewCreated then wires the list, the shared GroupAdapter and a scroll listener. Each page from
 * homeVM.recommend is merged into the adapter, and its last blog id is kept in beforeBid, which
 * every later page request sends as its cursor. Scrolling near the end, a bus event or a page that
 * reports more can each trigger the next page.
 */
package com.jalbetra.finechat.home.fragment

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bytedance.sdk.openadsdk.TTFeedAd
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.image.progress.GlideApp
import com.dorritra.framework.utils.AppUtils
import com.dorritra.framework.utils.CacheDiskUtils
import com.dorritra.framework.utils.Constant
import com.dorritra.framework.utils.FileUtils
import com.dorritra.framework.utils.JsonUtil
import com.dorritra.framework.utils.NetworkUtils
import com.dorritra.framework.utils.ShareParamUtils
import com.dorritra.framework.utils.SystemUtils
import com.dorritra.framework.view.DialogView
import com.dorritra.framework.view.refresh.interfaces.RefreshLayout
import com.jalbetra.finechat.R
import com.jalbetra.finechat.ad.ADConfigManager
import com.jalbetra.finechat.ad.FeedAdHelper
import com.jalbetra.finechat.base.adapter.vh.GroupAdapter
import com.jalbetra.finechat.base.extension.isLastVisiable
import com.jalbetra.finechat.base.util.advertising.remote.DataFlowPage
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.blog.vm.BlogVM
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.home.remote.resp.RecommendResp
import com.jalbetra.finechat.home.vm.HomeVM
import com.jalbetra.finechat.mine.model.Update
import com.jalbetra.finechat.mine.serive.JobUpdateService
import com.jalbetra.finechat.mine.serive.UpdateService
import com.jalbetra.finechat.publish.publisher.PublishTask
import com.jalbetra.finechat.publish.publisher.Publisher
import com.youzan.titan.TitanRecyclerView
import com.zchu.rxcache.stategy.CacheStrategy
import kotlinx.android.synthetic.main.fragment_common_list.view.*
import java.io.File

class RecommendFragment : BaseFragment(), TitanRecyclerView.OnLoadMoreListener,FeedAdHelper.FeedAdCallback {

    /**
     * Scoped to this fragment, so it survives view re-creation; its recommend LiveData and
     * isRefresh flag drive every list update below.
     */
    private val homeVM by lazy {
        ViewModelProviders.of(this).get(HomeVM::class.java)
    }
    private val blogVm by lazy {
        ViewModelProviders.of(this).get(BlogVM::class.java)
    }
    /**
     * Id of the last blog in the latest non-empty page. It is 0 until such a page arrives and is
     * sent as the cursor by each load-more request.
     */
    private var beforeBid = 0L
    /**
     * Resolved from mActivity on first use, which only happens when an update download is
     * scheduled as a job.
     */
    private val jobScheduler: JobScheduler by lazy {
        mActivity?.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
    }
    /**
     * The builder calls requireView(), so the first access must happen after the view exists. It
     * outlives the view and is pointed at each new list in onViewCreated.
     */
    private val recommendAdapter: GroupAdapter by lazy {
        createRecommendAdapter()
    }
    /**
     * Vertical step of the latest onScrolled call, read by onScrollStateChanged to judge how fast
     * the list moves.
     */
    private var recyclerDy = 0

    /**
     * Ad config for this feed. When it is null, no FeedAdHelper is made and the ad call in
     * onLoadMore does nothing; it is also handed to removeDuplicate with each page.
     */
    private var adPage: DataFlowPage?=null
    private var feedAdHelper: FeedAdHelper?=null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return setView(R.layout.fragment_common_list, true, false, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pull-up loading of the refresh layout is off because paging comes from the list's own
        // load-more listener and autoLoadMore.
        mRefreshView?.setEnableLoadMore(false)
        mRefreshView?.setEnableFooterTranslationContent(false)
        requireView().recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().recyclerView.adapter = recommendAdapter
        recommendAdapter.recyclerView = requireView().recyclerView
        // This fragment's onLoadMore becomes the list's load-more trigger, alongside the scroll
        // check below.
        requireView().recyclerView.setOnLoadMoreListener(this)
        requireView().recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Saved before autoLoadMore runs so the next state change sees the latest step
                // size.
                recyclerDy = dy
                autoLoadMore(recyclerView)
            }
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Skipped once the host activity is destroyed, so Glide is not called for a dead
                // host.
                if (!AppUtils.isDestroy(activity)) {
                    // Image loading is paused only while the list moves by more than 100px per step
                    if (newState == RecyclerView.SCROLL_STATE_IDLE ||
                        !((recyclerDy < 0 || 100 < recyclerDy) && recyclerView.scrollState != -1) ||
                        newState == RecyclerView.SCROLL_STATE_SETTLING) {
                        GlideApp.with(context!!).resumeRequests()
                    }else if (newState == RecyclerView.SCROLL_STATE_DRAGGING || recyclerDy > 100) {
                        GlideApp.with(context!!).pauseRequests()
                    }else {
                        GlideApp.with(context!!).pauseRequests()
                    }
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The first page is requested with no cursor before any view exists. Observers owned by
        // this fragment only receive values while it is at least started, and by then the view is
        // in place.
        homeVM.recommendReq(null, true, false, CacheStrategy.firstRemote())
        LiveEventBus.get<Any>("EVENT_HOME_REFRESH")
            .observe(this, Observer {
                // Only the payload 0 triggers a refresh. Scrolling is stopped first so a running
                // fling does not carry on over the reloaded list.
                if (it == 0) {
                    requireView().recyclerView?.stopScroll()
                    onRefresh()
                }
            })
        LiveEventBus.get<Any>("EVENT_DELETE_BLOG_REFRESH")
            .observe(this, Observer {
                if (it != null && it is Blog) {
                    // The deleted blog is removed only if the adapter holds an equal item.
                    if (recommendAdapter.data.contains(it)) {
                        recommendAdapter.remove(it)
                    }
                }
            })
        LiveEventBus.get<Any>("EVENT_RECOMMEND_LOADMORE")
            .observe(this, Observer {
                // Requests the page after beforeBid directly, without the extra ad request that
                // onLoadMore makes.
                homeVM.recommend(beforeBid, false, false, 0, CacheStrategy.firstRemote())
            })
        homeVM.recommend.observe(this, Observer<LiveResult<RecommendResp>> {
            // Both indicators are cleared for every emission, including null and error results, so
            // neither stays up after a failed request.
            cancelRefresh()
            hideProgressBar()
            if (it == null) return@Observer
            if (it.data != null) {
                // The more flag is applied before the empty check, so an empty final page still
                // turns off further load-more.
                requireView().recyclerView.setHasMore(it.data?.more!!)
                if (it.data?.blogs.isNullOrEmpty()) return@Observer
                // Example: a page whose blogs end with id 880 sets beforeBid to 880, which becomes
                // the cursor of the next request.
                beforeBid = it.data?.blogs?.last()?.id!!
                recommendAdapter.removeDuplicate(it.data?.blogs!!,homeVM.isRefresh, adPage)
                //无数据加载render错误的view
                setVisibleCommTips(requireView().commRootL, it.data?.blogs!!, homeVM.isRefresh, null)
                // On refresh the list jumps back to the top so the new first page is seen from its
                // start.
                if(homeVM.isRefresh){
                    requireView().recyclerView.scrollToPosition(0)
                }
                // When a short page already leaves the end in view, autoLoadMore fetches again at
                // once instead of waiting for a scroll.
                if (it.data?.more!!) {
                    autoLoadMore(requireView().recyclerView)
                }
            } else if (it.error != null) {
                // On failure the message is toasted and the tips view is given no data.
                createToast(it.error?.message)
                setVisibleCommTips(requireView().commRootL, null, homeVM.isRefresh, null)
            }
        })
        //错误关闭
        LiveEventBus.get<Any>("EVENT_PUBLISH_ERROR")
            .observe(this, Observer {
                // Clearing the running flag lets onResume restart the task from the cache. The
                // payload is cast to String, so any other type throws.
                Publisher.isPublish = false
                requireView().commPublishView.visibility = View.VISIBLE
                requireView().commPublishView?.setError(it as String)
            })
        //继续发布
        LiveEventBus.get<Any>("EVENT_PUBLISH_UNFINISHED")
            .observe(this, Observer {
                Publisher.isPublish = false
                // Without a cached current task there is nothing to resume, so the bar is left as
                // it is.
                if (TextUtils.isEmpty(CacheDiskUtils.getInstance().getString("PUBLISH_CUR_TASK"))) return@Observer
                requireView().commPublishView.visibility = View.VISIBLE
                if (it is PublishTask) {
                    requireView().commPublishView?.setUnfinishedTask(it)
                }
            })
        //发布成功
        LiveEventBus.get<Any>("EVENT_PUBLISH_SUCCESS")
            .observe(this, Observer {
                if (it == null) return@Observer
                Publisher.isPublish = false
                requireView().commPublishView.visibility = View.GONE
                requireView().recyclerView.scrollToPosition(0)
                // Only a Blog payload is put at the top and clears the cached task. Other non-null
                // payloads still hide the bar and scroll to the top.
                if (it is Blog) {
                    recommendAdapter.addDataTop(it)
                    CacheDiskUtils.getInstance().remove("PUBLISH_CUR_TASK")
                }
                if (TextUtils.isEmpty(CacheDiskUtils.getInstance().getString("PUBLISH_CUR_TASK"))) return@Observer
            })
        //显示进度
        LiveEventBus.get<Any>("EVENT_PUBLISH_PROGRESS")
            .observe(this, Observer {
                // Non-task payloads are ignored, so the bar only reflects real progress.
                if (it == null || it !is PublishTask) return@Observer
                Publisher.isPublish = true
                requireView().commPublishView?.visibility = View.VISIBLE
                requireView().commPublishView?.setProgress(it)
            })
        //准备发布
        LiveEventBus.get<Any>("EVENT_PUBLISH_START")
            .observe(this, Observer {
                if (it == null) return@Observer
                Publisher.isPublish = true
                requireView().commPublishView?.visibility = View.VISIBLE
                // The payload is cast to PublishTask, so any other non-null type throws.
                requireView().commPublishView?.setStart(it as PublishTask)
            })

        //取消发布
        LiveEventBus.get<Any>("EVENT_PUBLISH_CANCEL")
            .observe(this, Observer {
                // Cancelling hides the bar and clears the running flag without touching the list.
                Publisher.isPublish = false
                requireView().commPublishView.visibility = View.GONE
            })

        //更新
        updateTips()


        // Ads are set up only when a recommend ad config exists. This fragment is registered as
        // the callback before the first load so that onFeedAdLoad receives the results.
        adPage = ADConfigManager.recommendAd
        if (adPage != null) {
            feedAdHelper = FeedAdHelper(adPage!!)
            feedAdHelper?.setFeedAdCallback(this)
            feedAdHelper?.loadAds()
        }
    }
    private fun autoLoadMore(recyclerView: RecyclerView) {
        // Runs on every scroll step and after each page that has more, and calls onLoadMore
        // whenever isLastVisiable(12) holds for the list.
        if (recyclerView.isLastVisiable(12)) {
            onLoadMore()
        }
        if (recommendAdapter.data == null) {
        }
    }

    //加载失败时候  继续发布
    override fun onResume() {
        super.onResume()
        // A cached PUBLISH_CUR_TASK marks an unfinished publish. When offline, the running flag is
        // reset and the cache is reloaded. When online, the cache is reloaded only if no publish
        // is running, so a live upload is not restarted.
        if (!TextUtils.isEmpty(CacheDiskUtils.getInstance().getString("PUBLISH_CUR_TASK"))) {
            if (!NetworkUtils.isConnected()) {
                Publisher.isPublish = false
                Publisher.loadCache()
            } else if (!Publisher.isPublish) {
                Publisher.loadCache()
            }
        } else {
            // With no cached task there is nothing to show, so the bar is hidden.
            requireView().commPublishView.visibility = View.GONE
        }
    }

    /**
     * Reads the update record stored as JSON under STORAGE_UPDATE. It then clears the record,
     * prompts to install an already downloaded APK, or starts the download.
     */
    private fun updateTips() {
        val storage = ShareParamUtils.getString("STORAGE_UPDATE")
        if (!TextUtils.isEmpty(storage)) {
            val updateModel = JsonUtil.with().fromJson(storage, Update::class.java)
            val path = ShareParamUtils.getString(Constant.UPDATE_APK)
            // A record that fails to parse, matches the installed version name or has no url is
            // stale. Both keys are cleared and the UPDATE_APK event is posted.
            if (updateModel == null
                || updateModel.version == AppUtils.getAppVersionName()
                || TextUtils.isEmpty(updateModel.url)
            ) {
                ShareParamUtils.clear("STORAGE_UPDATE")
                ShareParamUtils.clear(Constant.UPDATE_APK)
                LiveEventBus.get<Any>(Constant.UPDATE_APK).post(Constant.UPDATE_APK)
            } else {
                // Positive once createAt lies in the past; createAt is moved into the future after
                // each prompt.
                val time =  System.currentTimeMillis() - updateModel.createAt

                if (!TextUtils.isEmpty(path) && time > 0){
                    // createAt is moved promptDuration hours ahead and saved, so time stays
                    // negative and no prompt shows until then. Example: a promptDuration of 24
                    // sets createAt to now plus 86,400,000 ms.
                    updateModel.createAt =
                        System.currentTimeMillis() + updateModel.promptDuration * 60 * 60 * 1000
                    ShareParamUtils.putString(
                        "STORAGE_UPDATE",
                        JsonUtil.with().toJson(updateModel)
                    )
                    DialogView.create(activity as Context)
                        .setTitles(updateModel.title)
                        .setContent(updateModel.desc)
                        .setContentPosition(Gravity.LEFT)
                        .setListener(object : DialogView.DialogOnClickListener {
                            override fun onDialogClick(isCancel: Boolean, content: String?) {
                                // Cancel only closes the dialog; confirm installs the APK at the
                                // saved path.
                                if(isCancel)return
                                SystemUtils.installApkFile(path)
                            }
                        })
                        .show()
                } else if (!FileUtils.isFileExists(File(path))) {
                    // On Lollipop and later the download runs as persisted job 1 with url and
                    // version in its extras. It needs an unmetered network, starts after 1 s, must
                    // run within 10 s and retries with a linear 1 s backoff. Scheduling again with
                    // the same id replaces a pending job.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        val bundle =
                            PersistableBundle()
                        bundle.putString("url", updateModel.url)
                        bundle.putString("version", updateModel.version)
                        val build =
                            JobInfo.Builder(
                                1,
                                ComponentName(
                                    AppUtils.getAppPackageName(),
                                    JobUpdateService::class.java.name
                                )
                            )
                                .setBackoffCriteria(1000L, JobInfo.BACKOFF_POLICY_LINEAR)
                                .setMinimumLatency(1000L)
                                .setOverrideDeadline(10000L)
                                .setPersisted(true)
                                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                                .setRequiresCharging(false)
                                .setRequiresDeviceIdle(false)
                                .setExtras(bundle)
                                .build()
                        jobScheduler.schedule(build)
                    } else {
                        // Older versions start UpdateService directly with the same url and
                        // version extras and post the UPDATE_APK event right away.
                        val intent = Intent(activity as Context, UpdateService::class.java)
                        intent.putExtra("url", updateModel.url)
                        intent.putExtra("version", updateModel.version)
                        ContextCompat.startForegroundService(
                            context!!,
                            intent
                        )
                        LiveEventBus.get<Any>(Constant.UPDATE_APK).post(Constant.UPDATE_APK)
                    }
                }
            }
        } else {
            // With no stored record, the saved APK path is cleared as well.
            ShareParamUtils.clear("STORAGE_UPDATE")
            ShareParamUtils.clear(Constant.UPDATE_APK)
        }
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        super.onRefresh(refreshLayout)
        // A pull refresh asks again with no cursor and the refresh flag set, so the result
        // replaces the list and scrolls to the top.
        homeVM.recommend(null, true, false, 0, CacheStrategy.firstRemote())
    }

    override fun onLoadMore() {
        // Requests the page after beforeBid and loads more ads along with it.
        homeVM.recommend(beforeBid, false, false, 0, CacheStrategy.firstRemote())
        feedAdHelper?.loadAds()
    }

    override fun getPage(): String {
        // Also passed to the adapter builder as its page name.
        return "recommend"
    }

    private fun createRecommendAdapter(): GroupAdapter {
        // Binds the adapter to this fragment's lifecycle and BlogVM, with the main-channel and
        // follow modes off.
        return GroupAdapter.Builder()
            .setContext(mActivity)
            .setLifecycleOwner(this)
            .setModeVM(blogVm)
            .setTitanRecyclerView(requireView().recyclerView)
            .setMainChannel(false)
            .setFollow(false)
            .setPage(getPage())
            .builder()
    }

    override fun onFeedAdLoad(adList: MutableList<TTFeedAd>) {
        // Loaded ads are handed to the adapter, which places them among the blogs.
        recommendAdapter.updateAdList(adList)
    }

}
