/*
 * Lets the user pick a place from nearby points of interest, search places by keyword, or choose
 * no place, and returns the choice to the caller as an activity result. onCreate sets up the title
 * bar, the list and the search box, then asks for location permission and, once it is granted,
 * fills the list with the city plus nearby places. Typing in the title bar's edit box runs a
 * keyword search. When that search answers, a second search around the helper's coordinates
 * appends its results. Answers that arrive after the text has changed are dropped.
 */
package com.jalbetra.finechat.publish.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.dorritra.framework.extension.isNotNullAndEmpty
import com.dorritra.framework.utils.PermissionUtils
import com.dorritra.framework.view.CusEditText
import com.dorritra.framework.view.CusToast
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.BaseTitleBarActivity
import com.jalbetra.finechat.base.location.AmapLocationHelper
import com.jalbetra.finechat.base.location.Error
import com.jalbetra.finechat.base.location.OnPoiSearchCallback
import com.jalbetra.finechat.base.widget.SimpleTextWatcher
import com.jalbetra.finechat.publish.adapter.LocationAdapter
import com.jalbetra.finechat.widget.BaseTitleBar
import com.youzan.titan.internal.ItemClickSupport
import kotlinx.android.synthetic.main.activity_location_select.*

class LocationSelectActivity : BaseTitleBarActivity() {

    // Default list shown while the search box is empty: the city entry first, then the places
    // found nearby.
    private val nearPois = mutableListOf<PoiItem>()
    private var locationAdapter: LocationAdapter? = null
    // City handed in by the caller through EXTRA_CITY. When it is null, startLocation asks the
    // location helper for the city instead.
    private var city: PoiItem? = null
    private var titleBar: BaseTitleBar? = null

    companion object {
        /**
         * Result code set when the "no location" header row is tapped. It differs from RESULT_OK,
         * so the caller can tell "cleared" apart from "picked a place".
         */
        const val RESULT_SELECT_NO = 17
        const val EXTRA_CITY = "EXTRA_CITY"
        /**
         * Key under which the chosen PoiItem is returned with RESULT_OK.
         */
        const val EXTRA_SELECT_POI = "EXTRA_SELECT_POI"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        titleBar = initTitleBar()
        titleBar?.run {
            setSearchText("搜索地点")
            setCancelText("取消")
        }
        setContentView(R.layout.activity_location_select)
        // The city is read before initRecyclerView, but it reaches the list only later, in
        // startLocation.
        intent?.run {
            city = getParcelableExtra(EXTRA_CITY)
        }
        initRecyclerView()
        initSearch()
        // Loading starts only from onGranted. If permission is refused, the list holds just the
        // header row until the user searches.
        PermissionUtils
            .permission("android.permission-group.LOCATION")
            .callback(object : PermissionUtils.AutoTipCallback(this) {
                override fun onGranted(permissionsGranted: List<String>?) {
                    startLocation()
                }
            })
            .request(this)
    }

    private fun initSearch() {
        titleBar?.mTextView?.run {
            setOnClickListener {
                finish()
            }
        }
        titleBar?.mCusEditText?.run {
            setOnClickListener {
                searchPoint()
            }
            // Each text change runs a keyword search at once, with no debounce. Overlapping
            // replies are sorted out by the keyword check in the callbacks.
            addTextChangedListener(object : SimpleTextWatcher() {
                override fun afterTextChanged(s: Editable?) {
                    super.afterTextChanged(s)
                    this@run.searchPoint()
                    searchPOI(this@run)
                }
            })
            // Returns true, consuming the event, only for the keyboard's search action. Any other
            // action returns false, so default handling still runs.
            setOnEditorActionListener { _, actionId, _ ->
                searchPoint()
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchPOI(this)
                    return@setOnEditorActionListener true
                }
                return@setOnEditorActionListener false
            }
        }
    }

    private fun initRecyclerView() {
        // 主动失去焦点
        recyclerView.setOnTouchListener(View.OnTouchListener { v, event ->
            titleBar?.mCusEditText?.losePoint()
            // Returning false lets the touch go on to the list's scrolling and item clicks. The
            // listener only takes focus away from the search box.
            return@OnTouchListener false
        })
        locationAdapter = LocationAdapter()
        // The header is built with the adapter's own item layout and repurposed as the "no
        // location" row, with its description line hidden.
        val headerView = locationAdapter?.createItemView(this)
        headerView?.findViewById<TextView>(R.id.location_title)?.setText(R.string.location_no_select)
        headerView?.findViewById<TextView>(R.id.location_desc)?.visibility = View.GONE
        headerView?.setOnClickListener {
            // Returns the launching intent unchanged, so no EXTRA_SELECT_POI is attached to this
            // result.
            setResult(RESULT_SELECT_NO, intent)
            this@LocationSelectActivity.finish()
        }
        locationAdapter?.run {
            setHeaderView(headerView)
            setData(nearPois)
            recyclerView.setLayoutManager(LinearLayoutManager(this@LocationSelectActivity, LinearLayoutManager.VERTICAL, false))
            recyclerView.adapter = locationAdapter
            recyclerView
                .setOnItemClickListener(ItemClickSupport.OnItemClickListener { recyclerView, child, position, id ->
                    val intent = Intent()
                    intent.putExtra(EXTRA_SELECT_POI, getItem(position))
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                })
        }
    }

    /**
     * 根据关键字搜索地点
     */
    private fun searchPOI(view: CusEditText) {
        // An empty box restores the default nearby list without a network call. This is how
        // clearing the text brings the original list back.
        if (TextUtils.isEmpty(view.text)) {
            locationAdapter?.setData(nearPois)
            return
        }
        val keyWord = view.text.toString()
        AmapLocationHelper
            .instance
            .searchPOI(applicationContext, keyWord, "", object : OnPoiSearchCallback {
                override fun onPoiResult(poiResult: PoiResult) {
                    // The text may have been cleared while the request was in flight. In that case
                    // the empty-box branch has already restored nearPois, so the reply is ignored.
                    if (TextUtils.isEmpty(view.text)) {
                        return
                    }
                    // A response for an older keyword is dropped so newer results stay shown.
                    if (view.text.toString() != keyWord) {
                        return
                    }
                    // Keyword results replace the list. Then the nearby search for the same
                    // keyword runs and appends its hits after them.
                    locationAdapter?.setData(poiResult.pois)
                    realySearchNearPOI(view.text.toString())
                }

                override fun onError(error: Error) {
                    CusToast.txt(R.string.location_error)
                }
            })
    }

    /**
     * 搜索周边地点
     */
    private fun realySearchNearPOI(keyWord: String) {
        val query = PoiSearch.Query(keyWord, "", "")
        // Only the first page of up to 20 results is requested, so later pages are never loaded.
        query.pageSize = 20
        query.pageNum = 0
        val poiSearch = PoiSearch(applicationContext, query)
        poiSearch.setOnPoiSearchListener(object : PoiSearch.OnPoiSearchListener {
            override fun onPoiSearched(poiResult: PoiResult?, code: Int) {
                // Same staleness rule as searchPOI: the reply is applied only if the box still
                // holds the keyword this search was started with.
                if (titleBar?.mCusEditText?.text?.toString() != keyWord) {
                    return
                }
                val pois = poiResult?.pois ?: return
                // Appended rather than set, so the keyword results already shown stay above the
                // nearby hits.
                locationAdapter?.addDataEnd(pois)
            }

            override fun onPoiItemSearched(item: PoiItem, code: Int) {
            }

        })
        // The search is limited to a radius of 1000 around the coordinates currently stored in
        // AmapLocationHelper.
        poiSearch.bound =
            PoiSearch.SearchBound(
                LatLonPoint(
                    AmapLocationHelper.instance.latitude,
                    AmapLocationHelper.instance.longitude
                ), 1000
            )
        poiSearch.searchPOIAsyn()
    }

    /**
     * 获取列表数据
     */
    private fun startLocation() {
        // nearPois is still empty at this point, so the given city lands first. The nearby results
        // are then appended after it.
        if (city != null) {
            nearPois.add(city!!)
            locationAdapter?.setData(nearPois)
        } else {
            AmapLocationHelper
                .instance
                .getCity(applicationContext, object : OnPoiSearchCallback {
                    override fun onPoiResult(poiResult: PoiResult) {
                        if (poiResult.pois.isNotNullAndEmpty()) {
                            // The city lookup runs at the same time as the nearby search below.
                            // Inserting at index 0 keeps the city on top even when nearby results
                            // arrive first.
                            nearPois.add(0, poiResult.pois[0])
                        }
                        locationAdapter?.setData(nearPois)
                        locationAdapter?.notifyDataSetChanged()
                    }

                    override fun onError(error: Error) {
                    }

                })
        }
        // 搜索周边地点
        AmapLocationHelper
            .instance
            .searchNearPOI(applicationContext, object : OnPoiSearchCallback {
                override fun onPoiResult(poiResult: PoiResult) {
                    val pois = poiResult.pois
                    if (pois != null) {
                        // Appended to nearPois, so the city entry, whether added earlier or
                        // inserted later, keeps its place at the top.
                        nearPois.addAll(pois)
                    }
                    locationAdapter?.setData(nearPois)
                    locationAdapter?.notifyDataSetChanged()
                }

                override fun onError(error: Error) {
                    AmapLocationHelper.showLocationError(this@LocationSelectActivity, error)
                }
            })
    }

    override fun onPause() {
        super.onPause()
        // Clears focus from the search box when the screen is no longer in the foreground.
        titleBar?.mCusEditText?.losePoint()
    }
}
