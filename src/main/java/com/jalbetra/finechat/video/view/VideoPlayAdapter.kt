package com.jalbetra.finechat.video.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Adapter of a VideoPlayRecyclerView, told which page settles on screen.
 */
abstract class VideoPlayAdapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {
    abstract fun onPageSelected(itemPosition: Int, itemView: View)
}
