/*
 * Extends a TitanAdapter with drag reordering and an add entry. onItemMove, reached through
 * SimpleCallBack.ItemTouchHelperAdapter, reorders the backing data list by adjacent swaps and
 * notifies the move. onBindViewHolder gives views of type ADD_TYPE the listener from
 * setClickListener instead of normal binding. mMaxSize starts at the data size at construction,
 * setMaxSize can change it, and isPlusItem compares against it.
 */
package com.jalbetra.finechat.base.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.youzan.titan.TitanAdapter
import java.util.Collections

abstract class SimpleDragAdapter<T>(private val addWidth: Int) : TitanAdapter<T>(), SimpleCallBack.ItemTouchHelperAdapter {
    private var mMaxSize: Int = if (data == null) 0 else data.size
    private var mClickListener: View.OnClickListener? = null
    fun setMaxSize(maxSize: Int) {
        mMaxSize = maxSize
    }

    fun setClickListener(clickListener: View.OnClickListener) {
        mClickListener = clickListener
    }


    /**
     * True only when the base item count is below mMaxSize and position is the last one.
     */
    fun isPlusItem(position: Int): Boolean {
        return super.getItemCount() < mMaxSize && position == itemCount - 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val type = holder.itemViewType
        val isPlus = isPlusItem(position)
        if (type == ADD_TYPE) {
            holder.itemView.setOnClickListener(mClickListener)
        } else {
            super.onBindViewHolder(holder, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return super.onCreateViewHolder(parent, viewType)
    }

    override fun getItemCount(): Int {
        return super.getItemCount() + 0
    }

    override fun getItemViewType(position: Int): Int {
        return super.getItemViewType(position)
    }

    /**
     * Returns false without changes if either index falls outside adapterItemCount. Moving 1 to 3
     * swaps (1,2) and then (2,3), so the item lands at 3 and the items at 2 and 3 shift down one;
     * moving 3 to 1 swaps (3,2) and then (2,1).
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        if (!checkIndexValid(fromPosition) || !checkIndexValid(toPosition)) {
            return false
        }
        if (fromPosition < toPosition) {
            var i = fromPosition
            while (i < toPosition) {
                Collections.swap(data, i, i + 1)
                i++
            }
        } else if (fromPosition >= toPosition + 1) {
            var i = fromPosition
            while (i >= toPosition + 1) {
                Collections.swap(data, i, i - 1)
                i--
            }
        }
        notifyItemMoved(fromPosition, toPosition)
        return true
    }

    private fun checkIndexValid(position: Int): Boolean {
        val count = adapterItemCount
        return position >= 0 && count > position
    }

    override fun onClearView(): Boolean {
        return false
    }

    override fun onItemIdle(idle: Boolean) {
    }

    companion object {
        const val ADD_TYPE = Int.MAX_VALUE - 3
    }

}
