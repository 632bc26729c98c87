/*
 * Shows a paged feed of world photos in a TitanRecyclerView and sends the user's city and
 * coordinates with each request when location permission is held. Refreshes and page loads both
 * call homeVM.world with the account uid, a paging cursor, a refresh flag, the city and a
 * "longitude,latitude" string. Results come back through the homeVM.world LiveData observed in
 * onCreate and go into worldAdapter. hasLocationPermission is shared state set by the permission
 * callbacks, initRefresh and onResume, and it decides whether location is sent and whether
 * permissionView is shown as the list header. Fixes from AmapLocationHelper are cached as JSON
 * under SP_WORLD_LOCATION so the first refresh can send a location before a new fix arrives.
 */
package com.jalbetra.finechat.home.fragment

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.amap.api.location.AMapLocation
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.extension.doOnLayout
import com.dorritra.framework.image.progress.GlideApp
import com.dorritra.framework.utils.AppUtils
import com.dorritra.framework.utils.JsonUtil
import com.dorritra.framework.utils.LogUtils
import com.dorritra.framework.utils.PermissionUtils
import com.dorritra.framework.utils.SPUtils
import com.dorritra.framework.view.refresh.interfaces.RefreshLayout
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.location.AmapLocationHelper
import com.jalbetra.finechat.base.location.Error
import com.jalbetra.finechat.base.location.OnGetLocation
import com.jalbetra.finechat.home.adapter.WorldPhotoAdapter
import com.jalbetra.finechat.home.entity.WorldLocation
import com.jalbetra.finechat.home.vm.HomeVM
import com.youzan.titan.TitanRecyclerView
import com.zchu.rxcache.stategy.CacheStrategy

/**
 * Besides pull-to-refresh, paging is driven by the list's load-more callback and by a scroll check
 * that runs near the end of the list.
 */
class WorldFragment : BaseFragment(), TitanRecyclerView.OnLoadMoreListener {

    private val homeVM by lazy { ViewModelProviders.of(this).get(HomeVM::class.java) }
    val worldAdapter by lazy { WorldPhotoAdapter(this, homeVM) }
    /**
     * When false, city and coordinate are sent as empty strings.
     */
    var hasLocationPermission = false
    /**
     * Inflated in onCreateView and set as the adapter header whenever location permission is
     * missing.
     */
    var permissionView: View? = null
    private var openTextView: TextView? = null
    /**
     * Paging cursor from the last successful response, sent as prev on load more; refreshes send
     * null instead.
     */
    private var mPrev: String? = null
    private var recyclerDy = 0
    /**
     * Item count seen by the last loadMoreIfAllVisiable check; refresh resets it to 0 so the next
     * check always sees a change.
     */
    private var preItemCount = 0
    private var worldLocation: WorldLocation? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the payload 2 triggers a refresh here; stopScroll halts any fling so it does not
        // carry on over the reloaded list.
        LiveEventBus.get<Any>("EVENT_HOME_REFRESH").observe(this,  Observer{
            if (it == 2) {
                requireView().findViewById<TitanRecyclerView>(R.id.worldListView)?.stopScroll()
                onRefresh()
            }
        })

        homeVM.world.observe(this, Observer {
            // Both the refresh indicator and the progress bar are cleared for every result,
            // success or error.
            cancelRefresh()
            hideProgressBar()
            if (it != null) {
                when {
                    it.data != null -> {
                        // The cursor is stored before the adapter update so the next load more
                        // continues from this page.
                        mPrev = it.data.prev
                        requireView().findViewById<TitanRecyclerView>(R.id.worldListView).setHasMore( it.data.more)
                        if (homeVM.isRefresh) {
                            // On a refresh the list jumps to the top before removeRepeatList
                            // receives the new page with the refresh flag.
                            requireView().findViewById<TitanRecyclerView>(R.id.worldListView)?.scrollToPosition(0)
                        }
                        worldAdapter.removeRepeatList(it.data.normal, homeVM.isRefresh)
                    }
                    // The error toast only appears when the response carries no data.
                    it.error != null -> createToast(it.error.message)
                }
            }
        })

        // Results of floowFriend only surface errors here; a success only clears the indicators.
        homeVM.floowFriend.observe(this,Observer{
            hideProgressBar()
            cancelRefresh()
            if (it?.error != null){
                createToast(it.error.message)
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The prompt is inflated here, before the main layout, so onViewCreated can wire its
        // tv_open_permission button.
        permissionView = getView(activity, R.layout.location_permission_prompt)
        openTextView = permissionView?.findViewById(R.id.tv_open_permission)

        return setView(R.layout.home_world_list, isRefresh = true, isMore = false, parent = container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The refresh layout's own load more is off; paging comes from the list's listener and the
        // scroll check below.
        mRefreshView?.setEnableLoadMore(false)
        mRefreshView?.setEnableFooterTranslationContent(false)

        requireView().findViewById<TitanRecyclerView>(R.id.worldListView).layoutManager =  LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<TitanRecyclerView>(R.id.worldListView).adapter = worldAdapter

        requireView().findViewById<TitanRecyclerView>(R.id.worldListView).setOnLoadMoreListener(this@WorldFragment)
        requireView().findViewById<TitanRecyclerView>(R.id.worldListView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Skips the Glide calls when the activity is reported destroyed, since context!!
                // is dereferenced in every branch.
                if (AppUtils.isDestroy(activity))
                    return

                when (newState) {
                    // Image requests pause while the user drags or the state is unknown, and
                    // resume when idle or settling.
                    RecyclerView.SCROLL_STATE_IDLE -> GlideApp.with(context!!).resumeRequests()
                    RecyclerView.SCROLL_STATE_SETTLING -> GlideApp.with(context!!).resumeRequests()
                    RecyclerView.SCROLL_STATE_DRAGGING -> GlideApp.with(context!!).pauseRequests()
                    else -> GlideApp.with(context!!).pauseRequests()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                recyclerDy = dy

                val lastVisibleItemPosition = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                // Fires within three items of the end, e.g. with itemCount 20 the last visible
                // position 17 gives 20 >= 20.
                if (lastVisibleItemPosition + 3 >= worldAdapter.itemCount) {
                    loadMoreIfAllVisiable()
                }
            }
        })

        openTextView?.setOnClickListener {
            // Tapping the prompt asks for the location group; a grant fetches a fix and drops the
            // header, a denial keeps it.
            PermissionUtils.permission(Manifest.permission_group.LOCATION)
                .callback(object : PermissionUtils.AutoTipCallback(activity) {
                    override fun onGranted(permissionsGranted: List<String>?) {
                        hasLocationPermission = true
                        requestLocation()
                        worldAdapter.removeHeaderView()
                    }

                    override fun onDenied(
                        permissionsDeniedForever: List<String>?,
                        permissionsDenied: List<String>?
                    ) {
                        super.onDenied(permissionsDeniedForever, permissionsDenied)
                        hasLocationPermission = false
                        worldAdapter.setHeaderView(permissionView)
                    }
                }).request(activity)
        }
        initRefresh()
    }

    private fun initRefresh() {
        // Both stay empty when permission is missing or no location has been cached.
        var coordinate = ""
        var city = ""
        if (PermissionUtils.isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            hasLocationPermission = true
            // The cached location is read only when fine location is granted.
            val jsonStr = SPUtils.getInstance().getString(SP_WORLD_LOCATION, "")
            if (!jsonStr.isNullOrEmpty()) {
                worldLocation = JsonUtil.fromJson(jsonStr, WorldLocation::class.java)
            }
        }

        if (worldLocation != null) {
            // Coordinates are longitude first, e.g. longitude 116.4 and latitude 39.9 give
            // "116.4,39.9".
            coordinate = "${worldLocation!!.longitude},${worldLocation!!.latitude}"
            city = worldLocation!!.city ?: ""
        }
        // The first refresh uses the cached values at once; a granted request below then fetches a
        // fix, which refreshes again.
        refresh(coordinate, city)

        // The permission request runs even when the check above already found it granted.
        PermissionUtils.permission(Manifest.permission_group.LOCATION)
            .callback(object : PermissionUtils.SimpleCallback {
                override fun onGranted() {
                    hasLocationPermission = true
                    requestLocation()
                    worldAdapter.removeHeaderView()

                }

                override fun onDenied() {
                    hasLocationPermission = false
                    worldAdapter.setHeaderView(permissionView)
                }
            }).request(activity)
    }

    fun requestLocation() {
        AmapLocationHelper.instance.getCityLocation(object : OnGetLocation {
            override fun onGetCityLocation(location: AMapLocation) {
                if (mRefreshView != null) {
                    // The refresh reads the new location from AmapLocationHelper, not from the
                    // cache saved on the next line.
                    onRefresh(mRefreshView!!)
                }

                // The fix is cached for the next initRefresh.
                SPUtils.getInstance().put(SP_WORLD_LOCATION, JsonUtil.toJson(WorldLocation(location.city, location.latitude, location.longitude)))
            }

            override fun onError(error: Error) {
                // A failed fix still refreshes, using whatever AmapLocationHelper currently holds.
                if (mRefreshView != null) {
                    onRefresh(mRefreshView!!)
                }
            }
        })
    }


    override fun onResume() {
        super.onResume()
        // Runtime permission checks apply from API 23 on; on older versions onResume changes
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context?.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // A fix is requested only when the grant is newly seen, e.g. after returning from
                // settings, not on every resume.
                if (!hasLocationPermission) {
                    hasLocationPermission = true
                    requestLocation()
                }
                worldAdapter.removeHeaderView()
            } else {
                if (hasLocationPermission) {
                    hasLocationPermission = false
                }
                worldAdapter.setHeaderView(permissionView)
            }
        }
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        LogUtils.i("刷新拿到的城市信息:" + AmapLocationHelper.instance.locationCity)
        // The city is sent only when permission is held, matching getCoordinate.
        refresh(getCoordinate(), if (hasLocationPermission) AmapLocationHelper.instance.locationCity else "")
    }

    private fun refresh(coordinate: String, city: String) {
        preItemCount = 0
        // A null prev together with true requests the first page as a refresh.
        homeVM.world(FCAccount.mInstance.uid, null, true, city, coordinate, CacheStrategy.onlyRemote())
    }

    override fun onLoadMore() {
        // The cursor from the last page is sent with false so the result is treated as a further
        // page.
        homeVM.world(FCAccount.mInstance.uid, mPrev, false, if (hasLocationPermission) AmapLocationHelper.instance.locationCity else "", getCoordinate(), CacheStrategy.onlyRemote())
    }

    private fun getCoordinate(): String {
        return if (hasLocationPermission)
            "${AmapLocationHelper.instance.longitude},${AmapLocationHelper.instance.latitude}"
        else
            ""
    }

    // After the next layout pass, loads more when the list does not fill the screen or the end is reached
    private fun loadMoreIfAllVisiable() {
        // The check waits for the next layout so the visible positions reflect the newly bound
        // items.
        requireView().findViewById<TitanRecyclerView>(R.id.worldListView).doOnLayout {
            val layoutManager =
                requireView().findViewById<TitanRecyclerView>(R.id.worldListView).layoutManager as LinearLayoutManager
            val lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition()
            val findFirstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition()
            val itemCount = layoutManager.itemCount
            // Loads when every item from first to last fits on screen, when the count changed
            // since the last check, or when the last item is at least partly visible, e.g.
            // preItemCount 20, itemCount 20 and last visible 19 take the third branch.
            if (preItemCount != itemCount && itemCount != 0 && findFirstCompletelyVisibleItemPosition == 0 && lastVisibleItem != -1 && lastVisibleItem == itemCount - 1) {
                onLoadMore()
            } else if (preItemCount != itemCount) {
                onLoadMore()
            } else if (layoutManager.findLastVisibleItemPosition() == itemCount - 1) {
                onLoadMore()
            }
            // Recording the count means an unchanged list loads again only through the last-item
            // branch.
            preItemCount = itemCount
            return@doOnLayout true
        }
    }

    companion object {
        /**
         * SharedPreferences key holding the last WorldLocation as JSON.
         */
        const val SP_WORLD_LOCATION = "SP_WORLD_LOCATION"
    }
}
