/*
 * Lets the user pick a location from a list of points of interest and returns the choice to the
 * caller as the activity result. On creation it reads an optional city entry from the intent,
 * builds the list with a "no location" header and wires the search box. Once location permission
 * is granted, it fills one shared list with the city and nearby places. Typing swaps the adapter's
 * data for search results, and clearing the box points it back at the shared list. The
 * asynchronous callbacks refresh the view only while that shared list is the one on screen.
 */
package com.jalbetra.finechat.publish

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.amap.api.services.core.PoiItem
import com.amap.api.services.poisearch.PoiResult
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.BaseActivity
import com.jalbetra.finechat.base.collection.CollectionUtils
import com.jalbetra.finechat.base.location.AmapLocationHelper
import com.jalbetra.finechat.base.location.Error
import com.jalbetra.finechat.base.location.OnPoiSearchCallback
import com.jalbetra.finechat.base.util.PermissionUtils
import com.jalbetra.finechat.base.util.ToastUtils
import com.jalbetra.finechat.base.widget.SimpleTextWatcher
import com.jalbetra.finechat.publish.adapter.LocationAdapter
import com.youzan.titan.TitanRecyclerView

class LocationSelectActivity : BaseActivity() {

    private lateinit var locationAdapter: LocationAdapter
    /**
     * City entry handed in by the caller; when it is null, the city is looked up asynchronously
     * instead.
     */
    private var cityPoi: PoiItem? = null
    /**
     * Nearby list kept across searches; the nearby callbacks append to this same instance in
     * place.
     */
    private val poiItems = mutableListOf<PoiItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getTitleBar().setTitle(R.string.location_title)
        setContentView(R.layout.activity_location_select)
        if (intent != null) {
            cityPoi = intent.getParcelableExtra(EXTRA_CITY)
        }
        setupRecyclerView()
        setupSearchBox()
        // Nearby places are loaded only after the permission is granted; until then the list holds
        // just the header row.
        PermissionUtils.of(Manifest.permission_group.LOCATION)
            .setCallback(object : PermissionUtils.PermissionDeniedDialogCallback(this) {
                override fun onGranted(permissionList: List<String>) {
                    loadNearbyPois()
                }
            }).request()
    }

    private fun setupSearchBox() {
        findViewById<EditText>(R.id.location_search).addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                super.afterTextChanged(editable)
                // Runs on every edit, so each keystroke issues a query (or restores the nearby
                // list).
                searchPois()
            }
        })
        findViewById<EditText>(R.id.location_search).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchPois()
                true
            } else {
                false
            }
        }
    }

    private fun setupRecyclerView() {
        locationAdapter = LocationAdapter()
        val headerView = locationAdapter.createHeaderView(this)
        headerView?.findViewById<TextView>(R.id.location_title)?.setText(R.string.location_no_select)
        headerView?.findViewById<TextView>(R.id.location_desc)?.visibility = View.GONE
        // Header row means "no location selected"
        headerView?.setOnClickListener {
            // Result code 17, with the incoming intent, marks the header choice, apart from
            // RESULT_OK, which carries a chosen item.
            setResult(17, intent)
            finish()
        }
        locationAdapter.addHeaderView(headerView)

        // The adapter gets the poiItems instance itself, so later in-place additions appear after
        // notifyDataSetChanged.
        locationAdapter.setData(poiItems)
        findViewById<TitanRecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<TitanRecyclerView>(R.id.recyclerView).adapter = locationAdapter
        findViewById<TitanRecyclerView>(R.id.recyclerView).setOnItemClickListener { _, _, position, _ ->
            val intent = Intent()
            intent.putExtra(EXTRA_SELECT_POI, locationAdapter.getItem(position))
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    private fun searchPois() {
        // Empty text restores the nearby list without any query.
        if (TextUtils.isEmpty(findViewById<EditText>(R.id.location_search).text)) {
            locationAdapter.setData(poiItems)
        } else {
            // Captured here so the callback can compare it with the box's text when the result
            // arrives.
            val query = findViewById<EditText>(R.id.location_search).text.toString()
            AmapLocationHelper.getInstance().searchPOI(applicationContext, query, "", object : OnPoiSearchCallback {
                override fun onPoiResult(poiResult: PoiResult?) {
                    // A result can arrive after the box was cleared or edited; dropping it keeps the
                    // nearby list restored by the empty-text branch, or the newer query's results.
                    if (query == findViewById<EditText>(R.id.location_search).text.toString()) {
                        locationAdapter.setData(poiResult?.pois)
                    }
                }

                override fun onError(error: Error) {
                    ToastUtils.show(R.string.location_error)
                }
            })
        }
    }

    private fun loadNearbyPois() {
        if (cityPoi != null) {
            // A passed-in city becomes the first entry, and nearby results are appended after it.
            poiItems.add(cityPoi!!)
            locationAdapter.setData(poiItems)
        } else {
            AmapLocationHelper.getInstance().getCity(applicationContext, object : OnPoiSearchCallback {
                override fun onPoiResult(poiResult: PoiResult?) {
                    if (CollectionUtils.isNotEmpty(poiResult?.pois)) {
                        // Inserted at index 0, so the city stays above the nearby items whichever
                        // callback finishes first.
                        poiItems.add(0, poiResult!!.pois.get(0))
                    }
                    // During a search the adapter shows search results; the new entries appear
                    // later, when clearing the box calls setData(poiItems).
                    if (locationAdapter.getData() == poiItems) {
                        locationAdapter.notifyDataSetChanged()
                    }
                }

                override fun onError(error: Error) {
                    ToastUtils.show(R.string.location_error)
                }
            })
        }
        // Runs in both branches, alongside any city lookup.
        AmapLocationHelper.getInstance().searchNearPOI(applicationContext, object : OnPoiSearchCallback {
            override fun onPoiResult(poiResult: PoiResult?) {
                if (CollectionUtils.isNotEmpty(poiResult?.pois)) {
                    poiItems.addAll(poiResult!!.pois)
                }
                if (locationAdapter.getData() == poiItems) {
                    locationAdapter.notifyDataSetChanged()
                }
            }

            override fun onError(error: Error) {
                AmapLocationHelper.showLocationError(this@LocationSelectActivity, error)
            }
        })
    }

    companion object {

        private const val EXTRA_SELECT_POI = "EXTRA_SELECT_POI"
        private const val EXTRA_CITY = "EXTRA_CITY"
    }
}
