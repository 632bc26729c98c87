/*
 * Shows a list of SubTopic items as cards of two kinds, audio and blog. getItemViewType picks a
 * kind from each item's lastBlog, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills in the text and image. Tapping a card opens ChannelClassificationFragment
 * through CommonFragmentActivity with the topic's name and id. Every callback reads the shared
 * mData list, which setData replaces and addDataEnd extends.
 */
package com.jalbetra.finechat.find.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.dorritra.framework.extension.isNotNullAndEmpty
import com.dorritra.framework.extension.setPaddingRight
import com.dorritra.framework.image.ImageLoadUtil
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.find.fragment.ChannelClassificationFragment
import com.jalbetra.finechat.find.model.SubTopic

/**
 * 官方驿站 - 主题馆档次 (多样的视图 音频 & 博客)
 */
class OfficialRecommendationAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    /**
     * setData stores the caller's list itself, so later changes the caller makes to that list
     * change what the adapter shows without any notify call.
     */
    var mData:MutableList<SubTopic> = mutableListOf()

    fun setData(data:MutableList<SubTopic>){
        mData = data
        notifyDataSetChanged()
    }

    fun getData():MutableList<SubTopic>{
        return mData
    }

    /**
     * An empty adapter adopts the new list through setData, and a null argument is then ignored.
     * Otherwise a non-empty list is appended: with 5 items held and 3 added, rows 5 to 7 are
     * reported through notifyItemRangeInserted(5, 3). The identity check stops a list from being
     * appended to itself, which would double its contents.
     */
    fun addDataEnd(data:MutableList<SubTopic>?){
        when {
            mData.isEmpty() -> data?.let { setData(it) }
            data != null && data.size > 0 -> if (data !== mData) {
                val oldDataCount = mData.size
                this.mData.addAll(data)
                notifyItemRangeInserted(oldDataCount, data.size)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val rvH:RecyclerView.ViewHolder
        // Any viewType other than AUDIO, including BLOG, gets the book layout.
        when(viewType){
            AUDIO->{
                rvH = OfficialRecommendationAudio(LayoutInflater.from(parent.context).inflate(R.layout.find_channel_audio_item,parent,false))
            }
            else ->{
                rvH = OfficialRecommendationBlog(LayoutInflater.from(parent.context).inflate(R.layout.find_channel_book_item,parent,false))
            }
        }

        return rvH
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder.itemViewType){
            // The holder class is checked before binding, so a holder whose class does not match
            // its view type is left unbound.
            AUDIO -> if(holder is OfficialRecommendationAudio){
                val channelItemAudioDes  = holder.itemView.findViewById<TextView>(R.id.channelItemAudioDes)
                val channelItemName = holder.itemView.findViewById<TextView>(R.id.channelItemName)
                channelItemAudioDes.text = mData[position].lastBlog?.desc
                channelItemName.text = mData[position].lastBlog?.music?.name
                // The click handler uses the position given at bind time.
                holder.itemView.findViewById<CardView>(R.id.channelBookItemRoot).setOnClickListener {
                    openChannelClassification(mData[position],holder.itemView.context)
                }
            }
            BLOG -> if(holder is OfficialRecommendationBlog){
                val channelBookItemRootL = holder.itemView.findViewById<CardView?>(R.id.channelBookItemRootL)
                // Only the last row gets right padding of 30 through setPaddingRight. The lookup
                // allows a null view, so a layout without this id skips the padding.
                if(position == mData.size-1 && channelBookItemRootL!=null){
                    channelBookItemRootL.setPaddingRight(30)
                }
                val channelBookItemDes = holder.itemView.findViewById<TextView>(R.id.channelBookItemDes)
                val channelBookItemImg = holder.itemView.findViewById<ImageView>(R.id.channelBookItemImg)
                val channelBookItemName = holder.itemView.findViewById<TextView>(R.id.channelBookItemName)

                val coverUrl = mData[position].lastBlog?.video?.coverUrl
                val imgUrl = mData[position].lastBlog?.imgs?.firstOrNull()?.url
                // The video cover is used only when there is no first image and the cover URL is
                // not empty. In every other case the first image URL goes through aliSMUrl, even
                // when it is null.
                if(imgUrl == null && !coverUrl.isNullOrEmpty()){
                    ImageLoadUtil.loadImage(coverUrl,channelBookItemImg)
                }else{
                    ImageLoadUtil.loadImage(ImageLoadUtil.aliSMUrl(imgUrl),channelBookItemImg)
                }
                channelBookItemName?.text = mData[position].name
                channelBookItemDes?.text = mData[position].intro
                channelBookItemRootL?.setOnClickListener {
                    openChannelClassification(mData[position],holder.itemView.context)
                }
            }
        }
    }

    /**
     * Both branches launch the same screen. The name must not be null, because !! throws on null.
     */
    private fun openChannelClassification(bean: SubTopic, context: Context) {
        if(bean.lastBlog!=null){
            CommonFragmentActivity.Launcher(context)
                    .setString("title",bean.name!!)
                    .setLong("item",bean.id)
                    .setFragmentCls(ChannelClassificationFragment::class.java).launch()
        }else{
            CommonFragmentActivity.Launcher(context)
                    .setString("title",bean.name!!)
                    .setLong("item",bean.id)
                    .setFragmentCls(ChannelClassificationFragment::class.java).launch()
        }

    }
    override fun getItemViewType(position: Int): Int {
        // Images are checked before music, so a blog that has both shows as BLOG. An item with
        // neither images nor music, or with no lastBlog, also falls back to BLOG.
        return if(isNotNullAndEmpty(mData[position].lastBlog?.imgs)){
             BLOG
        }else if(mData[position].lastBlog?.music!=null){
             AUDIO
        }else{
             BLOG
        }
    }
    companion object {
        const val AUDIO = 1
        const val BLOG = 2
    }
    class OfficialRecommendationAudio(itemView: View) : RecyclerView.ViewHolder(itemView)
    class OfficialRecommendationBlog(itemView: View) : RecyclerView.ViewHolder(itemView)
}
