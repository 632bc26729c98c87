/*
 * Shows channel search results as one RecyclerView list that mixes group title rows (plain
 * Strings) with channel rows (Topics). removeRepeatList flattens pages of Groups into that list
 * and adds each group, and each title, only once. The other mutators keep mData and the
 * RecyclerView notifications in step. Tapping a row's follow button stores its topic in lastTopics
 * and asks ChannelVM to follow or unfollow; the follow LiveData observer then updates that topic's
 * subscribe flag and redraws. Tapping the row itself opens ChannelClassificationFragment for that
 * topic.
 */
package com.jalbetra.finechat.find.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.dorritra.framework.image.ImageLoadUtil
import com.dorritra.framework.utils.Utils
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.find.fragment.ChannelClassificationFragment
import com.jalbetra.finechat.find.fragment.ChannelSearchFragment
import com.jalbetra.finechat.find.model.FollowResEntity
import com.jalbetra.finechat.find.model.Groups
import com.jalbetra.finechat.find.vm.ChannelVM
import com.jalbetra.finechat.publish.model.Topics
import kotlinx.android.synthetic.main.adapter_item_channel_search.view.ivChannelAvatar
import kotlinx.android.synthetic.main.adapter_item_channel_search.view.tvChannelContent
import kotlinx.android.synthetic.main.adapter_item_channel_search.view.tvChannelFollow
import kotlinx.android.synthetic.main.adapter_item_channel_search.view.tvChannelName
import kotlinx.android.synthetic.main.fragment_channel_search_itme_title.view.tvTitle

/**
 * channelFragment is the LifecycleOwner for the follow observer and supplies mActivity for colour
 * lookups.
 */
class ChannelAdapter(val channelData: ChannelVM, val channelFragment: ChannelSearchFragment) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val TITLE = 0
        const val CHANNEL = 1

    }

    /**
     * Holds group names as String and channels as Topics in display order; the row type comes from
     * the runtime class of each element.
     */
    val mData: MutableList<Any> by lazy { ArrayList<Any>() }

    /**
     * Remembers Groups already flattened across paged loads, so deduplication depends on Groups
     * equality; it is cleared only on refresh.
     */
    private val hash: HashSet<Any> by lazy { HashSet<Any>() }

    override fun getItemViewType(position: Int): Int {
        // Every element that is not a String, including objects that are not Topics, gets the
        // channel row type.
        return if (mData[position] is String) TITLE
        else if (mData[position] is Topics) CHANNEL
        else CHANNEL
    }

    /**
     * Set on each follow click so the asynchronous follow result can be matched to the topic it
     * was sent for.
     */
    private var lastTopics: Topics? = null
    /**
     * Reassigned on every channel bind, so it holds the follow TextView of the most recently bound
     * row, not necessarily the row that was tapped.
     */
    private var tvChannelFollow: TextView? = null

    init {
        // Bound to the fragment's lifecycle, so results arrive only while the fragment is at least
        // started, and the observer is removed when the fragment is destroyed.
        channelData.follow.observe(channelFragment, Observer {
            if (it != null && it.error == null && it.data != null && it.data is FollowResEntity) {
                val data = it.data
                // A result is applied only when its topicId string equals the id of the topic last
                // tapped; any other result is ignored.
                lastTopics?.let { topics ->
                    if (topics.id.toString() == data.topicId) {
                        if (data.action == channelData.FOLLOW) {
                            topics.subscribe = true
                            tvChannelFollow?.setBackgroundResource(R.drawable.bg_channel_follow_disanble_style)
                            tvChannelFollow?.setTextColor(
                                ContextCompat.getColor(
                                    channelFragment.mActivity!!,
                                    R.color.blue
                                )
                            )
                            tvChannelFollow?.text = "取消关注"
                            tvChannelFollow?.textSize = 10f
                        } else if (data.action == channelData.UNFOLLOW) {
                            topics.subscribe = false
                            tvChannelFollow?.setBackgroundResource(R.drawable.bg_btn_blue)
                            tvChannelFollow?.setTextColor(
                                ContextCompat.getColor(
                                    channelFragment.mActivity!!,
                                    R.color.white
                                )
                            )
                            tvChannelFollow?.textSize = 12f
                            tvChannelFollow?.text = "关注"
                        }
                        // Rebinding all rows redraws each follow button from its own
                        // Topics.subscribe value, so the tapped row reflects the new flag
                        // whichever view tvChannelFollow holds.
                        notifyDataSetChanged()
                    }
                }
            }
        })
    }



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The else branch inflates the same channel layout, matching getItemViewType, which only
        // yields TITLE or CHANNEL.
        return when(viewType){
            TITLE -> {
                val itemView =
                    LayoutInflater.from(parent.context).inflate(R.layout.fragment_channel_search_itme_title, parent, false)
                ChannelTitleViewHolder(itemView);

            }
            CHANNEL -> {
                val itemView =
                    LayoutInflater.from(parent.context).inflate(R.layout.adapter_item_channel_search, parent, false)
                ChannelViewHolder(itemView);
            }else -> {
                val itemView =
                    LayoutInflater.from(parent.context).inflate(R.layout.adapter_item_channel_search, parent, false)
                ChannelViewHolder(itemView);
            }
        }
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder){
            is ChannelTitleViewHolder -> {
                // If a title holder meets a non-String element, the recycled view keeps its
                // previous text.
                if(mData[position] is String){
                    holder.itemView.tvTitle.text = mData[position].toString()
                }
            }
            is ChannelViewHolder -> {
                // Elements that are not Topics leave a recycled channel view showing its old
                // content.
                if(mData[position] is Topics){
                    val model = mData[position] as Topics
                    tvChannelFollow = holder.itemView.tvChannelFollow
                    ImageLoadUtil.loadImageCircle(
                        model.cover,
                        holder.itemView.ivChannelAvatar,
                        30,
                        0,
                        1000
                    )
                    holder.itemView.tvChannelName?.text = model.name
                    holder.itemView.tvChannelContent?.text = model.text

                    // subscribe is nullable; null is treated as not subscribed.
                    if(model.subscribe==true){
                        tvChannelFollow?.setBackgroundResource(R.drawable.bg_channel_follow_disanble_style)
                        tvChannelFollow?.setTextColor(ContextCompat.getColor(holder.itemView.context!!, R.color.blue))
                        tvChannelFollow?.text = "取消关注"
                        tvChannelFollow?.textSize = 10f
                    }else{
                        tvChannelFollow?.setBackgroundResource(R.drawable.bg_btn_blue)
                        tvChannelFollow?.setTextColor(ContextCompat.getColor(holder.itemView.context!!, R.color.white))
                        tvChannelFollow?.textSize = 12f
                        tvChannelFollow?.text = "关注"
                    }

                    // The handler captures this row's model and picks the request from its current
                    // subscribe flag; the button changes only after the follow result arrives
                    // through the observer.
                    tvChannelFollow?.setOnClickListener {
                        lastTopics = model
                        if (model.subscribe==true) {
                            channelData.follow(FCAccount.mInstance.uid!!, model.id.toString(),channelData.UNFOLLOW)
                        } else {
                            channelData.follow(FCAccount.mInstance.uid!!, model.id.toString(), channelData.FOLLOW)
                        }
                    }
                    holder.itemView.setOnClickListener {
                        // The launch happens only when Utils.isFastClick() returns true.
                        if (Utils.isFastClick()) {
                            // Reads mData at click time using the position captured at bind time.
                            val topics = mData[position] as Topics
                            CommonFragmentActivity.Launcher(holder.itemView.context).setString("title",topics.name?:"").setLong("item",topics.id)
                                .setFragmentCls(ChannelClassificationFragment::class.java)
                                .launch()
                        }
                    }
                }

            }
        }
    }

    /**
     * 设置数据，会调用刷新
     */
    fun setData(data: List<Any>) {
        mData.clear()
        mData.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * 在结尾添加数据
     */
    fun addDataEnd(data: List<Any>) {
        // The identity check stops the list from being appended to itself; an empty list causes no
        // change and no notification.
        if (data.size > 0 && this.mData !== data) {
            val from = mData.size
            mData.addAll(data)
            notifyItemRangeInserted(from,data.size)
        }
    }

    /**
     * 在某个位置添加数据
     */
    fun addData(data: Any, pos: Int) {
        // pos must lie in 0..mData.size, otherwise add throws IndexOutOfBoundsException.
        mData.add(pos, data)
        notifyItemRangeInserted(pos, 1)
    }

    /**
     * 在开头添加数据
     */
    fun addDataTop(data: Any) {
        mData.add(0, data)
        notifyItemRangeInserted(0, 1)
    }

    /**
     * 在开头添加数据
     */
    fun addDataTop(data: List<Any>) {
        if (data.size > 0 && this.mData !== data) {
            mData.addAll(0, data)
            notifyItemRangeInserted(0, data.size)
        }
    }

    /**
     * 删除某个数据
     */
    fun remove(data: Any?) {
        // Removes only the first equal element; null data or data not in the list is a no-op.
        if (data != null && mData.contains(data)) {
            val index = mData.indexOf(data)
            mData.remove(data)
            if (index != -1) {
                notifyDataSetChanged()
            }
        }
    }

    /**
     * 删除某个位置的数据
     */
    fun remove(index: Int) {
        // index must be a valid position, otherwise removeAt throws before any notification.
        mData.removeAt(index)
        notifyItemRemoved(index)
    }

    fun clearData() {
        mData.clear()
        notifyDataSetChanged()
    }

    /**
     * 跳过已添加的分组，分组名作为标题只添加一次，后面跟着该分组的频道
     */
    fun removeRepeatList(list: List<Groups>,isRefresh:Boolean){
        // Example: a first page with groups A and B yields [A, A's topics, B, B's topics]. A next
        // page with B and C appends only [C, C's topics], because B is already in hash.
        val resultList = ArrayList<Any>()
        if(isRefresh){
            hash.clear()
            // clearData empties the list and notifies now; setData notifies again once the rebuilt
            // list is in place.
            clearData()
        }
        list.forEach {
            if(hash.add(it)) {
                val name = it.name
                // A group that is new to hash still adds no title when its name is already in this
                // batch or in mData. In that case its topics follow the earlier title with the
                // same name.
                if (!resultList.contains(name) && !mData.contains(name as Any)) {
                    resultList.add(name)
                }
                // A group with null topics contributes only its title row.
                if (null != it.topics) resultList.addAll(it.topics!!)
            }
        }
        if(isRefresh){
            setData(resultList)
        }else{
            addDataEnd(resultList)
        }
    }

    inner class ChannelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class ChannelTitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
