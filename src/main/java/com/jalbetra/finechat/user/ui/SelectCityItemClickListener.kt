/*
 * Handles a click on one city row. It puts the city under EXTRA_CITY, sets RESULT_OK on the
 * fragment's activity and finishes it, so the region screen's onActivityResult can forward it.
 */
package com.jalbetra.finechat.user.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import com.dorritra.framework.data.CityData

class SelectCityItemClickListener(private val adapter: SelectCityAdapter, private val cityData: CityData.CityChildData) : View.OnClickListener {
    override fun onClick(v: View?) {
        val returnIntent = Intent()
        returnIntent.putExtra(SelectRegionFragment.EXTRA_CITY, cityData)
        adapter.fragment.activity?.setResult(Activity.RESULT_OK, returnIntent)
        adapter.fragment.activity?.finish()
    }
}
