/*
 * First step of picking a place. In onCreate it loads the regions from the file named
 * citys_result.json through JsonUtil and shows them in a list. A click either returns the region's
 * only city directly or opens SelectCityFragment for result with CODE_SELECT_CITY.
 * onActivityResult relays an OK result, with its Intent unchanged, to this activity's caller and
 * finishes. As a result, both paths hand the caller the city under EXTRA_CITY.
 */
package com.jalbetra.finechat.user.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.data.CityData
import com.dorritra.framework.utils.JsonUtil
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.ui.ITitleBar
import com.jalbetra.finechat.widget.BaseTitleBar

class SelectRegionFragment : BaseFragment(), ITitleBar {
    /**
     * Internal so that SelectRegionAdapter can read each region's city list.
     */
    internal lateinit var cityDataList: ArrayList<CityData>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cityDataList = JsonUtil.getFileToCitys(getContext(), "citys_result.json")
    }

    override fun onTitleBarInited(titleBar: BaseTitleBar) {
        titleBar.setTitle("选择地区")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return setView(R.layout.dialog_citylist, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setVisibleTabBar(true)

        val topView = getTopView()
        topView?.setOnLeftClick { _: View? -> activity?.finish() }

        val listView = requireView().findViewById<ListView>(R.id.dialogCityListView)
        val headerAdapter = SelectRegionAdapter(this, getContext(), cityDataList, R.layout.default_listview_item)
        listView.adapter = headerAdapter
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code is not checked, and a cancelled city screen leaves this list open for
        // another choice.
        if (resultCode == Activity.RESULT_OK) {
            activity?.setResult(Activity.RESULT_OK, data)
            activity?.finish()
        }
    }

    companion object {
        /**
         * Extra key under which the selected CityChildData is returned.
         */
        val EXTRA_CITY = "EXTRA_CITY"
        val EXTRA_CITY_LIST = "EXTRA_CITY_LIST"
        /**
         * Request code used when launching the city screen.
         */
        val CODE_SELECT_CITY = 17
    }
}
