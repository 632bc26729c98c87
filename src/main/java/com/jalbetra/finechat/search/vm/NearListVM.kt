/*
 * Requests users near a coordinate, optionally narrowed by a selected map POI, and publishes the
 * outcome as a Resource in one LiveData. Callers observe getNearListLiveData and then call
 * loadNearList. Each call sends a new request whose success or failure replaces the stored value.
 */
package com.jalbetra.finechat.search.vm

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import android.content.Context

import com.amap.api.services.core.PoiItem
import com.jalbetra.finechat.base.resource.Resource
import com.jalbetra.finechat.base.network.ServiceFactory
import com.jalbetra.finechat.base.network.observer.BaseObserver
import com.jalbetra.finechat.base.network.subscriber.ContextSubscriber
import com.jalbetra.finechat.base.network.request.AmapReq
import com.jalbetra.finechat.search.api.SearchApi
import com.jalbetra.finechat.search.model.GalacticListContent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class NearListVM : ViewModel() {

    private var nearListLiveData = MutableLiveData<Resource<GalacticListContent>>()

    @Suppress("WeakerAccess")
    private var searchApi: SearchApi? = ServiceFactory.create<SearchApi>(SearchApi::class.java)

    companion object {
        // Category sent with every near-users request. It lives in the companion object, so all
        // instances share it.
        private var defaultCategory = "recommend"
    }


    fun getNearListLiveData(): MutableLiveData<Resource<GalacticListContent>> {
        return nearListLiveData
    }


    fun loadNearList(context: Context, uid: String, coordinate: String, item: PoiItem?) {
        // A selected POI is converted to JSON through AmapReq. Without one, an empty string is
        // sent in its place.
        val poiJson = if (item != null) {
            AmapReq.create(item).toJSONString()
        } else {
            ""
        }

        // The same context is handed to both ContextSubscriber and BaseObserver for this request.
        searchApi!!.searchNearUsers(coordinate, poiJson, defaultCategory)
                .compose(ContextSubscriber(context))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<GalacticListContent>(context) {
                    // The whole response is posted, so observers get both the users and the more
                    // flag.
                    override fun onSuccess(t: GalacticListContent) {
                        nearListLiveData.postValue(Resource.success(t))
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        nearListLiveData.postValue(Resource.failed(e))
                    }
                })
    }
}
