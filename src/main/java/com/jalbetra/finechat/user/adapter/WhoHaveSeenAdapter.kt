/*
 * Shows a RecyclerView list of profile visitors in which date-header strings and User rows share
 * one untyped list. removeRepeatList turns a page of HaveSeen records into that mixed list. It
 * skips records already handled and dates already shown, then replaces the contents on refresh or
 * appends otherwise. The row type depends only on whether an entry is a String. The other mutators
 * edit mData directly and send a matching change notification.
 */
package com.jalbetra.finechat.user.adapter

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

class WhoHaveSeenAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds String headers and User entries. Any other type gets a user row that onBindViewHolder
     * leaves unbound.
     */
    val mData: MutableList<Any> by lazy { ArrayList<Any>() }
    /**
     * HaveSeen records already handled across pages. It is cleared only on refresh, so duplicates
     * are found through HaveSeen's equals and hashCode.
     */
    private val hash: HashSet<Any> by lazy { HashSet<Any>() }

    companion object {
        const val TEXT = 0
        const val USER = 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (mData[position] is String) {
            TEXT
        } else {
            USER
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TEXT -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_visitor_text, parent, false)
                VisitorTextViewHolder(view)
            }
            USER -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_visitor_user, parent, false)
                VisitorUserViewHolder(view)
            }
            else -> {
                // getItemViewType returns only TEXT or USER, so this branch just falls back to the
                // user layout.
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_visitor_user, parent, false)
                VisitorUserViewHolder(view)
            }
        }
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is VisitorTextViewHolder -> {
                holder.itemView.findViewById<TextView>(R.id.tvDate).text =
                    mData[position].toString()
            }
            is VisitorUserViewHolder -> {
                val item: Any = mData[position]
                // A non-User entry returns early, and the recycled row keeps whatever the previous
                // binding left.
                if (item !is User) return
                val user: User = item
                holder.itemView.findViewById<UserAvatarView>(R.id.blogAvatarLayout)
                    .bindUser(user)
                holder.itemView.findViewById<TextView>(R.id.tvName).text = user.remarkOrName
                // Every branch sets the icon, including clearing it for any other sex value, so a
                // recycled row never shows a stale icon.
                if (user.sex == 2) {
                    holder.itemView.findViewById<ImageView>(R.id.ivSex)
                        .setImageResource(R.mipmap.sex_women)
                } else if (user.sex == 1) {
                    holder.itemView.findViewById<ImageView>(R.id.ivSex)
                        .setImageResource(R.mipmap.sex_man)
                } else {
                    holder.itemView.findViewById<ImageView>(R.id.ivSex).setImageDrawable(null)
                }
                // Yields the dot string followed by the city name, or empty text when the city is
                // null or its name is empty.
                val city = user.city?.let {
                    if (it.cityname.isNotEmpty()) {
                        holder.itemView.context.getString(R.string.dot) + it.cityname
                    } else {
                        ""
                    }
                } ?: ""
                holder.itemView.findViewById<TextView>(R.id.tvCityAndAge).text = city
                holder.itemView.findViewById<TextView>(R.id.tvTime).text =
                    DateUtils.getAfterTimeStr(user.visitTime * 1000)
                val cusTag = user.tag
                if (cusTag != null) {
                    holder.itemView.findViewById<TagTextView>(R.id.tvTagView).visibility =
                        View.VISIBLE
                    holder.itemView.findViewById<TagTextView>(R.id.tvTagView).setCusTag(cusTag)
                } else {
                    holder.itemView.findViewById<TagTextView>(R.id.tvTagView).visibility = View.GONE
                }
                // The listener is replaced on every bind so it captures this row's user. The
                // profile opens only when Utils.isFastClick() returns true.
                holder.itemView.setOnClickListener {
                    if (Utils.isFastClick()) {
                        val context = holder.itemView.context
                        UserCenterActivity.startActivity(context, user, user.userType)
                    }
                }
            }
        }
    }

    fun setData(data: List<Any>) {
        mData.clear()
        mData.addAll(data)
        notifyDataSetChanged()
    }

    fun addDataEnd(data: List<Any>) {
        // Skips empty input and the adapter's own list, since adding mData into itself would
        // double it.
        if (data.isNotEmpty() && data !== mData) {
            val startIndex = mData.size
            mData.addAll(data)
            notifyItemRangeInserted(startIndex, data.size)
        }
    }

    fun addData(data: Any, index: Int) {
        // index must be within 0..size, or add throws.
        mData.add(index, data)
        notifyItemRangeInserted(index, 1)
    }

    fun addDataTop(data: Any) {
        mData.add(0, data)
        notifyItemRangeInserted(0, 1)
    }

    fun addDataTop(data: List<Any>) {
        if (data.isNotEmpty() && data !== mData) {
            mData.addAll(0, data)
            notifyItemRangeInserted(0, data.size)
        }
    }

    fun remove(data: Any?) {
        // Only the first equal entry is removed, followed by a full refresh.
        if (data != null && mData.contains(data)) {
            val index = mData.indexOf(data)
            mData.remove(data)
            if (index != -1) {
                notifyDataSetChanged()
            }
        }
    }

    fun remove(index: Int) {
        // removeAt throws for an index outside the list.
        mData.removeAt(index)
        notifyItemRemoved(index)
    }

    fun clearData() {
        mData.clear()
        notifyDataSetChanged()
    }

    class VisitorUserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    class VisitorTextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)


    fun removeRepeatList(list: List<HaveSeen>, isRefresh: Boolean) {
        val data = ArrayList<Any>()
        if (isRefresh) {
            hash.clear()
            // Clearing first stops a refreshed page from being filtered against the old page or
            // its headers.
            clearData()
        }
        list.forEach {
            if (hash.add(it)) {
                val time = DateUtils.getDate2String(
                    it.visitTime?.toLong() ?: 0,
                    "MM月dd日"
                )
                // A header is added only if it appears neither in this batch nor already in the
                // list. For example, two visits on one day in page one and one more on that day in
                // page two produce a single header.
                if (!data.contains(time) && !mData.contains(time)) {
                    data.add(time)
                }
                // A record without a user still adds its date header, so a header can have no
                // users under it.
                if (it.user != null) {
                    data.add(it.user)
                }
            }
        }
        if (isRefresh) {
            setData(data)
        } else {
            addDataEnd(data)
        }
    }

}
