package com.jalbetra.finechat.home.ball.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup

/**
 * Supplies the planets of a SoulPlanetsView, one view per item.
 */
abstract class PlanetAdapter {
    internal var onDataChanged: (() -> Unit)? = null

    abstract fun getCount(): Int

    abstract fun getView(context: Context?, position: Int, parent: ViewGroup?): View

    abstract fun getItem(position: Int): Any

    /** 0..9; a more popular planet gets a deeper theme colour. */
    abstract fun getPopularity(position: Int): Int

    abstract fun onThemeColorChanged(view: View?, themeColor: Int)

    fun notifyDataSetChanged() {
        onDataChanged?.invoke()
    }
}
