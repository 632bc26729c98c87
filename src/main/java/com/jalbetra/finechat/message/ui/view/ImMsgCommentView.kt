/*
 * Shows a chat-message card that previews what a message points to: a channel, a deleted blog, or
 * a blog with optional music, image or video cover, and opens the matching screen when tapped. The
 * adapter must call setAdapter before bindData, because bindData reads the view model's blog cache
 * and asks it to load details. Loaded details come back through the msgBlogDetail LiveData, which
 * calls bindData again. Play/pause state comes from the audio service: the view registers as a
 * playback callback at construction or when the service-start event fires, and unregisters when
 * the adapter's lifecycle owner is destroyed.
 */
package com.jalbetra.finechat.message.ui.view

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent

import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.extension.getDimensionPixelSize
import com.dorritra.framework.extension.isNotNullAndEmpty
import com.dorritra.framework.image.ImageLoadUtil
import com.dorritra.framework.utils.LogUtils
import com.dorritra.framework.utils.ScreenUtil
import com.dorritra.framework.utils.Utils
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.audio.AudioIjkPlayer
import com.jalbetra.finechat.base.audio.AudioService
import com.jalbetra.finechat.base.audio.AudioServiceHelper
import com.jalbetra.finechat.base.audio.IPlayback
import com.jalbetra.finechat.base.audio.PlayList
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.base.ui.StartFragmentActivity
import com.jalbetra.finechat.blog.ui.SingleBlogFragment
import com.jalbetra.finechat.find.fragment.ChannelClassificationFragment
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.message.adapter.ChatMsgListAdapter
import com.jalbetra.finechat.message.model.IMMessage

class ImMsgCommentView(context: Context?, attrs: AttributeSet?) : RelativeLayout(context, attrs), IPlayback.Callback {
    private var audioService: AudioService? = null
    private var mListener: OnImMsgListener? = null
    private var chatMsgInfo: IMMessage? = null
    private var mAdapter: ChatMsgListAdapter? = null

    init {
        // Registration runs before the layout is inflated; if the service is not running yet,
        // audioService stays null until the start event observed in setAdapter supplies it.
        initAudioService()
        inflate(context, R.layout.chat_msg_comment_layout, this)
        val padding_10 = getDimensionPixelSize(R.dimen.padding10)
        val padding = getDimensionPixelSize(R.dimen.margin16)
        setPadding(padding, padding_10, padding, padding_10)
        minimumHeight = ScreenUtil.dip2px(context, 70f)
    }

    /**
     * The icon follows the player's overall state and does not check which blog is playing, so
     * every registered card shows the same play or pause icon.
     */
    override fun onPlayStatusChanged(isPlaying: Boolean) {
        if (isPlaying) {
            findViewById<ImageView>(R.id.chat_comment_audio).setImageResource(R.mipmap.media_pause)
        } else {
            findViewById<ImageView>(R.id.chat_comment_audio).setImageResource(R.mipmap.media_play)
        }
    }

    /**
     * If the next track is this card's blog (for example next.id 42 and bid 42), playback carries
     * on here and the icon is left alone; a null or different next resets it to play.
     */
    override fun onComplete(next: Blog?) {
        next?.let {
            val id = next.id
            if (chatMsgInfo != null && id == chatMsgInfo!!.bid) {
                return
            }
        }
        findViewById<ImageView>(R.id.chat_comment_audio).setImageResource(R.mipmap.media_play)
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
    }


    /**
     * Only the bubble background depends on the side; content binding is the same for both.
     */
    fun setType(type: ImMsgCommentView.Type) {
        when (type) {
            ImMsgCommentView.Type.LEFT -> {
                setBackgroundResource(R.mipmap.ic_chat_comment_left)
            }
            ImMsgCommentView.Type.RIGHT -> {
                setBackgroundResource(R.mipmap.ic_chat_comment_right)
            }
        }

    }

    override fun onSwitchNext(next: Blog?) {

    }

    override fun onSwitchLast(last: Blog?) {

    }

    fun setAdapter(adapter: ChatMsgListAdapter, listener: OnImMsgListener) {
        mAdapter = adapter
        mListener = listener
        // The detail LiveData is shared by every card, so each card filters results by object
        // identity, message id or a positive matching bid before rebinding.
        adapter.chatVM.msgBlogDetail.observe(adapter.lifeCycleOwner, Observer {
            if (it?.data != null) {
                LogUtils.e(chatMsgInfo?.bid.toString() + " " + it.data!!.bid)
                // Rebind only when the loaded detail belongs to the message shown here
                if ((chatMsgInfo == it.data!!
                        || chatMsgInfo?.getMsgId() == it.data!!.getMsgId() || (it.data!!.bid > 0 && chatMsgInfo?.bid == it.data!!.bid))
                ) {
                    bindData(it.data!!, forceUpdate = true)
                }
            }
        })

        // Covers the case where the service starts after this view was built; each event fetches
        // the service again and registers this view.
        LiveEventBus
                .get<Any>("EVENT_AUDIO_SERVICE_STAR")
                .observe(adapter.lifeCycleOwner, Observer {
                    audioService = AudioServiceHelper.getMusicService()
                    audioService?.registerCallback(this)
                })
        // Unregistering on ON_DESTROY and clearing the reference stops callbacks to this view
        // after its screen is gone.
        adapter.lifeCycleOwner.lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun onDestroy(owner: LifecycleOwner) {
                if (audioService != null) {
                    audioService?.unregisterCallback(this@ImMsgCommentView)
                    audioService = null
                }
            }
        })
    }

    /**
     * Checks channel first, then bid > 0. With no channel and bid <= 0, the texts, icons and click
     * listener set by an earlier bind stay as they were.
     */
    fun bindData(chatMsgInfo: IMMessage, forceUpdate: Boolean = false) {

        // Stored before branching so the detail observer, onComplete and play() compare against
        // the latest message.
        this.chatMsgInfo = chatMsgInfo
        if (chatMsgInfo.channel != null) {
            findViewById<TextView>(R.id.chat_comment_link).visibility = View.VISIBLE
            findViewById<TextView>(R.id.chat_comment_link)?.text = context.getString(R.string.chat_comment_channel)
            val channel = chatMsgInfo.channel!!
            val desc = channel.name
            findViewById<TextView>(R.id.chat_comment_text)?.text = desc
            findViewById<TextView>(R.id.chat_comment_text)?.visibility = View.VISIBLE
            findViewById<ImageView>(R.id.chat_comment_audio)?.visibility = View.GONE
            findViewById<ImageView>(R.id.chat_comment_img)?.visibility = View.VISIBLE
            // The click passes the channel id as "item" and its name as "title" to the channel
            // fragment.
            setOnClickListener {
                chatMsgInfo.channel?.let {
                    CommonFragmentActivity.Launcher(context)
                            .setLong("item", chatMsgInfo.channel!!.id).setString("title"
                            , chatMsgInfo.channel!!.name
                    ).setFragmentCls(ChannelClassificationFragment::class.java).launch()
                }
            }
            // Returning here keeps a message with a channel from also being drawn as a blog
            // preview.
            return
        }

        if (chatMsgInfo.bid > 0) {
            // The blog comes from the view model's cache keyed by bid; null means it has not been
            // loaded yet.
            val blog = mAdapter?.chatVM?.blogDict?.get(chatMsgInfo.bid)
            // INVISIBLE rather than GONE keeps the thumbnail's space, so a deleted-blog card keeps
            // its layout; the cleared listener makes it non-clickable.
            if (blog != null && blog.isDelete) {
                findViewById<TextView>(R.id.chat_comment_text)?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.chat_comment_text).text = context.getString(R.string.chat_comment_blog_del)
                findViewById<TextView>(R.id.chat_comment_link)?.visibility = View.GONE
                findViewById<ImageView>(R.id.chat_comment_img)?.visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.chat_comment_audio)?.visibility = View.GONE
                setOnClickListener(null)
            } else {
                findViewById<TextView>(R.id.chat_comment_text)?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.chat_comment_link)?.visibility = View.VISIBLE
                // When the blog has music, the audio button takes the thumbnail's place.
                if (blog?.music != null) {
                    findViewById<ImageView>(R.id.chat_comment_audio)?.visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.chat_comment_img)?.visibility = View.GONE
                    findViewById<ImageView>(R.id.chat_comment_audio)?.setOnClickListener {
                        play()
                    }
                } else {
                    findViewById<ImageView>(R.id.chat_comment_audio)?.visibility = View.GONE
                    findViewById<ImageView>(R.id.chat_comment_img)?.visibility = View.VISIBLE
                }
                // Called for every non-deleted blog preview, including the first pass before the
                // blog has loaded.
                mListener?.onResult()
                findViewById<TextView>(R.id.chat_comment_link).text = context.getString(R.string.chat_comment_link)
                // With music named "Rain" and desc "hello" this builds "《Rain》 hello". Without
                // music it is just desc, or empty if desc is null.
                var desc: String = ""
                if (blog?.music != null) {
                    if (!blog?.music?.name.isNullOrEmpty()) {
                        desc += "《" + blog?.music?.name + "》 "
                    }
                    if (!blog?.desc.isNullOrEmpty())
                        desc += blog?.desc!!
                } else blog?.desc?.let { desc = it }
                findViewById<TextView>(R.id.chat_comment_text)?.text = desc
                setOnClickListener {
                    // The detail screen opens only when Utils.isFastClick() returns true.
                    if (Utils.isFastClick()) {
                        val bundle = Bundle()
                        // Falls back to the message's bid when the cached blog is missing or has
                        // id 0.
                        val id = if (blog?.id != null && blog.id != 0L) blog.id else chatMsgInfo.bid
                        bundle.putString("EXTRA_TITLE", "详情")
                        bundle.putLong("EXTRA_BLOG_ID", id)
                        bundle.putSerializable("EXTRA_FRAGMENT_CLS", SingleBlogFragment::class.java)
                        StartFragmentActivity.startActivity(context, bundle)
                    }
                }
                if (blog != null) {
                    // The first image wins over the video cover, and the thumbnail is requested at
                    // the comment image width. If neither exists, the image view keeps its current
                    // drawable.
                    if (blog.imgs.isNotNullAndEmpty()) {

                        ImageLoadUtil.loadImageCircle(ImageLoadUtil.thumbAliOssUrl(blog.imgs!![0].url, getDimensionPixelSize(R.dimen.chat_msg_comment_img_width)),
                                findViewById<ImageView>(R.id.chat_comment_img), 30, 0, 1000)
                    } else if (!blog.video?.coverUrl.isNullOrEmpty()) {
                        ImageLoadUtil.loadImageCircle(ImageLoadUtil.thumbAliOssUrl(blog.video?.coverUrl, getDimensionPixelSize(R.dimen.chat_msg_comment_img_width)),
                                findViewById<ImageView>(R.id.chat_comment_img), 30, 0, 1000)

                    }

                } else {
                    // On a cache miss, the view model loads the detail and the result returns
                    // through the msgBlogDetail observer set up in setAdapter.
                    mAdapter?.chatVM?.getMsgBlogDetail(chatMsgInfo)
                }
            }
        }
    }


    enum class Type {
        LEFT, RIGHT
    }

    interface OnImMsgListener {
        fun onResult()
    }

    /**
     * Registers only if the service already exists; otherwise the start event in setAdapter
     * handles it.
     */
    fun initAudioService() {
        if (AudioServiceHelper.getMusicService() != null) {
            audioService = AudioServiceHelper.getMusicService()
            audioService?.registerCallback(this)
        }

    }

    /**
     * Reads chatMsgInfo.blog, not the blogDict entry used by bindData, and does nothing when it is
     * null. If anything is playing, it pauses through both a service command and the player
     * directly, whatever the track is. Otherwise it starts a one-blog PlayList.
     */
    fun play() {
        if (chatMsgInfo?.blog == null)
            return
        if (AudioIjkPlayer.getInstance().isPlaying) {
            AudioService.startCommand(context, "CMD_PAUSE")
            findViewById<ImageView>(R.id.chat_comment_audio).setImageResource(R.mipmap.media_play)
            AudioIjkPlayer.getInstance().pause()
        } else {
            val blog = chatMsgInfo?.blog ?: throw NullPointerException()
            val list = PlayList(blog)
            AudioService.startPlay(context, list)
            findViewById<ImageView>(R.id.chat_comment_audio).setImageResource(R.mipmap.media_pause)
        }
    }
}
