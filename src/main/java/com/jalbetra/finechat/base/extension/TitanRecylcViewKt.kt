/*
 * RecyclerView helpers: one checks whether scrolling has reached the last items of the adapter,
 * and the other sets the private maximum fling speed by reflection.
 */
@file:JvmName("TitanRecylcViewKt")

package com.jalbetra.finechat.base.extension

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * 判断RecylcView中是否显示最后一条
 */
fun RecyclerView.isLastVisiable(lastCount: Int = 1): Boolean {
    if (this.adapter == null)
        return false

    // Throws ClassCastException unless the layout manager is a LinearLayoutManager or a subclass
    // of it.
    val layoutManger = this.layoutManager as LinearLayoutManager
    val lastPosition = layoutManger.findLastVisibleItemPosition()
    // Example: with 20 items, last visible position 18 and lastCount 1, 19 >= 20 is false; at
    // position 19 it is true. A larger lastCount makes the check pass earlier.
    return lastPosition + lastCount >= this.adapter!!.itemCount
}

fun RecyclerView.setMaxFlingVelocity(velocity: Int) {
    try {
        val field = RecyclerView::class.java.getDeclaredField("mMaxFlingVelocity")
        field.isAccessible = true
        field.set(this, velocity)
    } catch (e: Exception) {
        e.printStackTrace()
    }

}
