/*
 * Handles a click on one region row. Regions with several cities open SelectCityFragment for
 * result, passing the city list as an argument. Other regions return their first city right away
 * as the activity result.
 */
package com.jalbetra.finechat.user.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import com.dorritra.framework.data.CityData
import com.dorritra.framework.utils.Utils
import com.jalbetra.finechat.base.ui.CommonFragmentActivity

class SelectRegionItemClickListener(private val adapter: SelectRegionAdapter, private val hasChild: Boolean, private val childDataList: List<CityData.CityChildData>?) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Nothing happens unless Utils.isFastClick() returns true.
        if (Utils.isFastClick()) {
            if (hasChild) {
                // setList takes an ArrayList, so the list is cast, and the cast throws if it is
                // another List type; the city screen's result comes back to the region fragment.
                CommonFragmentActivity.Launcher(adapter.fragment.context).setFragmentCls(SelectCityFragment::class.java).setList(SelectRegionFragment.EXTRA_CITY_LIST, childDataList as ArrayList<CityData.CityChildData>)
                        .launchForResultFromFragment(adapter.fragment, SelectRegionFragment.CODE_SELECT_CITY)
            } else {
                val returnIntent = Intent()
                // Reached for regions with a single city, whose only entry is returned as the
                // selection.
                returnIntent.putExtra(SelectRegionFragment.EXTRA_CITY, childDataList!![0])
                adapter.fragment.activity?.setResult(Activity.RESULT_OK, returnIntent)
                adapter.fragment.activity?.finish()
            }
        }
    }
}
