/*
 * Binds each city of the chosen region to a list row. Each row shows the city's name, hides its
 * bottom split line and gets a SelectCityItemClickListener that returns that city as the activity
 * result.
 */
package com.jalbetra.finechat.user.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.dorritra.framework.adapter.CommAdapter
import com.dorritra.framework.data.CityData
import com.jalbetra.finechat.R

class SelectCityAdapter(val fragment: SelectCityFragment, context: Context?, list: List<CityData.CityChildData>, layoutId: Int) : CommAdapter<CityData.CityChildData>(context, list, layoutId) {
    override fun convertView(i: Int, view: View, data: CityData.CityChildData) {
            val holder = view
            val line = get<View>(holder, R.id.dialogCityListViewBottomSplit)
            val textName = get<TextView>(holder, R.id.dialogCityListViewItemName)
            val container = get<LinearLayout>(holder, R.id.dialogCityListViewItemContainer)
            textName?.text=data.name
            line?.visibility=View.GONE
            // A new listener is created on each bind and carries this adapter, so the click can
            // reach the owning fragment's activity.
            container?.setOnClickListener(SelectCityItemClickListener(this,data))
    }
}
