/*
 * Binds each region to a list row with its name. It decides whether the region leads on to a city
 * list and gives the row a SelectRegionItemClickListener that either opens that list or returns
 * the region's city.
 */
package com.jalbetra.finechat.user.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.dorritra.framework.adapter.CommAdapter
import com.dorritra.framework.data.CityData
import com.jalbetra.finechat.R

class SelectRegionAdapter(val fragment: SelectRegionFragment, context: Context?, list: List<CityData>, layoutId: Int) : CommAdapter<CityData>(context, list, layoutId) {
    override fun convertView(i: Int, view: View, data: CityData) {
        val pos = i
        val item = view
        // A region counts as having children only with more than one city. Example: 3 cities gives
        // true, while 1 city or a null list gives false. The cities are read from
        // fragment.cityDataList at the same position, which is the list this adapter was built
        // from.
        val haveChild = fragment.cityDataList[pos].cities != null && fragment.cityDataList[pos].cities!!.size>1


        val textName = get<TextView>(item, R.id.dialogCityListViewItemName)
        val container = get<LinearLayout>(item, R.id.dialogCityListViewItemContainer)
        val line = get<View>(item, R.id.dialogCityListViewBottomSplit)
        textName?.text=data.name
        // The split line is shown only on rows that lead to a city list.
        line?.visibility=if (haveChild) View.VISIBLE else View.GONE
        container?.setOnClickListener(SelectRegionItemClickListener(this,haveChild,fragment.cityDataList[pos].cities))
    }
}
