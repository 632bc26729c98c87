/*
 * Feeds the video pages from the list passed in, which setData and addData then change in place.
 * Binding loads the cover of items that are Blog. It then hands the holder and position to the
 * listener, which does the rest of the page's binding.
 */
package com.jalbetra.finechat.find.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.dorritra.framework.image.ImageLoadUtil
import com.jalbetra.finechat.find.fragment.VideoFragment
import com.jalbetra.finechat.find.model.Blog
import com.youzan.titan.TitanRecyclerView

/**
 * The full-screen video pages: one item layout per blog, its cover shown until playback renders;
 * every bound holder is reported to the listener.
 */
class VideoAdapter<T>(
    private val context: Context?,
    @LayoutRes private val layoutId: Int,
    private val mData: ArrayList<T>,
    recyclerView: TitanRecyclerView?
) : RecyclerView.Adapter<VideoFragment.VideoViewHolder>() {

    private var listener: OnVideoHolderListener? = null

    val data: List<T>? get() = mData

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VideoFragment.VideoViewHolder(LayoutInflater.from(context ?: parent.context).inflate(layoutId, parent, false))

    override fun onBindViewHolder(holder: VideoFragment.VideoViewHolder, position: Int) {
        // Non-Blog items or blogs without a video pass a null cover URL.
        ImageLoadUtil.loadImage((mData[position] as? Blog)?.video?.coverUrl, holder.videoImg)
        listener?.OnResult(holder, position)
    }

    override fun getItemCount() = mData.size

    fun getItem(pos: Int): T? = mData.getOrNull(pos)

    fun addData(list: List<T>) {
        val from = mData.size
        mData.addAll(list)
        // Notifies only the new range; 10 items plus 5 new gives positions 10 to 14.
        notifyItemRangeInserted(from, list.size)
    }

    fun setData(list: List<T>?) {
        mData.clear()
        // A null list leaves the adapter empty.
        list?.let { mData.addAll(it) }
        notifyDataSetChanged()
    }

    fun setListener(l: OnVideoHolderListener) {
        listener = l
    }

    interface OnVideoHolderListener {
        fun OnResult(holder: VideoFragment.VideoViewHolder?, postion: Int)
    }
}
