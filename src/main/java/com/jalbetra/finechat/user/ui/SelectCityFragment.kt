/*
 * Second step of picking a place. It shows the cities handed over under
 * SelectRegionFragment.EXTRA_CITY_LIST, and a click on a row ends the activity with that city as
 * its result. The title bar's back action closes the screen without a result.
 */
package com.jalbetra.finechat.user.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.data.CityData
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.ui.ITitleBar
import com.jalbetra.finechat.widget.BaseTitleBar

class SelectCityFragment : BaseFragment(), ITitleBar {
    /**
     * Filled in onCreate and required by onViewCreated when it builds the adapter.
     */
    private lateinit var cityList : ArrayList<CityData.CityChildData>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // arguments!! throws if the fragment was started without arguments; the list comes from
        // SelectRegionItemClickListener through setList.
        cityList = arguments!!.getParcelableArrayList(SelectRegionFragment.EXTRA_CITY_LIST)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return setView(R.layout.dialog_citylist, null)
    }

    override fun onTitleBarInited(titleBar: BaseTitleBar) {
        titleBar.setTitle("选择城市")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val topView = getTopView()
        // Finishing without setResult leaves RESULT_CANCELED, so SelectRegionFragment ignores it
        // and the region list stays open.
        topView?.setOnLeftClick { _: View? -> activity?.finish() }

        val listView = requireView().findViewById<ListView>(R.id.dialogCityListView)
        val cityAdapter = SelectCityAdapter(this, getContext(), cityList, R.layout.default_listview_item)
        listView.adapter = cityAdapter
    }
}
