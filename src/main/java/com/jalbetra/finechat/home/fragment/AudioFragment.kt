/*
 * Drives a full-screen audio player screen that shows and controls the song held by the shared
 * AudioIjkPlayer singleton, and a bottom-sheet dialog that lists the queued songs. Lifecycle
 * callbacks connect the screen to the player listener, the AudioService callback and several
 * LiveEventBus events, and disconnect them again in the matching teardown callbacks. Button
 * handlers send commands to the service or call the player directly. Every path that changes state
 * funnels back into initInfo and refreshProgress, which redraw from the player. When the player
 * has no songs yet, a recommendation request fills both the local dataList and the player's song
 * list. A one-second Timer keeps the progress bar moving while the screen is resumed.
 */
package com.jalbetra.finechat.home.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.adapter.CommAdapter
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.extension.TAG
import com.dorritra.framework.extension.isNotNullAndEmpty
import com.dorritra.framework.extension.setDrawableLeft
import com.dorritra.framework.image.ImageLoadUtil
import com.dorritra.framework.player.nice.NiceVideoPlayerManager
import com.dorritra.framework.utils.LogUtils
import com.dorritra.framework.utils.ScreenUtil
import com.dorritra.framework.utils.ShareParamUtils
import com.dorritra.framework.utils.SystemUtils
import com.dorritra.framework.view.CusListView
import com.dorritra.framework.view.CusToast
import com.dorritra.framework.view.DialogView
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.audio.AudioIjkPlayer
import com.jalbetra.finechat.base.audio.AudioService
import com.jalbetra.finechat.base.audio.AudioServiceHelper
import com.jalbetra.finechat.base.audio.IPlayback
import com.jalbetra.finechat.base.audio.PlayList
import com.jalbetra.finechat.base.audio.PlayMode
import com.jalbetra.finechat.base.ui.StartFragmentActivity
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.blog.ui.SingleBlogFragment
import com.jalbetra.finechat.blog.vm.BlogVM
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.home.remote.resp.RecommendResp
import com.jalbetra.finechat.home.view.MusicFloatView
import com.jalbetra.finechat.home.vm.HomeVM
import com.jalbetra.finechat.rtc.ui.VideoChatActivity

import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

/**
 * Acts as the dialog listener, the service playback callback and the player's audio listener at
 * once, so each of these sources can refresh the same views.
 */
class AudioFragment : BaseFragment(), DialogView.DialogViewListener, IPlayback.Callback, AudioIjkPlayer.OnAudioListener {

    /**
     * Built lazily because createMusicAdapter needs mActivity, which is only usable once the
     * fragment is attached.
     */
    private val adapter : CommAdapter<Blog> by lazy { createMusicAdapter() }

    /**
     * Fallback song shown when the player has no current song; initInfo overwrites it on every
     * redraw.
     */
    private var blog : Blog? = AudioIjkPlayer.getInstance().mPlayList.currentSong
    /**
     * Local song list that stands in whenever the player has no current song; it is replaced by
     * recommendation results and by the player's songs when the list dialog opens.
     */
    private var dataList = AudioIjkPlayer.getInstance().mPlayList.songs
    private var dialogList : DialogView? = null

    /**
     * Recreated in every onResume and cancelled in onPause, because a cancelled Timer cannot
     * schedule again.
     */
    private var timer: Timer ? = null

    private val blogVM by lazy { ViewModelProviders.of(this).get(BlogVM::class.java) }

    /**
     * Mode label inside the list dialog; it stays null until onView runs, so mode updates skip it
     * until then.
     */
    private var homeItemAudioMode: TextView? = null
    /**
     * Song picked by the user or by the recommendation result; playMusic reads it, so it must be
     * set before playMusic runs.
     */
    private var currentMusicBlog: Blog? = null
    /**
     * Stays null until the service exists; onMusicPlay uses that null to decide between starting
     * the service and playing directly.
     */
    var audioService: AudioService? = null

    private val homeVM by lazy { ViewModelProviders.of(this).get(HomeVM::class.java) }
    private var mIsPlaying = false
    private var mIsLoading: Boolean = false



    /**
     * Only the first of several consecutive loading=true calls shows the progress bar; a false
     * call always clears the flag and hides the bar.
     */
    override fun onLoading(isLoading: Boolean) {
        LogUtils.i(TAG(), "isLoading~Audio:$isLoading")
        if (isLoading) {
            if (mIsLoading) return
            mIsLoading = true
            showProgressBar()
        } else {
            mIsLoading = false
            hideProgressBar()
        }
    }

    /**
     * When playback ends with no next song, the play button goes back to its play image; otherwise
     * nothing changes here.
     */
    override fun onComplete(next: Blog?) {
        next ?: let {
            requireView().findViewById<ImageView>(R.id.homeAudioPlayer)?.setImageResource(R.mipmap.audio_play)
        }
    }

    /**
     * The state is cached before initInfo so the play/pause icon reflects it even if the player's
     * own isPlaying flag lags behind. The adapter is refreshed so the playing-row highlight moves.
     */
    override fun onPlayStatusChanged(isPlaying: Boolean) {
        mIsPlaying = isPlaying
        initInfo()
        adapter.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // playMusic posts this event, so every play request redraws the list highlight.
        LiveEventBus.get<Any>("EVENT_AUDIO_PLAYING").observe(this,  object : Observer<Any>{
            override fun onChanged(t: Any?) {
                adapter.notifyDataSetChanged()
            }
        })

        // After a like action returns data, the praise icon is selected when the shown song's
        // likeTime is nonzero.
        blogVM.actionResult.observe(this,  object : Observer<LiveResult<Blog>>{
            override fun onChanged(t: LiveResult<Blog>?) {
                t?.data ?: return
                requireView().findViewById<ImageView>(R.id.homeAudioPraise)?.isSelected = blog?.likeTime != 0L
            }
        })

        // A recommendation request is only made when the player has no songs, so an existing queue
        // is never replaced on entry.
        if(AudioIjkPlayer.getInstance().mPlayList == null || AudioIjkPlayer.getInstance().mPlayList?.songs?.size == 0){
            homeVM.musicRecommend(true)
        }

        // A non-empty result becomes the player's song list, and its first song becomes the
        // default pick. An empty or null result leaves everything as it was.
        homeVM.musicRecommend.observe(this,  object : Observer<LiveResult<RecommendResp>>{
            override fun onChanged(t: LiveResult<RecommendResp>?) {
                t?.data?.blogs?.let {
                    if(it.isNotEmpty()){
                        dataList = it.toMutableList()
                        currentMusicBlog = it[0]
                        AudioIjkPlayer.getInstance().mPlayList.songs = dataList
                        initInfo()
                    }
                }
            }
        })

        // Connects at once if the service is already running; otherwise the
        // EVENT_AUDIO_SERVICE_STAR observer below connects once that event arrives.
        if (AudioServiceHelper.getMusicService() != null) {
            audioService =  AudioServiceHelper.getMusicService()
            audioService?.registerCallback(this)
        }

        // On this event the fragment picks up the service, registers for its callbacks, and plays
        // currentMusicBlog. This completes a request that onMusicPlay made while no service was
        // known.
        LiveEventBus.get<Any>("EVENT_AUDIO_SERVICE_STAR").observe(this, object : Observer<Any> {
            override fun onChanged(t: Any?) {
                audioService =  AudioServiceHelper.getMusicService()
                audioService?.registerCallback(this@AudioFragment)

                playMusic()
            }
        })
        // Cleared in onDestroyView, so player callbacks never reach a fragment without a view.
        AudioIjkPlayer.getInstance().setListener(this)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return setView(R.layout.fragment_home_audio, container)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initInfo()

        requireView().findViewById<ImageButton>(R.id.topViewBack)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                activity?.finish()
            }
        })

        // Sends CMD_STOP only when a service exists, then closes the screen.
        requireView().findViewById<TextView>(R.id.topClose)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (AudioServiceHelper.getMusicService() != null) {
                    AudioService.startCommand(mActivity, "CMD_STOP")
                }

                activity?.finish()
            }
        })

        // The previous button steps back in the player's queue when a song is current; with no
        // current song it starts the first local song.
        requireView().findViewById<ImageView>(R.id.homeAudioBefore)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (!checkPlayable()) {
                    return
                }
                if (AudioIjkPlayer.getInstance().mPlayList != null && AudioIjkPlayer.getInstance().mPlayList?.currentSong != null) {
                    AudioIjkPlayer.getInstance().playLast()
                }else if(dataList.isNotEmpty()){
                    onMusicPlay(dataList[0])
                }
            }
        })

        // With a current song, CMD_TOGGLE flips play state and the icon is switched right away,
        // before any callback arrives. When resuming, the video player's pause state is also
        // resumed. With no current song, the first local song starts instead.
        requireView().findViewById<ImageView>(R.id.homeAudioPlayer)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (!checkPlayable()) {
                    return
                }
                if (AudioIjkPlayer.getInstance().mPlayList != null && AudioIjkPlayer.getInstance().mPlayList?.currentSong != null) {
                    if(AudioIjkPlayer.getInstance().isPlaying){
                        AudioService.startCommand(mActivity, "CMD_TOGGLE")
                        requireView().findViewById<ImageView>(R.id.homeAudioPlayer)?.setImageResource(R.mipmap.audio_play)
                    }else{
                        AudioService.startCommand(mActivity, "CMD_TOGGLE")
                        NiceVideoPlayerManager.instance().resumePause()
                        requireView().findViewById<ImageView>(R.id.homeAudioPlayer)?.setImageResource(R.mipmap.audio_pause)
                    }

                }else if(dataList.isNotEmpty()){
                    onMusicPlay(dataList[0])
                }
            }
        })

        // With no current song, next means the second local song, so a local list of 0 or 1 songs
        // only shows a toast.
        requireView().findViewById<ImageView>(R.id.homeAudioNext)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (!checkPlayable()) {
                    return
                }
                if (AudioIjkPlayer.getInstance().mPlayList != null && AudioIjkPlayer.getInstance().mPlayList?.currentSong != null) {
                    AudioIjkPlayer.getInstance().playNext(true)
                }else{
                    if(dataList.size > 1){
                        onMusicPlay(dataList[1])
                    }else{
                        CusToast.view(context!!, R.layout.toast_style, R.id.toast_tv, "没有更多的歌曲了哦")
                    }

                }
            }
        })

        requireView().findViewById<ImageView>(R.id.homeAudioMode)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                setMode()
            }
        })

        // Likes the player's current song when one exists, or else the last picked or recommended
        // song. The result comes back through the blogVM.actionResult observer.
        requireView().findViewById<ImageView>(R.id.homeAudioPraise)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (AudioIjkPlayer.getInstance().mPlayList != null && AudioIjkPlayer.getInstance().mPlayList?.currentSong != null) {
                    var blog = AudioIjkPlayer.getInstance().mPlayList?.currentSong
                    blog?.let { blogVM.like(it) }
                }else{
                    currentMusicBlog?.let { blogVM.like(it) }
                }
            }
        })

        // Any open dialog is dismissed first so only one list dialog exists. Constructing
        // DialogView with this fragment as listener hands its content view to onView, and the
        // adapter is then loaded with the player's songs.
        requireView().findViewById<ImageView>(R.id.homeAudioList)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                closeDialog()
                mActivity?.let {
                    dialogList = DialogView(it, R.layout.fragment_home_audio_list, this@AudioFragment)
                }
                dialogList?.let {view ->
                    adapter.data(AudioIjkPlayer.getInstance().mPlayList.songs)
                    view.setAnim(R.style.bottomAnim)?.show()
                    view.setCanceledOnTouchOutside(true)
                }
            }
        })

        // Opens the detail screen for the shown song, passing the fragment class, a title and the
        // blog id to StartFragmentActivity.
        requireView().findViewById<ImageView>(R.id.homeAudioInfo)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                blog?.let {
                    val bundle = Bundle()
                    bundle.putSerializable("EXTRA_FRAGMENT_CLS", SingleBlogFragment::class.java)
                    bundle.putString("EXTRA_TITLE", getString(R.string.app_detail))
                    bundle.putLong("EXTRA_BLOG_ID", it.id)
                    StartFragmentActivity.startActivity(mActivity, bundle)
                }
            }
        })
    }

    /**
     * The floating mini player is hidden while this screen is visible and shown again in onStop;
     * the posted boolean tells other observers which state applies.
     */
    override fun onStart() {
        super.onStart()
        MusicFloatView.hide()
        LiveEventBus.get<Any>("EVENT_MUSIC_FLOAT_SHOW").post(false)
    }

    override fun onStop() {
        super.onStop()
        MusicFloatView.show()
        LiveEventBus.get<Any>("EVENT_MUSIC_FLOAT_SHOW").post(true)
    }

    /**
     * Redraws the whole screen from the player, so it can be called after any change. It runs the
     * mode icon, play/pause icon, song title, author, cover, like state, times, seek listener and
     * progress, in that order.
     */
    internal fun initInfo(){
        initMode()

        if(mIsPlaying || AudioIjkPlayer.getInstance().isPlaying){
            requireView().findViewById<ImageView>(R.id.homeAudioPlayer)?.setImageResource(R.mipmap.audio_pause)
        }else{
            requireView().findViewById<ImageView>(R.id.homeAudioPlayer)?.setImageResource(R.mipmap.audio_play)
        }

        var musicName = ""
        var musicAuthor = ""
        // Source order for the shown song: the player's current song, then the first local song,
        // then whatever blog already held.
        if(AudioIjkPlayer.getInstance().mPlayList != null && AudioIjkPlayer.getInstance().mPlayList?.currentSong != null){
            blog =  AudioIjkPlayer.getInstance().mPlayList?.currentSong
        }else{
            if(dataList.isNotEmpty()){
                blog = dataList[0]
            }
        }

        // A song with link music uses that name, artist and link image. Otherwise a song with
        // music uses the music name, the author's remarkOrName and the author's big avatar. A song
        // with neither keeps empty strings and no new image.
        blog?.let { blog ->
            if(blog.link?.music != null){
                blog.link?.music?.let{
                    musicName = it.name ?: ""
                    musicAuthor = it.artist ?: ""
                }
                ImageLoadUtil.loadImage(blog.link?.img, requireView().findViewById<ImageView>(R.id.homeAudioImg))
            }else if(blog.music != null){
                blog.music?.let {
                    musicName = it.name.toString()
                    musicAuthor = blog.author?.run { remarkOrName }.toString()
                }
                ImageLoadUtil.loadImage(blog.author?.bigAvatar, requireView().findViewById<ImageView>(R.id.homeAudioImg))
            }

            if(musicName.isEmpty()){
                musicName = getString(R.string.app_music2)
            }

            requireView().findViewById<TextView>(R.id.topViewTitle)?.setText(musicName)
            requireView().findViewById<TextView>(R.id.topViewName)?.setText(musicAuthor)
            requireView().findViewById<ImageView>(R.id.homeAudioPraise)?.isSelected = blog?.likeTime != 0L

        }

        requireView().findViewById<TextView>(R.id.homeAudioTime)?.setText(SystemUtils.stringForTime(AudioIjkPlayer.getInstance().duration.toInt()))
        requireView().findViewById<TextView>(R.id.homeAudioProTime)?.setText(SystemUtils.stringForTime(AudioIjkPlayer.getInstance().progress))


        // The listener is re-attached on every redraw; only releasing the thumb seeks.
        requireView().findViewById<SeekBar>(R.id.homeAudioSeekBar)?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            // The bar progress is treated as a percentage of duration. For example, a duration of
            // 200000 with the thumb at 25 gives 200000 * 25 / 100 = 50000. The same value is
            // posted on EVENT_SEEK_BAR_AUDIO for other listeners.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                val duration = AudioIjkPlayer.getInstance().duration
                val skbProgress = (duration * seekBar!!.progress / 100.0f).toLong()
                AudioIjkPlayer.getInstance().mPlayer.seekTo(skbProgress)
                LiveEventBus.get<Any>("EVENT_SEEK_BAR_AUDIO").post(skbProgress)
            }
        })

        refreshProgress()
    }

    /**
     * Called from the Timer thread as well as the main thread, so the update is posted to the seek
     * bar and runs on the UI thread. When the seek bar is gone, nothing is posted.
     */
    internal fun refreshProgress(){
        requireView().findViewById<SeekBar>(R.id.homeAudioSeekBar)?.post(object : Runnable{
            override fun run() {
                val seekBar = requireView().findViewById<SeekBar>(R.id.homeAudioSeekBar)
                val proTime = requireView().findViewById<TextView>(R.id.homeAudioProTime)
                if(seekBar != null && proTime != null){
                    seekBar?.setProgress(AudioIjkPlayer.getInstance().currProgress)

                    proTime.setText(SystemUtils.stringForTime(AudioIjkPlayer.getInstance().progress))
                }
                requireView().findViewById<TextView>(R.id.homeAudioTime)?.setText(SystemUtils.stringForTime(AudioIjkPlayer.getInstance().duration.toInt()))
            }
        })
    }


    /**
     * Advances to the next play mode, and shows the next mode's icon and label before applying it.
     * The cycle is LIST to SHUFFLE, SHUFFLE to SINGLE, and SINGLE to LIST.
     */
    fun setMode(){
        var playMode: PlayMode? = null
        var musicSize = 0
        // Stored values map 0 to LIST, 1 to SINGLE and 2 to SHUFFLE. Any other value leaves the
        // mode null, so nothing changes unless a playlist supplies one.
        when(ShareParamUtils.getInt("STORAGE_AUDIO_MODE")){
            0 -> {
                playMode = PlayMode.LIST
            }
            1 -> {
                playMode = PlayMode.SINGLE
            }
            2 -> {
                playMode = PlayMode.SHUFFLE
            }
        }

        // The playlist's own mode, when a playlist exists, overrides the stored value.
        AudioIjkPlayer.getInstance().mPlayList?.let {
            playMode = it.playMode
        }
        // The count shown in the label is the player's song count, falling back to the local list
        // size, or 0 when both are empty.
        if(AudioIjkPlayer.getInstance().mPlayList != null && isNotNullAndEmpty(AudioIjkPlayer.getInstance().mPlayList.songs)
            && AudioIjkPlayer.getInstance().mPlayList.songs.size > 0){
            musicSize = AudioIjkPlayer.getInstance().mPlayList.songs.size
        }else if(isNotNullAndEmpty(dataList)){
            musicSize = dataList.size
        }
        playMode?.let {
            when(it){
                PlayMode.SINGLE -> {
                    requireView().findViewById<ImageView>(R.id.homeAudioMode)?.setImageResource(R.mipmap.audio_listloop) // 列表循环
                    homeItemAudioMode?.setDrawableLeft(R.mipmap.audio_listloop)
                    homeItemAudioMode?.setText("列表循环(${musicSize})")
                    AudioIjkPlayer.getInstance().setPlayMode(PlayMode.LIST)
                }
                PlayMode.LIST -> {
                    requireView().findViewById<ImageView>(R.id.homeAudioMode)?.setImageResource(R.mipmap.audio_shuffleplayback) // 随机
                    homeItemAudioMode?.setDrawableLeft(R.mipmap.audio_shuffleplayback)
                    homeItemAudioMode?.setText("随机播放(${musicSize})")
                    AudioIjkPlayer.getInstance().setPlayMode(PlayMode.SHUFFLE)
                }
                PlayMode.SHUFFLE -> {
                    requireView().findViewById<ImageView>(R.id.homeAudioMode)?.setImageResource(R.mipmap.audio_singlecycle) // 单曲循环
                    homeItemAudioMode?.setDrawableLeft(R.mipmap.audio_singlecycle)
                    homeItemAudioMode?.setText("单曲循环(${musicSize})")
                    AudioIjkPlayer.getInstance().setPlayMode(PlayMode.SINGLE)
                }
            }
        }
    }

    /**
     * Shows the current mode without changing it; mode and count are resolved exactly as in
     * setMode.
     */
    fun initMode(){
        var playMode: PlayMode? = null
        var musicSize = 0
        when(ShareParamUtils.getInt("STORAGE_AUDIO_MODE")){
            0 -> {
                playMode = PlayMode.LIST
            }
            1 -> {
                playMode = PlayMode.SINGLE
            }
            2 -> {
                playMode = PlayMode.SHUFFLE
            }
        }

        AudioIjkPlayer.getInstance().mPlayList?.let {
            playMode = it.playMode
        }
        if(AudioIjkPlayer.getInstance().mPlayList != null && isNotNullAndEmpty(AudioIjkPlayer.getInstance().mPlayList.songs)
            && AudioIjkPlayer.getInstance().mPlayList.songs.size > 0){
            musicSize = AudioIjkPlayer.getInstance().mPlayList.songs.size
        }else if(isNotNullAndEmpty(dataList)){
            musicSize = dataList.size
        }
        playMode?.let {
            when(it){
                PlayMode.SINGLE -> {
                    requireView().findViewById<ImageView>(R.id.homeAudioMode)?.setImageResource(R.mipmap.audio_singlecycle) // 单曲循环
                    homeItemAudioMode?.setDrawableLeft(R.mipmap.audio_singlecycle)
                    homeItemAudioMode?.setText("单曲循环(${musicSize})")
                }
                PlayMode.LIST -> {
                    requireView().findViewById<ImageView>(R.id.homeAudioMode)?.setImageResource(R.mipmap.audio_listloop) // 列表循环
                    homeItemAudioMode?.setDrawableLeft(R.mipmap.audio_listloop)
                    homeItemAudioMode?.setText("列表循环(${musicSize})")
                }
                PlayMode.SHUFFLE -> {
                    requireView().findViewById<ImageView>(R.id.homeAudioMode)?.setImageResource(R.mipmap.audio_shuffleplayback) // 随机
                    homeItemAudioMode?.setDrawableLeft(R.mipmap.audio_shuffleplayback)
                    homeItemAudioMode?.setText("随机播放(${musicSize})")
                }
            }
        }
    }

    /**
     * Detaches the player listener set in onCreate, because the callbacks redraw through
     * requireView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        AudioIjkPlayer.getInstance().setListener(null)
    }

    companion object{
        /**
         * Period in milliseconds of the progress Timer started in onResume.
         */
        const val INTERVAL = 1000L

        fun newInstance(): AudioFragment{
            return AudioFragment()
        }
    }

    /**
     * Rows read the player's current song at bind time. The adapter therefore has to be notified
     * after every song change for the highlight to move, which onPlayStatusChanged and the
     * EVENT_AUDIO_PLAYING observer do.
     */
    private fun createMusicAdapter(): CommAdapter<Blog> {
        return object : CommAdapter<Blog>(mActivity, dataList, R.layout.fragment_home_audio_list_item) {
            @SuppressLint("SetTextI18n")
            override fun convertView(position: Int, item: View, blog: Blog) {
                var musicName = ""
                var musicAuthor = ""
                val contentTV = get<TextView?>(item, R.id.homeAudioListContent)

                // Builds the row label the same way initInfo builds the title. For example, name
                // "Song" and artist "Band" give "Song - Band", and an empty name falls back to the
                // audio_no_name string.
                if(blog.link?.music != null){
                    blog.link?.music?.let{
                        musicName = it.name ?: ""
                        musicAuthor = it.artist ?: ""
                    }
                }else if(blog.music != null){
                    blog.music?.let {
                        musicName = it.name.toString()
                        musicAuthor = blog.author?.run { remarkOrName }.toString()
                    }
                }

                if(musicName.isEmpty()){
                    musicName = getString(R.string.audio_no_name)
                }

                contentTV?.setText(musicName + " - " + musicAuthor)

                val playingMusic = AudioIjkPlayer.getInstance().mPlayList.currentSong
                // Rows are matched to the playing song by id, not by reference; the match gets a
                // visible indicator and the yellowLight text color.
                if (playingMusic != null && blog.id == playingMusic.id) {
                    get<ImageView?>(item, R.id.homeAudioListImg)?.visibility =  View.VISIBLE
                    contentTV?.setTextColor(getColor(R.color.yellowLight))
                } else {
                    get<ImageView?>(item, R.id.homeAudioListImg)?.visibility = View.GONE
                    contentTV?.setTextColor(getColor(R.color.text_8c))
                }

                // Removing the current song either closes playback through the service, when the
                // queue is now empty, or plays again from the shortened queue. Removing any other
                // song only shrinks the list. Both paths then redraw the screen.
                get<ImageView>(item, R.id.homeAudioListClose).setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        if (!checkPlayable()) {
                            return
                        }

                        if (isNotNullAndEmpty(AudioIjkPlayer.getInstance().mPlayList.songs)) {
                            if (AudioIjkPlayer.getInstance().mPlayList.currentSong == blog) {
                                AudioIjkPlayer.getInstance().mPlayList.remove(blog)
                                if (AudioIjkPlayer.getInstance().mPlayList.isEmpty()) {
                                    audioService?.handlerCmdClose()
                                } else {
                                    AudioIjkPlayer.getInstance()?.play()
                                }
                                notifyDataSetChanged()
                            } else {
                                AudioIjkPlayer.getInstance().mPlayList.remove(blog)
                                notifyDataSetChanged()
                            }

                            initInfo()
                            refreshProgress()
                        }
                    }
                })

                // Tapping a row plays that song, unless a video call is in progress.
                item.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        if (!checkPlayable()) {
                            return
                        }

                        onMusicPlay(blog)
                    }
                })
            }
        }
    }

    /**
     * Unregisters the service callback registered in onCreate or in the service-start observer.
     */
    override fun onDestroy() {
        super.onDestroy()
        audioService?.unregisterCallback(this)
    }

    /**
     * Starts with no delay and repeats every INTERVAL ms, so progress is drawn as soon as the
     * screen resumes.
     */
    override fun onResume() {
        super.onResume()
        timer = Timer()
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                refreshProgress()
            }
        }, 0, INTERVAL)
    }

    /**
     * Cancelling stops the ticks while the screen is not in the foreground; onResume builds a
     * fresh Timer.
     */
    override fun onPause() {
        super.onPause()

        if (timer != null) {
            timer!!.cancel()
        }
    }

    /**
     * The pick is stored before either branch. Without a service, CMD_TOGGLE is sent and the
     * EVENT_AUDIO_SERVICE_STAR observer later calls playMusic with this stored pick.
     */
    fun onMusicPlay(blog: Blog?) {
        currentMusicBlog = blog

        if(audioService == null){
            AudioService.startCommand(mActivity, "CMD_TOGGLE")
        }else{
            playMusic()
        }
    }

    private fun playMusic() {
        // Posted before any early return, so the list highlight refreshes even when the song is
        // already playing.
        LiveEventBus.get<Any>("EVENT_AUDIO_PLAYING").post("EVENT_AUDIO_PLAYING")

        // Asking for the song that is already playing does nothing, so it is not restarted from
        // the beginning.
        if (currentMusicBlog != null && currentMusicBlog?.id == audioService?.playingSong?.id && audioService?.isPlaying == true) {
            return
        }

        val playList: PlayList = AudioIjkPlayer.getInstance().mPlayList
        val target = currentMusicBlog ?: return
        audioService?.run {
            // Nothing is played here when currentMusicBlog is unset; the play index is its position
            // in the player's current song list, matched by indexOf.
            play(playList, playList.songs.indexOf(target))
        }

    }

    /**
     * Keeps only blogs with music, in their original order; a null or empty input gives a PlayList
     * with no songs.
     */
    private fun getPlayList(list: List<Blog>?): PlayList {
        val filterList = ArrayList<Blog>()

        if (list != null && list.isNotEmpty()) {
            for (blog in list) {
                if(blog.music != null){
                    filterList.add(blog)
                }
            }
        }

        val playList = PlayList()
        playList.songs = filterList


        return playList
    }

    /**
     * Sets up the list dialog's content each time it is created: touch handling, size, mode label,
     * data and close button.
     */
    override fun onView(view: View?) {
        view?.setOnTouchListener { v: View?, event: MotionEvent ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                if (event.x < -10.toFloat() || event.y < -10.toFloat() || event.x >= (view!!.width + 10) || (event!!.y
                        > ((view!!.height + 20).toFloat()))
                ) {
                    return@setOnTouchListener true
                }
            }
            true
        }

        var cusGridView = view?.findViewById<LinearLayout>(R.id.ll_music_layout)
        var listView = view?.findViewById<CusListView>(R.id.xListView)
        cusGridView?.let {
            if(it.layoutParams != null){
                val layoutParam = it.layoutParams
                // The dialog is sized to the screen height minus a third and pinned to the bottom.
                // For example, a 1920 px screen gives 1920 - 640 = 1280 px.
                layoutParam.height = ScreenUtil.getScreenHeight(context!!) - ScreenUtil.getScreenHeight(context!!) / 3
                layoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT
                dialogList?.window?.setLayout(layoutParam.width, layoutParam.height)
                dialogList?.window?.setGravity(Gravity.BOTTOM)
            }
        }


        homeItemAudioMode = view?.findViewById<TextView>(R.id.homeItemAudioMode)
        homeItemAudioMode?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                setMode()
            }
        })


        // Makes the adapter's backing list the player's songs, when the player has any, before the
        // adapter is attached.
        AudioIjkPlayer.getInstance().mPlayList?.let {
            if(isNotNullAndEmpty(it.songs) && it.songs.size > 0){
                dataList = it.songs
            }
        }


        listView?.setAdapter(adapter)

        view?.findViewById<TextView>(R.id.homeAudioClose)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                closeDialog()
            }
        })

        // Runs after homeItemAudioMode is found so the dialog's mode label is filled in at once.
        initMode()
    }

    /**
     * Clears the reference after dismissing so a later open always builds a new dialog.
     */
    fun closeDialog(){
        dialogList?.let {
            it.dismiss()
            dialogList = null
        }
    }

    /**
     * Every play, skip and remove action checks this first; during a video call it shows the
     * calling tip and refuses.
     */
    fun checkPlayable(): Boolean {
        if (VideoChatActivity.isCalling) {
            CusToast.centerToast(context, R.string.tip_calling)
            return false
        }else {
            return true
        }
    }

    /**
     * Left empty; this screen redraws through onPlayStatusChanged and its event observers, not
     * through these switch callbacks.
     */
    override fun onSwitchLast(last: Blog?) {}

    override fun onSwitchNext(next: Blog?) {}

}
