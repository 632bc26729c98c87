/*
 * Shows a shared music blog's cover, artist and name, and drives a play/pause button against a
 * shared AudioService. When the service already exists, the holder registers as its
 * IPlayback.Callback at once. Otherwise it starts the service by command and attaches when
 * "EVENT_AUDIO_SERVICE_STAR" arrives. The companion currentMusicBlog is shared by all instances
 * and holds the track requested or last reported. The "EVENT_AUDIO_PLAYING" event makes each
 * holder recompute its button's selected state.
 */
package com.jalbetra.finechat.base.adapter.vh.child

import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.extension.loadImage
import com.dorritra.framework.view.CusToast
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.adapter.vh.GroupAdapter
import com.jalbetra.finechat.base.adapter.vh.group.ChildVH
import com.jalbetra.finechat.base.audio.AudioService
import com.jalbetra.finechat.base.audio.AudioServiceHelper
import com.jalbetra.finechat.base.audio.IPlayback
import com.jalbetra.finechat.base.audio.PlayList
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.rtc.ui.VideoChatActivity

class BlogShareMusicVH(
    itemView: View,
    lifecycleOwner: LifecycleOwner,
    val groupAdapter: GroupAdapter,
) : ChildVH(itemView), IPlayback.Callback {

    companion object {
        /**
         * Shared so a track requested before the service existed can be replayed once the
         * service-start event arrives.
         */
        private var currentMusicBlog: Blog? = null
    }

    /**
     * The bound blog, compared by id with the playing track to set the button state.
     */
    private var mBlog: Blog? = null

    private var audioService: AudioService? = null

    init {
        if (AudioServiceHelper.getMusicService() != null) {
            audioService = AudioServiceHelper.getMusicService()
            audioService?.registerCallback(this)
            currentMusicBlog = audioService?.getPlayingSong()
        }

        // After the service starts, this registers the holder and replays any track requested in
        // the meantime.
        LiveEventBus
            .get<Any>("EVENT_AUDIO_SERVICE_STAR")
            .observe(lifecycleOwner, Observer {
                audioService = AudioServiceHelper.getMusicService()
                audioService?.registerCallback(this)
                if (currentMusicBlog != null) {
                    playMusic(currentMusicBlog!!)
                }
            })

        // Unregisters on destroy so the service stops calling into this holder's views.
        lifecycleOwner.lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun onDestroy(source: LifecycleOwner) {
                audioService?.let {
                    it.unregisterCallback(this@BlogShareMusicVH)
                    audioService = null
                }
            }
        })
        LiveEventBus
            .get<Any>("EVENT_AUDIO_PLAYING")
            .observe(lifecycleOwner, Observer {
                // True only if something is playing and its id matches the bound blog; e.g.
                // playing id 7 and bound id 7 gives true.
                val isPlaying: Boolean =
                    if (mBlog != null) (getPayingMusic()?.id == mBlog?.id) else false
                itemView.findViewById<ImageView>(R.id.musicPlay).isSelected = isPlaying
            })
    }

    private fun getPayingMusic(): Blog? {
        // A paused service yields null, so a paused track reads as not playing.
        return if (audioService != null && audioService!!.isPlaying()) audioService?.getPlayingSong() else null
    }

    override fun bind(postion: Int, blog: Blog) {
        mBlog = blog
        // Views are filled only when the link carries music, but the click listener below is
        // always set.
        if (blog.link?.music != null) {
            itemView.findViewById<AppCompatImageView>(R.id.musicCover).loadImage(blog.link!!.img)
            itemView.findViewById<AppCompatTextView>(R.id.musicArtist).text =
                blog.link!!.music!!.artist
            itemView.findViewById<AppCompatTextView>(R.id.musicName).text =
                blog.link!!.music!!.name
            val playing = getPayingMusic()
            itemView.findViewById<ImageView>(R.id.musicPlay).isSelected =
                playing != null && playing.id == blog.id
        }
        itemView.findViewById<ImageView>(R.id.musicPlay).setOnClickListener {
            // Selected means this track is playing, so a click pauses; without a service, a pause
            // command is sent instead.
            if (itemView.findViewById<ImageView>(R.id.musicPlay).isSelected) {
                currentMusicBlog = blog
                if (audioService == null) {
                    AudioService.startCommand(itemView.context, "CMD_PAUSE")
                } else {
                    audioService?.pause()
                }
            } else {
                onMusicPlay(blog)
            }
        }
    }

    fun onMusicPlay(blog: Blog) {
        if (VideoChatActivity.isCalling) {
            CusToast.centerToast(itemView.context, R.string.tip_calling)
            return
        }
        currentMusicBlog = blog
        if (audioService == null) {
            // With no service yet, a toggle command starts it, and playback continues in the
            // service-start observer.
            AudioService.startCommand(itemView.context, "CMD_TOGGLE")
        } else {
            playMusic(blog)
        }
    }

    private fun playMusic(blog: Blog) {
        // Acts only for the recorded current track, posting the playing event first so other
        // holders refresh.
        if (currentMusicBlog != null && blog.id == currentMusicBlog!!.id) {
            LiveEventBus
                .get<Any>("EVENT_AUDIO_PLAYING")
                .post("EVENT_AUDIO_PLAYING")

            val id = currentMusicBlog!!.id
            if (audioService != null &&
                audioService?.getPlayingSong() != null &&
                id == audioService?.getPlayingSong()?.id
            ) {
                // The service already holds this track, so it resumes instead of loading a new
                // list.
                audioService?.play()
                return
            } else {
                val playList = getPlayList(blog)
                audioService?.play(playList, playList.songs.indexOf(currentMusicBlog!!))
            }
        }
    }

    private fun getPlayList(blog: Blog): PlayList {
        val pl = PlayList()
        // Keeps blogs with music directly or via their link, in adapter order; e.g. [music, text,
        // link-music] gives two songs.
        val playlist = groupAdapter.data.filter { it.music != null || it.link?.music != null }
        pl.songs = ArrayList<Blog>().apply { addAll(playlist) }
        pl.playingIndex = pl.songs.indexOf(blog)
        return pl
    }

    override fun onSwitchLast(last: Blog?) {
    }

    override fun onSwitchNext(next: Blog?) {
    }

    override fun onComplete(next: Blog?) {
        // Clears this button if its track finished, then records the next track or, if that is
        // this blog, reselects it.
        if (currentMusicBlog != null && mBlog != null && currentMusicBlog!!.id == mBlog!!.id) {
            itemView.findViewById<ImageView>(R.id.musicPlay).isSelected = false
        }
        if (next != null && mBlog != null) {
            if (next.id != mBlog!!.id) {
                currentMusicBlog = next
            } else {
                itemView.findViewById<ImageView>(R.id.musicPlay).isSelected = true
            }
        }
    }

    override fun onPlayStatusChanged(isPlaying: Boolean) {
        // Re-reads the playing track and selects the button only when it matches the bound blog.
        currentMusicBlog = audioService?.getPlayingSong()
        if (mBlog != null && currentMusicBlog != null && currentMusicBlog!!.id == mBlog!!.id) {
            itemView.findViewById<ImageView>(R.id.musicPlay).isSelected = isPlaying
        } else {
            itemView.findViewById<ImageView>(R.id.musicPlay).isSelected = false
        }
    }
}
