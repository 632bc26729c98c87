/*
 * Shows a visitor list in which date headers (String) and User rows are mixed in one data list
 * typed T. removeRepeatList builds that list from HaveSeen records: it skips records already in
 * the hash set, adds a date string before a day's users unless that date is already present, then
 * replaces or appends the data. getAttackItemViewType picks the row type by whether the item is a
 * String, and showItemView binds each holder by its class. The add and remove overrides change
 * mData in place and send matching RecyclerView notifications.
 */
package com.jalbetra.finechat.user.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorritra.framework.utils.DateUtils
import com.dorritra.framework.utils.Utils
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.widget.TagTextView
import com.jalbetra.finechat.base.widget.user.UserAvatarView
import com.jalbetra.finechat.mine.model.HaveSeen
import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.user.ui.UserCenterActivity
import com.youzan.titan.TitanAdapter

class VisitorAdapter<T> : TitanAdapter<T>() {

    /**
     * View types: String items map to TEXT, every other item to USER.
     */
    companion object {
        const val TEXT = 0
        const val USER = 1
    }

    /**
     * HaveSeen records already added; membership depends on HaveSeen's equals and hashCode and
     * lasts across pages until a refresh clears it.
     */
    private val hash by lazy {
        HashSet<HaveSeen>()
    }

    init {
        // Starts as an empty mutable list so the first setData or append has a list to fill.
        mData = mutableListOf()
    }

    override fun createVHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TEXT -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_visitor_text, parent, false)
                VisitorTextViewHolder(view)
            }
            USER -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_visitor_user, parent, false)
                VisitorUserViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_visitor_user, parent, false)
                VisitorUserViewHolder(view)
            }
        }
    }


    override fun getAttackItemViewType(position: Int): Int {
        // Any non-String item counts as USER, and showItemView then casts it to User.
        if (mData[position] is String) {
            return TEXT
        } else {
            return USER
        }
    }

    @SuppressLint("SetTextI18n")
    override fun showItemView(holder: RecyclerView.ViewHolder?, position: Int) {
        when (holder) {
            is VisitorTextViewHolder -> {
                // A date header's text is the stored String itself.
                holder.itemView.findViewById<TextView>(R.id.tvDate).text = mData[position].toString()
            }
            is VisitorUserViewHolder -> {
                val user = mData[position] as User
                holder.itemView.findViewById<UserAvatarView>(R.id.blogAvatarLayout).bindUser(user)
                holder.itemView.findViewById<TextView>(R.id.tvName).text = user.remarkOrName
                // sex 2 shows the women icon, 1 the man icon; any other value clears the image so
                // a recycled row keeps no old icon.
                if (user.sex == 2) {
                    holder.itemView.findViewById<ImageView>(R.id.ivSex).setImageResource(R.mipmap.sex_women)
                } else if (user.sex == 1) {
                    holder.itemView.findViewById<ImageView>(R.id.ivSex).setImageResource(R.mipmap.sex_man)
                } else {
                    holder.itemView.findViewById<ImageView>(R.id.ivSex).setImageDrawable(null)
                }
                // Stays empty when there is no city, so a recycled row does not keep an old city.
                var text = ""
                if (user.city != null && user.city!!.cityname!!.isNotEmpty()) {
                    text = holder.itemView.context.getString(R.string.dot) + user.city!!.cityname
                }
                holder.itemView.findViewById<TextView>(R.id.tvCityAndAge).text = text
                // visitTime is multiplied by 1000, i.e. taken as seconds and turned into
                // milliseconds: 1,700,000,000 becomes 1,700,000,000,000.
                holder.itemView.findViewById<TextView>(R.id.tvTime).text = DateUtils.getAfterTimeStr(user.visitTime * 1000L)
                val tag = user.tag
                // The tag view is hidden, not just emptied, when the user has no tag.
                if (tag != null) {
                    holder.itemView.findViewById<TagTextView>(R.id.tvTagView).visibility = View.VISIBLE
                    holder.itemView.findViewById<TagTextView>(R.id.tvTagView).setCusTag(tag)
                } else {
                    holder.itemView.findViewById<TagTextView>(R.id.tvTagView).visibility = View.GONE
                }
                // Reassigned on every bind so the listener captures this row's user; navigation
                // happens only when Utils.isFastClick() returns true.
                holder.itemView.setOnClickListener {
                    if (Utils.isFastClick()) {
                        UserCenterActivity.startActivity(holder.itemView.context, user, user.userType)
                    }
                }
            }
        }
    }

    class VisitorTextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    class VisitorUserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Refills the existing list object rather than replacing it, then redraws every row.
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
        // Skips empty input and appending the list to itself. Positions are offset by
        // customHeaderNum so rows ahead of the data are not counted, and the count is the size of
        // the batch passed in.
        if (data.size > 0 && data !== mData) {
            val startIndex = mData.size
            mData.addAll(data)
            filterData(mData)
            notifyItemRangeInserted(startIndex + customHeaderNum, data.size)
        }
    }

    override fun addData(data: T, index: Int) {
        mData.add(index, data)
        notifyItemRangeInserted(index, 1)
    }

    override fun addDataTop(data: T) {
        if (mData != null) {
            mData.add(0, data)
            filterData(mData)
            notifyItemRangeInserted(0, 1)
        }
    }

    /**
     * Prepends the batch in its given order, so it occupies positions 0 to data.size - 1.
     */
    override fun addDataTop(data: List<T>) {
        if (mData == null) {
            setData(data)
            return
        }
        if (data.size > 0 && data !== mData) {
            mData!!.addAll(0, data)
            filterData(mData)
            notifyItemRangeInserted(0, data.size)
        }
    }

    override fun remove(data: T?) {
        if (data == null || mData == null) return
        // Removes the first equal element and redraws the whole list instead of notifying one
        // position.
        if (mData!!.contains(data)) {
            val index = mData.indexOf(data)
            mData.remove(data)
            if (index != -1) {
                notifyDataSetChanged()
            }
        }
    }

    override fun remove(index: Int) {
        mData?.removeAt(index)
        notifyItemRemoved(index)
    }

    /**
     * Example: records A (user u1) and B (user u2) on the same day, then A again. A adds the date
     * string and u1, B adds only u2 because the date is already in result, and the repeated A is
     * skipped by the hash set. With isRefresh, the set and data are cleared first, so earlier
     * records and dates can appear again.
     */
    fun removeRepeatList(list: List<HaveSeen>, isRefresh: Boolean) {
        val result = arrayListOf<Any>()
        if (isRefresh) {
            hash.clear()
            clearData()
        }
        for (haveSeen in list) {
            if (hash.add(haveSeen)) {
                // A missing visitTime falls back to 0L for the date header.
                val mmDD = DateUtils.getDate2String(haveSeen.visitTime?.toLong() ?: 0L, "MM月dd日")
                // Checking the adapter's current data too keeps a day's header from repeating when
                // the next page continues that day.
                if (!result.contains(mmDD) && !getData().contains(mmDD as T)) {
                    result.add(mmDD)
                }
                // A record with no user adds only its date header.
                if (haveSeen.user != null) {
                    result.add(haveSeen.user!!)
                }
            }
        }
        // A refresh replaces everything; otherwise the batch goes through addDataEnd, which also
        // runs filterData.
        if (isRefresh) {
            setData(result as List<T>)
        } else {
            addDataEnd(result as List<T>)
        }
    }

    /**
     * The id is the position, so an item's id changes when items are inserted or removed before
     * it.
     */
    override fun getAdapterItemId(position: Int): Long {
        return position.toLong()
    }
}
