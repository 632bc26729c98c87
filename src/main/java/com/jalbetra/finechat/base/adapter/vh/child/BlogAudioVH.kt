/*
 * Binds a blog item's audio to a shared playback service and keeps the item's MusicPlayerView in
 * step with what that service plays. Each holder registers itself as a playback callback, either
 * at construction if the service already exists or when the service-start event fires. It drops
 * that registration when the lifecycle owner is destroyed. The companion's currentMusicBlog holds
 * the blog a click last asked for and is shared by all holders, so the service-start handler can
 * play that blog once the service appears. A play click either starts the service with a command
 * or hands the service a playlist built from the adapter's music blogs, then broadcasts an event
 * that makes every holder refresh its view.
 */
package com.jalbetra.finechat.base.adapter.vh.child

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.view.CusToast
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.adapter.vh.GroupAdapter
import com.jalbetra.finechat.base.adapter.vh.group.ChildVH
import com.jalbetra.finechat.base.audio.AudioService
import com.jalbetra.finechat.base.audio.AudioServiceHelper
import com.jalbetra.finechat.base.audio.IPlayback
import com.jalbetra.finechat.base.audio.PlayList
import com.jalbetra.finechat.base.widget.music.MusicPlayerView
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.rtc.ui.VideoChatActivity

class BlogAudioVH(itemView: View,lifecycleOwner: LifecycleOwner,val groupAdapter: GroupAdapter) :
    ChildVH(itemView), IPlayback.Callback {

    companion object {
        // Blog whose audio is shared by all holders of this type
        var currentMusicBlog: Blog? = null
    }

    private var mBlog: Blog? = null

    /**
     * Null until the service exists; set again on the service-start event and cleared on destroy.
     */
    private var audioService: AudioService? = null

    init {
        if (AudioServiceHelper.getMusicService() != null) {
            audioService = AudioServiceHelper.getMusicService()
            audioService?.registerCallback(this)
            currentMusicBlog = audioService?.playingSong
        }
        // Registering here covers holders built before the service existed, and the blog stored by
        // the click that started the service is played now.
        LiveEventBus.get<Any>("EVENT_AUDIO_SERVICE_STAR").observe(lifecycleOwner,object :
            Observer<Any> {
            override fun onChanged(t: Any?) {
                audioService = AudioServiceHelper.getMusicService()
                audioService?.registerCallback(this@BlogAudioVH)
                currentMusicBlog?.let { playMusic(it) }
            }
        })
        // Unregisters on ON_DESTROY so the service stops calling back into a holder whose owner is
        // gone.
        lifecycleOwner.lifecycle.addObserver(object :LifecycleObserver{
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun onDestroy(source: LifecycleOwner) {
                audioService?.let{
                    audioService?.unregisterCallback(this@BlogAudioVH)
                    audioService = null
                }
            }
        })

        itemView.findViewById<MusicPlayerView>(R.id.blogMusicVh)?.let {
            // Posted by playMusic; each holder compares its own blog with the service's playing
            // song, so only the matching view shows as started and all others pause.
            LiveEventBus.get<Any>("EVENT_AUDIO_PLAYING").observe(lifecycleOwner, object :
                Observer<Any> {
                override fun onChanged(p0: Any?) {
                    if (mBlog != null && getPayingMusic()?.id == mBlog?.id) {
                        it.onStart()
                    } else {
                        it.onPause()
                    }
                }
            })
        }
    }

    /**
     * Gives the service's current song only while it is playing; a paused or absent service gives
     * null.
     */
    fun getPayingMusic(): Blog? {
        return if (audioService != null && audioService?.isPlaying == true) {
            audioService?.playingSong
        } else {
            null
        }
    }

    /**
     * Sets the start/pause state from the service at bind time, so a bound view reflects whether
     * this blog is the one playing.
     */
    override fun bind(postion: Int,blog: Blog) {
        mBlog = blog
        blog.music?.let {
            itemView.findViewById<MusicPlayerView>(R.id.blogMusicVh)?.updateMusic(blog.music)
            val service = audioService
            val payingBlog = if (service != null && service.isPlaying) {
                audioService?.playingSong
            } else {
                null
            }
            if (payingBlog != null && payingBlog.id == blog.id) {
                itemView.findViewById<MusicPlayerView>(R.id.blogMusicVh)?.onStart()
            } else {
                itemView.findViewById<MusicPlayerView>(R.id.blogMusicVh)?.onPause()
            }
        }
        // The callback is replaced on every bind, so clicks act on the blog bound last, even when
        // that blog has no music.
        itemView.findViewById<MusicPlayerView>(R.id.blogMusicVh)?.setCallback(object : MusicPlayerView.Callback {
            override fun onPlayClick() {
                onMusicPlay(blog)
            }

            override fun getProgress(): Int {
                return audioService?.progress ?: 0
            }

            // With no service yet, a pause command is sent through startCommand; otherwise the
            // running service is paused directly.
            override fun onPauseClick() {
                currentMusicBlog = blog
                if (audioService == null) {
                    AudioService.startCommand(itemView.context, "CMD_PAUSE")
                } else {
                    audioService?.pause()
                }
            }

        })
    }

    /**
     * Refuses while a call is active. The blog is stored first so that, when there is no service,
     * the service-start handler can play it after the toggle command brings the service up.
     */
    fun onMusicPlay(blog: Blog) {
        if (VideoChatActivity.isCalling) {
            CusToast.centerToast(itemView.context, R.string.tip_calling)
            return
        }
        currentMusicBlog = blog
        val service = audioService
        if (service == null) {
            AudioService.startCommand(itemView.context, "CMD_TOGGLE")
        } else {
            playMusic(blog)
        }
    }

    /**
     * Acts only on the blog stored as currentMusicBlog. If the service's song has the same id,
     * play() resumes it; otherwise a new playlist starts at that blog's index. For adapter data [A
     * with music, B without, C with music] and C clicked, songs are [A, C] and the index is 1.
     */
    private fun playMusic(blog: Blog) {
        if (currentMusicBlog != null && blog.id == currentMusicBlog?.id) {
            LiveEventBus.get<Any>("EVENT_AUDIO_PLAYING").post("EVENT_AUDIO_PLAYING")
            val musicBlogId = currentMusicBlog?.id
            val payingBlogId = audioService?.playingSong
            if (payingBlogId != null && musicBlogId == payingBlogId.id) {
                audioService?.play()
            } else {
                val playList = getPlayList(blog)
                audioService?.play(playList, playList.songs.indexOf(currentMusicBlog!!))
            }
        }
    }

    private fun getPlayList(blog: Blog):PlayList{
        val list = PlayList()
        list.songs = groupAdapter.data.filter {
            it.music != null
        } as MutableList<Blog>
        list.playingIndex = list.songs.indexOf(blog)
        return list
    }

    /**
     * Shows completion on the holder whose blog just finished. If the next song is another blog,
     * it becomes currentMusicBlog; the holder that owns the next song shows as started.
     */
    override fun onComplete(next: Blog?) {
        if (currentMusicBlog != null && mBlog != null && currentMusicBlog?.id == mBlog?.id) {
            itemView.findViewById<MusicPlayerView>(R.id.blogMusicVh)?.onComplete()
        }
        if (next != null && mBlog != null) {
            if (next.id != mBlog?.id) {
                currentMusicBlog = next
            } else {
                itemView.findViewById<MusicPlayerView>(R.id.blogMusicVh)?.onStart()
            }
        }
    }

    /**
     * Re-reads the playing song so the shared blog follows the service; every holder not showing
     * that song is set to the completed state.
     */
    override fun onPlayStatusChanged(isPlaying: Boolean) {
        currentMusicBlog = audioService?.playingSong
        if (mBlog != null && currentMusicBlog != null && currentMusicBlog?.id == mBlog?.id) {
            if (isPlaying) {
                itemView.findViewById<MusicPlayerView>(R.id.blogMusicVh)?.onStart()
            } else {
                itemView.findViewById<MusicPlayerView>(R.id.blogMusicVh)?.onPause()
            }
        } else {
            itemView.findViewById<MusicPlayerView>(R.id.blogMusicVh)?.onComplete()
        }
    }

    override fun onSwitchLast(last: Blog?) {

    }

    override fun onSwitchNext(next: Blog?) {
    }
}
