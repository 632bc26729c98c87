/*
 * Keeps one shared AMap location client for the process, caches its last successful fix, and runs
 * AMap POI searches either by keyword or around that fix. Each location result reaches the private
 * listener, which updates the cached fields and then fans out to the registered ILocationCallback
 * objects and to the single optional OnAmapListener. Failures are sorted by error code; code 12 is
 * settled by a background ping before anyone is told. getCity, getCityLocation and searchNearPOI
 * use the cache when they can; otherwise they register a callback that removes itself after one
 * result and call startLocation(true), registering first so the result cannot arrive before anyone
 * is listening. Callers' callbacks are held through WeakReference, so a callback that has been
 * collected receives nothing.
 */
package com.jalbetra.finechat.base.location

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.dorritra.framework.utils.LogUtils
import com.dorritra.framework.utils.NetworkUtils
import com.dorritra.framework.utils.PermissionUtils
import com.jalbetra.finechat.App
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference

/**
 * The constructor is private, so the only way to get an instance is the companion's instance
 * getter.
 */
class AmapLocationHelper private constructor() {

    /**
     * Being a HashSet, registering an equal callback twice keeps one entry. The notify methods
     * iterate over a copy, so callbacks may unregister themselves during dispatch.
     */
    private val callbacks: HashSet<ILocationCallback> by lazy {
        HashSet<ILocationCallback>()
    }

    /**
     * Created with the application context. The init block touches it, so it is built as soon as
     * the helper is constructed.
     */
    private val locationClient: AMapLocationClient by lazy {
        AMapLocationClient(App.instance())
    }

    /**
     * Holds the last result with errorCode 0. It stays null until then, and later failures never
     * clear it.
     */
    var location: AMapLocation?=null
        private set

    var locationCity: String=""
        private set

    /**
     * Stays 0.0 until the first successful fix; searchNearPOI reads both coordinates being exactly
     * zero as having no fix yet.
     */
    var longitude: Double = 0.toDouble()
        private set

    var latitude: Double = 0.toDouble()
        private set

    private var mOnAmapListener: OnAmapListener? = null

    private val locationListener = object : AMapLocationListener{
        override fun onLocationChanged(mapLocation: AMapLocation?) {
            if ( mapLocation!= null) {
                if (mapLocation!!.errorCode == 0) {
                  // 定位成功回调信息，设置相关消息
                    this@AmapLocationHelper.location = mapLocation

                    latitude = location!!.latitude
                    longitude = mapLocation.longitude

                    // Callbacks run before locationCity is assigned, so reading locationCity
                    // inside onGetLocation gives the previous city, which is empty on the first
                    // fix.
                    notifyLocationSuccess(mapLocation)
                    locationCity=mapLocation.city

                    LogUtils.i("latitude:$latitude | longitude:$longitude | mOnAmapListener:"+mOnAmapListener)

                    // Only successful fixes reach this listener, and it receives coordinates only.
                    if (mOnAmapListener != null) {
                        mOnAmapListener!!.update(longitude, latitude)
                    }
                } else if (mapLocation!!.errorCode == 12) {
                    LogUtils.i("没有联网或定位权限被关闭")
                    chekNetwork()
                } else if (mapLocation!!.errorCode == 13) {
                    LogUtils.i("没有联网")
                    notifyLocationFailed(com.jalbetra.finechat.base.location.Error.no_network_error)
                } else {
                    notifyLocationFailed(com.jalbetra.finechat.base.location.Error.common_error)
                }
            } else {
                notifyLocationFailed(com.jalbetra.finechat.base.location.Error.common_error)
            }
        }

    }
    /**
     * 默认的定位参数
     */
    private fun getDefaultOption(): AMapLocationClientOption {
        // Continuous mode with a 10000 ms interval, plus address lookup, so a fix normally carries
        // the city that getCity and getCityLocation depend on.
        val mOption = AMapLocationClientOption()
        mOption.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy//设置定位模式为高精度模式
        mOption.isGpsFirst = false//设置不使用gps优先
        mOption.httpTimeOut = 30000//设置网络请求超时时间
        mOption.interval = 10000//设置定位间隔
        mOption.isNeedAddress = true//设置返回逆地理地址信息
        mOption.isOnceLocation = false//设置非单次定位
        mOption.isOnceLocationLatest =
            false//设置不等待wifi刷新
        // setLocationProtocol is a static call, so it changes the protocol for every AMap location
        // client in the process, not only this option.
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP)//设置网络请求的协议为HTTP
        mOption.isSensorEnable = false//设置不使用传感器
        mOption.isWifiScan =
            true //设置开启wifi扫描
        mOption.isLocationCacheEnable=true
        mOption.setGeoLanguage(AMapLocationClientOption.GeoLanguage.DEFAULT)//设置逆地理信息的语言为默认语言

        return mOption
    }


    /**
     * The listener is registered only in init, so after this call the cached fields and callbacks
     * stop updating for the life of the singleton.
     */
    fun removeListener() {
        locationClient.unRegisterLocationListener(locationListener)
    }

    /**
     * One option object is shared by every startLocation call and changed in place each time.
     */
    private val locationOption: AMapLocationClientOption

    /**
     * 开启定位服务
     */
    fun startLocation(){
        // With no argument a single fix is requested.
        startLocation(true)
    }

    fun startLocation(isOnce: Boolean){
        try {
            LogUtils.i("isOnce:"+isOnce)
            // The last caller's choice wins. false gives repeated fixes every 10000 ms until
            // stopLocation is called.
            locationOption.isOnceLocation = isOnce
            locationClient.setLocationOption(locationOption)
            locationClient.startLocation()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            LogUtils.e("定位开启失败:$e")
        }

    }

    /**
     * 停止定位服务
     */
    fun stopLocation() {
        locationClient.stopLocation()
    }

    fun setAmapListener(listener: OnAmapListener) {
        mOnAmapListener = listener
    }



    /**
     * Runs after the property initializers, and the listener registration is what first creates
     * the lazy client.
     */
    init {
        locationOption = getDefaultOption()
        locationClient.setLocationListener(locationListener)
    }

    interface OnAmapListener {
        fun update(longitude: Double, latitude: Double)
    }

    /**
     * 利用高德的关键字搜索兴趣点
     * @param keyWord 搜索关键字
     * @param types POI搜索类型
     */
    fun searchPOI(context: Context,keyWord: String,types: String,onPoiSearchCallback: OnPoiSearchCallback){

        // Returns the first page only (pageNum 0) with up to 20 items.
        val mQuery=PoiSearch.Query(keyWord,types,"")
        mQuery.pageSize=20
        mQuery.pageNum=0
        val search=PoiSearch(context,mQuery)
        search.setOnPoiSearchListener(object : PoiSearch.OnPoiSearchListener{
            var weakReference=WeakReference<OnPoiSearchCallback>(onPoiSearchCallback)

            override fun onPoiItemSearched(poiItem: PoiItem, i: Int) {
            }

            // rCode is not checked: any non-null result goes to onPoiResult, and only a null
            // result becomes common_error.
            override fun onPoiSearched(poiResult: PoiResult?, rCode: Int) {
                val callback = weakReference.get()
                if (poiResult != null) callback?.onPoiResult(poiResult)
                else callback?.onError(com.jalbetra.finechat.base.location.Error.common_error)
            }

        })
        search.searchPOIAsyn()
    }

    /**
     * 搜索附近的位置
     */
    fun searchNearPOI(context: Context,onPoiSearchCallback: OnPoiSearchCallback){
        // An exact 0.0 test on both coordinates; for example, a real fix at latitude 0 and
        // longitude 0 would start a new location request.
        if (longitude ==0.toDouble()&&latitude==0.toDouble()){
            registerCallback(object : ILocationCallback{
                var weakReference=WeakReference<OnPoiSearchCallback>(onPoiSearchCallback)

                override fun onGetLocation(location: AMapLocation) {
                    // Removed before the search starts so a later fix cannot run the search again;
                    // the second removal below then finds nothing to remove.
                    unregisterCallback(this)
                    var callback=weakReference.get()
                    if (callback!=null){
                        // The listener sets latitude and longitude before notifying, so the search
                        // is centred on this fresh fix.
                        realySearchNearPOI(context,callback)
                        unregisterCallback(this)
                    }
                }
                override fun onError(error: Error) {
                    unregisterCallback(this)
                    var callback=weakReference.get()
                    if (callback!=null)callback.onError(error)
                }
            })

            startLocation(true)
        }else realySearchNearPOI(context,onPoiSearchCallback)
    }
    private fun realySearchNearPOI(context: Context,onPoiSearchCallback: OnPoiSearchCallback){
       // An empty keyword and empty types combined with the bound set below make this a search by
       // area around the current coordinates.
       val query=PoiSearch.Query("","","")
       query.pageSize=20
       query.pageNum=0
       val poiSearch=PoiSearch(context,query)
       poiSearch.setOnPoiSearchListener(object : PoiSearch.OnPoiSearchListener{
           var weakReference=WeakReference<OnPoiSearchCallback>(onPoiSearchCallback)
           override fun onPoiItemSearched(poiItem: PoiItem, i: Int) {
           }

           override fun onPoiSearched(poiResult: PoiResult?, rCode: Int) {
               val callback = weakReference.get()
               if (poiResult != null) callback?.onPoiResult(poiResult)
               else callback?.onError(com.jalbetra.finechat.base.location.Error.common_error)
           }
       })
       // The centre is the cached fix, with a radius of 1000.
       poiSearch.bound=PoiSearch.SearchBound(LatLonPoint(latitude, longitude),1000) //设置周边搜索的中心点以及半径
       poiSearch.searchPOIAsyn()
    }

    /**
     * 获取当前的城市
     */
    fun getCity(context: Context,onPoiSearchCallback: OnPoiSearchCallback): AmapLocationHelper {

        // A cached fix with a non-empty city skips the location request entirely.
        if (location!=null&&!TextUtils.isEmpty(location!!.city)){
            searchPOI(context,location!!.city,"190102|190103|190104",onPoiSearchCallback)
        }else{
            registerCallback(object : ILocationCallback{
                var weakReference=WeakReference<OnPoiSearchCallback>(onPoiSearchCallback)

                override fun onGetLocation(location: AMapLocation) {
                    unregisterCallback(this)
                    if (weakReference.get()!=null){
                        // After the weak check passes, the original strong callback reference is
                        // handed on to searchPOI.
                        searchPOI(context,location.city,"190102|190103|190104",onPoiSearchCallback)
                    }

                }
                override fun onError(error: Error) {
                    unregisterCallback(this)
                    var callback=weakReference.get()
                    if (callback!=null)callback.onError(error)
                }
            })
            startLocation(true)
        }
        // Returns at once for chaining; results always arrive later through the callback.
        return this
    }



    fun getCityLocation(onPoiSearchCallback: OnGetLocation){
        // On a cache hit the callback runs synchronously, inside this call.
        if (location!=null&&!TextUtils.isEmpty(location!!.city)){
            onPoiSearchCallback.onGetCityLocation(location!!)
        }else{
            registerCallback(object : ILocationCallback{
                var weakReference=WeakReference<OnGetLocation>(onPoiSearchCallback)

                override fun onGetLocation(location: AMapLocation) {
                    unregisterCallback(this)
                    var callback=weakReference.get()
                    if (callback!=null)callback.onGetCityLocation(location)
                }
                override fun onError(error: Error) {
                    unregisterCallback(this)
                    var callback=weakReference.get()
                    if (callback!=null)callback.onError(error)
                }
            })
            startLocation(true)
        }
    }



    fun registerCallback( callback: ILocationCallback){
        callbacks.add(callback)
    }

    fun unregisterCallback( callback: ILocationCallback){
        callbacks.remove(callback)
    }

    /**
     * The ping runs on the io scheduler. true is reported as no_permission_error, false as
     * no_network_error, and an exception as no_network_error.
     */
    private fun chekNetwork(){
        Observable.create(object : ObservableOnSubscribe<Boolean>{
            override fun subscribe( emitter: ObservableEmitter<Boolean>) {
                emitter.onNext(NetworkUtils.isAvailableByPing())
            }
        }).subscribeOn(Schedulers.io()).subscribe(object : BaseObserver<Boolean>(){
            // A successful ping means the network is up, so the failure is reported as a
            // permission error. These callbacks run on the io scheduler thread and hand the
            // result to the main thread.
            override fun onNext( t: Boolean) {
                super.onNext(t)
                Handler(Looper.getMainLooper()).post {
                if (t)notifyLocationFailed(com.jalbetra.finechat.base.location.Error.no_permission_error)
                  else notifyLocationFailed(com.jalbetra.finechat.base.location.Error.no_network_error)
                }
            }

            override fun onError( t: Throwable) {
                super.onError(t)
                Handler(Looper.getMainLooper()).post {
                notifyLocationFailed(com.jalbetra.finechat.base.location.Error.no_network_error)
                }
            }
        })
    }


    /**
     * Iterating a snapshot lets a callback call unregisterCallback on itself without disturbing
     * the loop.
     */
    private fun notifyLocationSuccess(location:AMapLocation){
        for (callback in ArrayList(callbacks))callback.onGetLocation(location)
    }

    private fun notifyLocationFailed(error: Error){
        for (callback in ArrayList(callbacks))callback.onError(error)
    }

    companion object {
        const val CITY_TYPES = "190102|190103|190104"

         /**
          * Volatile, so the double-checked null tests in the getter see an instance that is fully
          * built.
          */
         @Volatile private var INSTANCE: AmapLocationHelper?=null

        // With double checking
        val instance: AmapLocationHelper
            @JvmName("instance") get() {
                if (INSTANCE == null) {
                    synchronized(this) {
                        if (INSTANCE == null) {
                            INSTANCE = buildFragment()

                        }
                    }
                }
               return INSTANCE!!
            }

        /**
         * Gives callers a getInstance() accessor that returns the same singleton.
         */
        fun getInstance() = instance

        private fun buildFragment(): AmapLocationHelper {
            return AmapLocationHelper()
        }

        /**
         * 如果定位错误，显示错误
         */
        fun showLocationError(context: Context, error: com.jalbetra.finechat.base.location.Error) {
            // Only no_permission_error shows a dialog; every other error is ignored here.
            if (error == com.jalbetra.finechat.base.location.Error.no_permission_error) {
                PermissionUtils.showPermissionDialog(context.getString(R.string.action_location),context)
            }
        }
    }




}
