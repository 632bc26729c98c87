/*
 * Binds channel rows from a mixed list of two model types. Each row shows an avatar, name,
 * description and a follow toggle, and a tap on the row opens the channel's classification page.
 * The toggle sends follow or unfollow through ChannelVM for the logged-in user. Pages enter
 * through removeRepeatList. It keeps a set of the items already shown and filters each new page
 * against it, then replaces or extends the list.
 */
package com.jalbetra.finechat.find.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorritra.framework.image.ImageLoadUtil
import com.dorritra.framework.utils.Utils
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.find.fragment.ChannelClassificationFragment
import com.jalbetra.finechat.find.model.Topic
import com.jalbetra.finechat.find.vm.ChannelVM
import com.jalbetra.finechat.publish.model.Topics
import com.youzan.titan.TitanAdapter
import kotlinx.android.synthetic.main.adapter_item_channel_search.view.ivChannelAvatar
import kotlinx.android.synthetic.main.adapter_item_channel_search.view.tvChannelContent
import kotlinx.android.synthetic.main.adapter_item_channel_search.view.tvChannelFollow
import kotlinx.android.synthetic.main.adapter_item_channel_search.view.tvChannelName

/**
 * The channel home's main list: recommended channels (Topic) or followed channels (Topics), each
 * with a follow button. A successful follow makes ChannelFragment reload the first page.
 */
class ChannelFollowAdapter(private val channelData: ChannelVM) : TitanAdapter<Any>() {

    /**
     * Items shown since the last refresh; repeats are detected by the models' own equals and
     * hashCode.
     */
    private val hash by lazy { HashSet<Any>() }

    override fun createVHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.adapter_item_channel_search, parent, false)
        ) {}

    override fun showItemView(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        val id: Long
        val name: String?
        val subscribe: Boolean
        holder.itemView.run {
            // Any other item type returns before the name, button or listeners are set, so a
            // recycled row keeps its previous views.
            when (item) {
                is Topic -> {
                    id = item.id; name = item.name; subscribe = item.subscribe
                    ImageLoadUtil.loadImageCircle(item.cover, ivChannelAvatar, 30, 0, 1000)
                    tvChannelContent.text = item.text
                }
                is Topics -> {
                    // subscribe is nullable on Topics; null counts as not followed.
                    id = item.id; name = item.name; subscribe = item.subscribe == true
                    ImageLoadUtil.loadImageCircle(item.cover, ivChannelAvatar, 30, 0, 1000)
                    tvChannelContent.text = item.text
                }
                else -> return
            }
            tvChannelName.text = name
            tvChannelFollow.text = if (subscribe) "取消关注" else "关注"
            // Followed rows get the disabled-style background with blue text; other rows get the
            // blue button with white text.
            tvChannelFollow.setBackgroundResource(if (subscribe) R.drawable.bg_channel_follow_disanble_style else R.drawable.bg_btn_blue)
            tvChannelFollow.setTextColor(ContextCompat.getColor(context, if (subscribe) R.color.blue else R.color.white))
            tvChannelFollow.setOnClickListener {
                // Nothing is sent when no user id is set.
                FCAccount.mInstance.uid?.let {
                    // The action is the reverse of the state shown at bind time: a followed row
                    // sends UNFOLLOW and an unfollowed one sends FOLLOW.
                    channelData.follow(it, id.toString(), if (subscribe) channelData.UNFOLLOW else channelData.FOLLOW)
                }
            }
            setOnClickListener {
                if (Utils.isFastClick()) {
                    // Passes the channel name, empty when null, as "title" and its id as "item".
                    CommonFragmentActivity.Launcher(context).setString("title", name ?: "").setLong("item", id)
                        .setFragmentCls(ChannelClassificationFragment::class.java)
                        .launch()
                }
            }
        }
    }

    /**
     * Ids follow position, so an item's id changes when items are inserted before it.
     */
    override fun getAdapterItemId(position: Int): Long = position.toLong()

    /**
     * Drops channels already shown since the last refresh; a refresh replaces the list, a later
     * page appends to it.
     */
    fun removeRepeatList(list: MutableList<Any>, isRefresh: Boolean) {
        // Clearing on refresh lets items from the previous list appear again.
        if (isRefresh) hash.clear()
        // HashSet.add is false for an item already present, so only first occurrences are kept,
        // even within one page: [A, B, A] keeps [A, B].
        val fresh = list.filterTo(ArrayList()) { hash.add(it) }
        if (isRefresh) setData(fresh) else addDataEnd(fresh)
    }
}
