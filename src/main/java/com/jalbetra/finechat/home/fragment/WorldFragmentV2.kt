/*
 * Shows a two-column grid of photos fetched page by page through HomeVM, with location permission
 * deciding what the requests carry. A refresh (refresh or onRefresh) asks for the first page, and
 * onLoadMore asks for the next one using the stored cursor. The worldV2 observer records each
 * response's cursor and more-flag, then hands the list to the adapter together with the view
 * model's refresh flag. hasLocationPermission decides whether a coordinate and city are sent.
 * While it is false, the prompt view sits as the adapter header. A location fix from
 * AmapLocationHelper is saved to SharedPreferences as JSON under SP_WORLD_LOCATION and read back
 * on the next start.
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
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.location.AMapLocation
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.utils.JsonUtil
import com.dorritra.framework.utils.LogUtils
import com.dorritra.framework.utils.PermissionUtils
import com.dorritra.framework.utils.SPUtils
import com.dorritra.framework.view.recycleview.divider.GridDividerItemDecoration
import com.dorritra.framework.view.refresh.interfaces.RefreshLayout
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.location.AmapLocationHelper
import com.jalbetra.finechat.base.location.Error
import com.jalbetra.finechat.base.location.OnGetLocation
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.home.adapter.WorldPhotoAdapterV2
import com.jalbetra.finechat.home.entity.WorldLocation
import com.jalbetra.finechat.home.remote.resp.WorldRespV2
import com.jalbetra.finechat.home.vm.HomeVM
import com.youzan.titan.TitanRecyclerView
import com.zchu.rxcache.stategy.CacheStrategy

class WorldFragmentV2: BaseFragment(),TitanRecyclerView.OnLoadMoreListener{
    /**
     * Set by the permission callbacks and onResume; coordinate, onRefresh and onLoadMore send
     * empty location values while it is false.
     */
    var hasLocationPermission = false
    private val homeVM by lazy { ViewModelProviders.of(this).get(HomeVM::class.java) }
    val worldAdapter by lazy { WorldPhotoAdapterV2() }
    /**
     * Paging cursor from the latest response, refresh or not; onLoadMore passes it back, and
     * refresh always sends null instead.
     */
    private var mPrev :String?= null
    var  permissionView :View?= null
    private var openTextView :TextView?= null
    private var recyclerDy = 0
    /**
     * Last known city and coordinates, either restored from preferences in initRefresh or built
     * from a fresh fix in requestLocation.
     */
    private var worldLocation :WorldLocation?= null
    companion object{
        const val SP_WORLD_LOCATION = "SP_WORLD_LOCATION"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a payload equal to 2 reacts; scrolling is stopped first so the list is not
        // mid-fling when the new first page arrives.
        LiveEventBus.get<Any>("EVENT_HOME_REFRESH").observe(this, Observer {
            if(it == 2){
                val world_list = requireView().findViewById<TitanRecyclerView>(R.id.worldListView)
                world_list?.stopScroll()
                onRefresh()
            }
        })
        // Every result ends the pull-to-refresh and progress indicator, even one without data;
        // with data, a refresh also jumps back to the top before the list is handed over.
        homeVM.worldV2.observe(this, Observer<LiveResult<WorldRespV2>>{
            cancelRefresh()
            hideProgressBar()
            it?.data?.let {it1 ->
                mPrev = it1.prev
                requireView().findViewById<TitanRecyclerView>(R.id.worldListView).setHasMore(it1.more)
                if(homeVM.isRefresh){
                    val world_list = requireView().findViewById<TitanRecyclerView>(R.id.worldListView)
                    world_list?.scrollToPosition(0)
                }
                it1.list?.let { it2 -> worldAdapter.removeRepeatList(it2, homeVM.isRefresh) }
            }
        })
        // Only the error of this result is used, shown as a toast.
        homeVM.floowFriend.observe(this, Observer {
            hideProgressBar()
            cancelRefresh()
            it?.error?.let { it1 -> createToast(it1.message) }
        })
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The prompt view is inflated here, before the main layout, so onViewCreated can attach
        // the click listener to its button.
        permissionView = getView(activity, R.layout.location_permission_prompt)
        openTextView = permissionView?.findViewById<TextView>(R.id.tv_open_permission)
        return setView(R.layout.home_world_list, true, false, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Load-more of the refresh layout is off because paging goes through TitanRecyclerView's
        // listener and the scroll check below.
        mRefreshView?.setEnableLoadMore(false)
        mRefreshView?.setEnableFooterTranslationContent(false)
        val world_list = requireView().findViewById<TitanRecyclerView>(R.id.worldListView)
        world_list?.layoutManager = GridLayoutManager(context, 2)
        world_list?.addItemDecoration(GridDividerItemDecoration(getDim(R.dimen.line)))
        world_list?.adapter = worldAdapter
        world_list?.setOnLoadMoreListener(this)
        world_list?.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                recyclerDy = dy
                // The cast holds because GridLayoutManager extends LinearLayoutManager. For
                // example, with 20 items and item 14 last visible, 14+6=20 ≥ 20 triggers
                // onLoadMore.
                var linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
                // Load the next page once the last visible item is within 6 of the end
                if( linearLayoutManager.findLastVisibleItemPosition()+6>=worldAdapter.itemCount){
                    onLoadMore()
                }
            }
        })
        openTextView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // If the user grants from the prompt, a location fix is requested and the header
                // is removed; if the user denies, the prompt stays as the header.
                PermissionUtils.permission("android.permission-group.LOCATION").callback(object : PermissionUtils.AutoTipCallback(activity){
                    override fun onGranted(permissionsGranted: MutableList<String>?) {
                        hasLocationPermission = true
                        requestLocation()
                        worldAdapter.removeHeaderView()
                    }

                    override fun onDenied(permissionsDeniedForever: MutableList<String>?, permissionsDenied: MutableList<String>?) {
                        super.onDenied(permissionsDeniedForever, permissionsDenied)
                        hasLocationPermission = false
                        worldAdapter.setHeaderView(permissionView)
                    }
                }).request(activity)

            }

        })
        initRefresh()
    }
    private fun initRefresh() {
        // The cached location is read only when fine location is granted, so without it location
        // and city stay empty. With longitude 116.4 and latitude 39.9 cached, location becomes
        // "116.4,39.9".
        if (PermissionUtils.isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            hasLocationPermission = true
            var location = SPUtils.getInstance().getString(SP_WORLD_LOCATION,"")
            if(!location.isNullOrEmpty()){
                worldLocation = JsonUtil.fromJson(location,WorldLocation::class.java)
            }
        }
        var location = if(worldLocation !=null)"${worldLocation?.longitude},${worldLocation?.latitude}" else ""
        var city = if(worldLocation != null) worldLocation?.city else ""
        // This first request goes out at once with cached or empty values; a granted permission
        // below then fetches a fix, which triggers another refresh.
        refresh(location,city ?: "")
        PermissionUtils.permission("android.permission-group.LOCATION").callback(object : PermissionUtils.SimpleCallback{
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
    /**
     * Both the success and the error path trigger onRefresh when the refresh view exists. On
     * success that refresh is issued before worldLocation is replaced, so its city comes from the
     * previous value. The fix is then saved and reported to the view model.
     */
    fun requestLocation(){
        //首页获取城市
        AmapLocationHelper.instance.getCityLocation(object : OnGetLocation {

            override fun onGetCityLocation(location: AMapLocation) {
                mRefreshView?.let { onRefresh(it) }
                val city = location.city
                val latitude = location.latitude
                var longitude = location.longitude
                worldLocation = WorldLocation(city,latitude,longitude)
                SPUtils.getInstance().put(SP_WORLD_LOCATION, JsonUtil.toJson(worldLocation))
                // coordinate reads longitude and latitude from AmapLocationHelper, not from the
                // location argument.
                homeVM.userLocation(coordinate)
            }
            override fun onError(error: Error) {
                mRefreshView?.let { onRefresh(it) }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Below API 23 nothing here runs. Otherwise the permission is re-checked on every resume
        // so a change made in system settings is picked up.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (context?.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // A fix is requested only when moving from not granted to granted, not on every
                // resume.
                if(!hasLocationPermission){
                    hasLocationPermission = true
                    requestLocation()
                }
                worldAdapter.removeHeaderView()
            } else {
                if(hasLocationPermission){
                    hasLocationPermission = false
                }
                worldAdapter.setHeaderView(permissionView)
                // An empty string is reported as the user location while permission is missing.
                homeVM.userLocation("")
            }
        }
    }
    override fun getPage(): String {
        return "local"
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        LogUtils.i("刷新拿到的城市信息:" + AmapLocationHelper.instance.locationCity )
        // The city is sent only with permission; the coordinate getter applies the same check.
        refresh(coordinate,if(hasLocationPermission) worldLocation?.city ?: "" else "")
    }

    private fun refresh(coordinate:String ,city:String) {
        val uid = FCAccount.mInstance.uid
        // A refresh sends a null cursor and the refresh flag true, and may serve cached data
        // before the remote result.
        homeVM.world(uid,null,true,city , coordinate,CacheStrategy.cacheAndRemote())
    }

    override fun onLoadMore() {
        val uid = FCAccount.mInstance.uid
        val city = if(hasLocationPermission) worldLocation?.city ?: "" else ""
        // Next pages use mPrev, the refresh flag false and no cache strategy.
        homeVM.world(uid,mPrev,false,city,coordinate,CacheStrategy.none())
    }

    /**
     * Formatted as "longitude,latitude" from the helper's last values, or an empty string without
     * permission.
     */
    private val coordinate: String
        get() = if (hasLocationPermission) "${AmapLocationHelper.instance.longitude},${AmapLocationHelper.instance.latitude}" else
            ""

}
