/*
 * Shows the online members of a topic chat room as a RecyclerView list of users, kept in the
 * inherited mData list. createVHolder inflates each row, and showItemView fills in the avatar,
 * name, sex icon, city and tag, and makes a tap on the row open the user centre. The add and
 * remove overrides change mData and send matching change notifications. removeRepeatList filters
 * each incoming page against the hash set, then either replaces the list or appends through
 * addDataEnd, so the set must be cleared on refresh to stay in step with mData.
 */
package com.jalbetra.finechat.find.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dorritra.framework.extension.notEmpty
import com.dorritra.framework.utils.Utils
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.widget.TagTextView
import com.jalbetra.finechat.base.widget.user.UserAvatarView
import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.user.ui.UserCenterActivity
import com.youzan.titan.TitanAdapter

/**
 *  类说明：话题聊天室在线列表Adapter
 */
class TopicOnlineAdapter : TitanAdapter<User>() {

    /**
     * Remembers every user passed through removeRepeatList since the last refresh; whether two
     * users match follows User's equals and hashCode, and setData and the remove methods never
     * touch it.
     */
    private val hash by lazy { HashSet<User>() } //用于去重

    init {
        // Creates the backing list up front so that setData can clear and fill it from the first
        // call.
        mData = ArrayList()
    }

    override fun createVHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(
            R.layout.item_topic_online,
            parent, false
        )
        // Every row uses this one holder type, whatever viewType is.
        return VisitorUserViewHolder(itemView)
    }


    override fun showItemView(holder: RecyclerView.ViewHolder?, position: Int) {
        if (holder is VisitorUserViewHolder) {
            val user = mData[position]
            with(holder.itemView) {
                //用户头像
                findViewById<UserAvatarView>(R.id.blogAvatarLayout).bindUser(user)
                //用户名
                findViewById<TextView>(R.id.tvName).text = user.name
                //性别信息
                user.apply {
                    // Each branch sets the icon, and any value other than 1 or 2 clears it, so a
                    // recycled row never keeps the previous user's icon.
                    if (this.sex == 2) {
                        findViewById<ImageView>(R.id.ivSex).setImageResource(R.mipmap.sex_women)
                    } else if (this.sex == 1) {
                        findViewById<ImageView>(R.id.ivSex).setImageResource(R.mipmap.sex_man)
                    } else {
                        findViewById<ImageView>(R.id.ivSex).setImageDrawable(null)
                    }
                }

                //城市与年龄信息
                if (user.city?.cityname.notEmpty()) {
                    // With a city name the text is the dot string followed by the name; without
                    // one it is emptied, again so recycled rows show no stale city.
                    findViewById<TextView>(R.id.tvCityAndAge).text =
                        StringBuilder().append(context.getString(R.string.dot))
                            .append(user.city?.cityname).toString()
                } else {
                    findViewById<TextView>(R.id.tvCityAndAge).text = ""
                }

                findViewById<TextView>(R.id.tvTime).visibility = View.GONE
                //tag标签【有】【没有】
                user.apply {
                    // Visibility is set in both branches, so each recycled row shows or hides the
                    // tag for its own user.
                    if (this.tag!=null) {
                        findViewById<TagTextView>(R.id.tvTagView).visibility = View.VISIBLE
                        findViewById<TagTextView>(R.id.tvTagView).setCusTag(this.tag!!)
                    } else {
                        findViewById<TagTextView>(R.id.tvTagView).visibility = View.GONE
                    }
                }
                //跳到用户中心
                setOnClickListener {
                    // Opens the user centre only when Utils.isFastClick() returns true, passing
                    // the user and its userType.
                    if(Utils.isFastClick()){
                        UserCenterActivity.startActivity(context, user, user.userType)
                    }
                }
            }
        }
    }

    override fun getAdapterItemId(position: Int): Long {
        // Ids are row positions, so an item's id changes when rows are inserted above it.
        return position.toLong()
    }


    override fun setData(data: MutableList<User>) {
        // Clears and refills the existing list object instead of replacing it, then redraws every
        // row.
        mData.clear()
        mData.addAll(data)
        notifyDataSetChanged()
    }

    /*添加更多数据*/
    override fun addDataEnd(data: MutableList<User>) {
        if (mData == null) {
            setData(data)
        } else if (data!!.size > 0 && data !== mData) {
            // Captured before addAll so it is the first new index: with 10 items and 5 added,
            // start is 10 and the new rows are 10–14, shifted past the header row.
            val start = mData.size
            mData.addAll(data)
            filterData(mData)
            notifyItemRangeInserted(start + customHeaderNum, data.size)
        }
    }

    /**
     * ArrayList.add throws IndexOutOfBoundsException unless pos is between 0 and the current size.
     */
    override fun addData(data: User, pos: Int) {
        mData.add(pos, data)
        notifyItemRangeInserted(pos, 1)
    }

    override fun addDataTop(data: User) {
        if (mData != null) {
            mData.add(0, data)
            filterData(mData)
            notifyItemRangeInserted(0, 1)
        }
    }

    /**在指定下标 0 插入数据*/
    override fun addDataTop(data: MutableList<User>) {
        if (mData == null) {
            setData(data)
        } else if (data.size > 0 && data !== mData) {
            mData.addAll(0, data)
            filterData(mData)
            notifyItemRangeInserted(0, data.size)
        }
    }

    override fun remove(data: User?) {
        if (data != null && mData != null && mData.contains(data)) {
            // The index is read before removal, and a found item redraws the whole list rather
            // than one row.
            val pos = mData.indexOf(data)
            mData.remove(data)
            if (pos != -1) {
                notifyDataSetChanged()
            }
        }
    }

    override fun remove(position: Int) {
        if (mData != null) {
            // removeAt throws for a position outside the list's bounds.
            mData.removeAt(position)
        }
        notifyItemRemoved(position)
    }

    //过滤重复数据
    fun removeRepeatList(data: MutableList<User>, isRefresh: Boolean) {
        val resultList = mutableListOf<User>()
        // A refresh forgets all earlier users, so the new first page is checked only against
        // itself.
        if (isRefresh) {
            //刷新时清空已记录的数据
            hash.clear()
        }
        for (item in data) {
            //已在 hash 中的数据不再添加
            val add = hash.add(item)
            // hash.add returns false for a user already recorded, so duplicates inside one page
            // are dropped too; for example, after an earlier page [B], the page [A, B, A] yields
            // [A].
            if (add) {
                resultList.add(item)
            }
        }
        // On refresh even an empty result clears the list through setData, while on load more
        // addDataEnd ignores an empty result.
        if (isRefresh) {
            //刷新的时候直接替换原来的数据
            setData(resultList)
        } else {
            //加载更多的时候追加去重之后的数据
            addDataEnd(resultList)
        }

    }

    /**
     * A plain holder; showItemView looks up the child views through itemView on every bind.
     */
    class VisitorUserViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView)


}
