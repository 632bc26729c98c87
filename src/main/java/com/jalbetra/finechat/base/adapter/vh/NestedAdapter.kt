/*
 * Flattens groups, each with its own children, into the single row sequence a RecyclerView shows:
 * every group takes one row for itself, followed by one row per child. Subclasses supply the group
 * and child counts, view types, holder creation and binding. Each lookup walks the groups from the
 * start, adding one plus the child count per group, to turn an adapter position into a group or
 * child index. Group view types are returned negated so they cannot collide with child types. The
 * notify helpers map indices back to rows and add customHeaderNum before telling the RecyclerView
 * which rows changed.
 */
package com.jalbetra.finechat.base.adapter.vh

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.youzan.titan.TitanAdapter

/**
 * G is the holder type for group rows and C the type for child rows. Holders are cast to these
 * when binding, so createVHolder must return the matching kind for each view type.
 */
abstract class NestedAdapter<T, G: RecyclerView.ViewHolder, C: RecyclerView.ViewHolder>: TitanAdapter<T> {

    companion object {
        val TAG = NestedAdapter::class.java.simpleName

        const val HEADER_TYPE = Int.MIN_VALUE

        const val EMPTY_TYPE = Int.MAX_VALUE - 2
    }

    /**
     * The adapter starts with its own empty ArrayList, so the data methods below can clear and
     * append to mData in place.
     */
    constructor(): super() {
        mData = ArrayList()

    }

    /**
     * Every count read in this class goes through this check, so a negative group count from a
     * subclass throws at once instead of yielding wrong positions.
     */
    private fun getSafeGroupCount(): Int {
        val groupCount = getGroupCount()

        if (groupCount < 0) {

            throw IllegalArgumentException("GroupCount can not be less than 0 !")
        }
        return groupCount

    }

    private fun getSafeChildCount(groupIndex: Int): Int {
        val childCount = getChildCount(groupIndex)

        if (childCount < 0) {

            throw IllegalArgumentException("ChildCount can not be less than 0 !")
        }
        return childCount

    }

    /**
     * viewType is a value from getAttackItemViewType: a negated group type or a positive child
     * type. The scan goes through every group and child until a type matches, so its cost grows
     * with the item count. If nothing matches, the superclass creates the holder.
     */
    override fun createVHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val groupCount = getSafeGroupCount()
        for (iGroup in 0 until groupCount) {
            val itemGroupViewType = getGroupItemViewType(iGroup)
            // Group types are compared negated, so a group type of 2 matches viewType -2.
            if (itemGroupViewType == -viewType) {
                return onCreateGroupViewHolder(parent, itemGroupViewType)
            }

            val itemCount = getSafeChildCount(iGroup)
            for (iChild in 0 until itemCount) {
                val itemChildViewType = getChildItemViewType(iGroup, iChild)
                if (itemChildViewType == viewType) {
                    return onCreateChildViewHolder(parent, itemChildViewType)
                }
            }
        }

        return super.createViewHolder(parent, viewType)
    }

    protected abstract fun getGroupCount(): Int

    /**
     * Overrides must return at least 1, because getAttackItemViewType throws on 0 or less before
     * negating.
     */
    protected open fun getGroupItemViewType(groupIndex: Int): Int {

        return 1
    }


    protected abstract fun onCreateGroupViewHolder(parent: ViewGroup, viewType: Int): G


    @Suppress("UNCHECKED_CAST")
    override fun showItemView(holder: RecyclerView.ViewHolder?, position: Int) {
        val groupCount = getSafeGroupCount()

        var itemCountSum = 0
        var iGroup = 0
        while (iGroup < groupCount) {

            if (itemCountSum == position) {
                onBindGroupViewHolder(holder as G, iGroup)
                return
            }
            // Step past the group row, then past all its children. If the position is now below
            // the running total, it lies among this group's children.
            itemCountSum++

            val itemCount = getSafeChildCount(iGroup)
            itemCountSum += itemCount
            if (itemCountSum > position) {
                // Example with child counts 2 and 3: at position 4, group 1 starts with
                // itemCountSum 3, which becomes 4 and then 7. iChild is 4 - 7 + 3 = 0, the first
                // child of the second group.
                val iChild = position - itemCountSum + itemCount
                onBindChildViewHolder(holder as C, iGroup, iChild)
                return
            }

            iGroup++
        }
    }

    protected abstract fun onBindGroupViewHolder(holder: G, groupIndex: Int)


    /**
     * The same walk as showItemView chooses between the group id and the child id. A position
     * beyond all rows falls back to the superclass.
     */
    override fun getAdapterItemId(position: Int): Long {
        val groupCount = getSafeGroupCount()

        var itemCountSum = 0
        var iGroup = 0
        while (iGroup < groupCount) {

            if (itemCountSum == position) {

                return getGroupItemId(iGroup)
            }

            itemCountSum++
            val itemCount = getSafeChildCount(iGroup)
            itemCountSum += itemCount
            if (itemCountSum > position) {

                val iChild = position - itemCountSum + itemCount

                return getChildItemId(iChild)
            }
            iGroup++
        }

        return super.getItemId(position)
    }


    /**
     * Starts from groupCount because each group adds its own row. Child counts 2 and 3 give 2 + 2
     * + 3 = 7 rows.
     */
    override fun getAdapterItemCount(): Int {
        val groupCount = getSafeGroupCount()
        var itemCountSum = groupCount

        for (iGroup in 0 until groupCount) {

            itemCountSum += getSafeChildCount(iGroup)
        }

        return itemCountSum
    }

    /**
     * Returns the negated group type for a group row and the child type for a child row. Both must
     * be at least 1, so the two ranges never overlap. Returns 0 for a position past the last row.
     */
    override fun getAttackItemViewType(position: Int): Int {

        val groupCount = getSafeGroupCount()

        var itemCountSum = 0
        var iGroup = 0
        while (iGroup < groupCount) {

            if (itemCountSum == position) {
                val groupItemViewType = getGroupItemViewType(iGroup)
                if (groupItemViewType <= 0) {

                    throw IllegalArgumentException("GroupItemViewType can not be less than 1 \uff01")
                }
                return -groupItemViewType
            }

            itemCountSum++

            val itemCount = getSafeChildCount(iGroup)
            itemCountSum += itemCount
            if (itemCountSum > position) {

                val iChild = position - itemCountSum + itemCount

                val childItemViewType = getChildItemViewType(iGroup, iChild)

                if (childItemViewType <= 0) {

                    throw IllegalArgumentException("ChildItemViewType can not be less than 1 \uff01")
                }
                return childItemViewType
            }

            iGroup++
        }

        return 0
    }
    protected fun <T> getGroupData(groupIndex: Int) : T? = null

    fun getGroupItemId(position: Int): Long {
        return -1
    }




    /**
     * Copies the entries into the adapter's own list instead of keeping the caller's list, then
     * redraws everything.
     */
    override fun setData(data: List<T>) {
        mData.clear()
        mData.addAll(data)
        notifyDataSetChanged()
    }

    override fun addDataEnd(data: List<T>) {

        if (mData == null) {
            setData(data)
            return
        }
        if (data.size <= 0 || data === mData) {
            return
        }
        // The old size is the index of the first appended entry. The notification treats each new
        // entry as one group starting there, and it only takes effect if getGroupCount already
        // counts those groups.
        val count = mData.size
        mData.addAll(data)
        filterData(mData)
        notifyGroupItemRangeInserted(count, data.size)
    }

    override fun addDataTop(data: T?) {
        data?.let {
            if (mData == null) {
                return
            }
            mData.add(0, it)
            filterData(mData)
            notifyGroupItemRangeInserted(0, 1)
        }
    }

    /**
     * When mData is null, a non-null list becomes the data. Otherwise the entries go in front and
     * are announced as groups starting at index 0.
     */
    override fun addDataTop(data: List<T>?) {
        if (mData == null && data != null) {
            setData(data)
            return
        }
        data?.let {
            if (data.size <= 0 || data === mData) {
                return
            }
            mData.addAll(0, data)
            filterData(mData)
            notifyGroupItemRangeInserted(0, data.size)
        }
    }

    @Deprecated("Not Implement, Please Implement Before Use")
    override fun addData(data: T, index: Int) {
        throw IllegalAccessException("Not Implement, Please Implement Before Use")
    }

    @Deprecated("Not Implement, Please Implement Before Use")
    override fun addDataEnd(data: T?) {
        throw IllegalAccessException("Not Implement, Please Implement Before Use")
    }

    /**
     * Removal redraws the whole list, because the rows of the removed entry are not located here.
     */
    override fun remove(data: T?) {
        data?.let {
            if(mData == null || !mData.contains(data)){
                return
            }
            val index = mData.indexOf(data)
            mData.remove(data)
            if (index != -1)
                notifyDataSetChanged()
        }
    }

    /**
     * @param groupIndex index of the group
     */
    protected abstract fun getChildCount(groupIndex: Int): Int

    /**
     * @param groupIndex index of the group
     * @param childIndex index of the child within the group
     */
    protected fun <T> getChildData(groupIndex: Int, childIndex: Int): T? {
        return null
    }

    /**
     * @param groupIndex index of the group
     * @param childIndex index of the child within the group
     */
    protected open fun getChildItemViewType(groupIndex: Int, childIndex: Int): Int {
        return 1
    }

    protected abstract fun onBindChildViewHolder(holder: C, groupIndex: Int, childIndex: Int)

    protected abstract fun onCreateChildViewHolder(parent: ViewGroup, viewType: Int): C

    fun getChildItemId(position: Int): Long {
        return -1
    }


    fun notifyGroupItemChanged(groupIndex: Int) {

        val groupPosition = realGroupItemPosition(groupIndex)

        if (groupPosition == -1) {
            return
        }

        // Positions computed here start at the first group; customHeaderNum shifts them past the
        // superclass's header rows.
        notifyItemChanged(groupPosition + customHeaderNum)
    }

    fun notifyGroupChanged(groupIndex: Int) {


        val groupPosition = realGroupItemPosition(groupIndex)

        if (groupPosition == -1) {
            return
        }

        // The group row and all its children are marked changed, so a group with 3 children
        // refreshes 4 rows.
        val groupChildItemCount = getSafeChildCount(groupIndex)
        notifyItemRangeChanged(groupPosition + customHeaderNum, groupChildItemCount + 1)
    }

    fun notifyChildItemChanged(groupIndex: Int, childIndex: Int) {
        notifyChildItemRangeChanged(groupIndex, childIndex, 1)
    }

    fun notifyChildItemRangeChanged(groupIndex: Int, childIndex: Int, itemCount: Int) {
        if (itemCount <= 0) {
            return
        }
        val childPosition = realChildItemPosition(groupIndex, childIndex)

        if (childPosition == -1) {
            return
        }



        val childItemCountFactly = getSafeChildCount(groupIndex)

        if (childIndex >= childItemCountFactly) {

            return
        }

        // The range is clipped to the end of the group. With 5 children, childIndex 3 and
        // itemCount 4, only 5 - 3 = 2 rows are marked changed.
        val childItemCount = if (childItemCountFactly < childIndex + itemCount) {
            childItemCountFactly - childIndex
        } else itemCount
        notifyItemRangeChanged(childPosition + customHeaderNum, childItemCount)
    }


    fun notifyGroupItemRangeInserted(groupIndex: Int, itemCount: Int) {
        if (itemCount <= 0 || groupIndex < 0) {
            return
        }

        // getGroupCount must already include the new groups: if groupIndex + itemCount exceeds it,
        // nothing is announced.
        val groupCountFactly = getSafeGroupCount()

        if (itemCount + groupIndex > groupCountFactly) {
            return
        }

        val groupPosition = realGroupItemPosition(groupIndex)
        if (groupPosition == -1) {
            return
        }
        var sum = 0
        // Each inserted group covers its own row plus its children. With child counts 2, 3 and 1,
        // inserting groups 1 and 2 starts at row 3 and covers (1 + 3) + (1 + 1) = 6 rows.
        for (iGroup in groupIndex until itemCount + groupIndex) {
            sum++
            sum += getSafeChildCount(iGroup)
        }
        notifyItemRangeInserted(groupPosition + customHeaderNum, sum)

    }

    fun notifyChildItemInserted(groupIndex: Int, childIndex: Int) {
        notifyChildItemRangeInserted(groupIndex, childIndex, 1)
    }

    fun notifyChildItemRangeInserted(groupIndex: Int, childIndex: Int, itemCount: Int) {
        if (itemCount <= 0 || groupIndex < 0 || childIndex < 0) {
            return
        }

        if (groupIndex >= getSafeGroupCount()) {


            return
        }

        // Unlike realChildItemPosition, this accepts a childIndex equal to the child count, so
        // rows can be announced at the end of the group.
        if (getSafeChildCount(groupIndex) < childIndex) {

            return
        }

        // The row is childIndex, plus one for this group's own row, plus one row and the children
        // of each earlier group. With a first group of 2 children, inserting at group 1, child 0
        // gives 0 + 1 + 3 = 4.
        var groupPosition = childIndex + 1
        for (iGroup in 0 until groupIndex) {
            groupPosition++
            groupPosition += getSafeChildCount(iGroup)
        }
        notifyItemRangeInserted(groupPosition + customHeaderNum, itemCount)
    }

    fun notifyChildItemRemoved(groupIndex: Int, childIndex: Int) {
        notifyChildItemRangeRemoved(groupIndex, childIndex, 1)
    }

    fun notifyChildItemRangeRemoved(groupIndex: Int, childIndex: Int, itemCount: Int) {
        if (itemCount <= 0) {
            return
        }

        val childPosition = realChildItemPosition(groupIndex, childIndex)
        if (childPosition == -1) {
            return
        }

        val childItemCountFactly = getSafeChildCount(groupIndex)

        if (childIndex >= childItemCountFactly) {
            return
        }

        // Clipped the same way as in notifyChildItemRangeChanged, so a count running past the end
        // of the group removes only the rows that remain.
        val childItemCount = if (childItemCountFactly < childIndex + itemCount) {
            childItemCountFactly - childIndex
        } else {
            itemCount
        }

        notifyItemRangeRemoved(childPosition + customHeaderNum, childItemCount)
    }

    /**
     * Returns -1 for an index outside the groups. Otherwise it returns the group's own row; for
     * example, group 1 after a group of 2 children is row 3.
     */
    protected fun realGroupItemPosition(groupIndex: Int): Int {

        if (groupIndex >= getSafeGroupCount() || groupIndex < 0) {

            return -1
        }

        var sum = 0
        for (iGroup in 0 until groupIndex) {
            sum++
            sum += getSafeChildCount(iGroup)
        }
        return sum
    }

    /**
     * A child's row is one past its group's row, plus its index. Group 1, child 2, after a first
     * group of 2 children gives 3 + 2 + 1 = 6. Any index out of range gives -1.
     */
    protected fun realChildItemPosition(groupIndex: Int, childIndex: Int): Int {

        val childItemCount = getSafeChildCount(groupIndex)
        if (childIndex >= childItemCount || childIndex < 0) {


            return -1
        }

        val groupPosition = realGroupItemPosition(groupIndex)
        if (groupPosition == -1) {
            return groupPosition
        }
        return groupPosition + childIndex + 1

    }

}
