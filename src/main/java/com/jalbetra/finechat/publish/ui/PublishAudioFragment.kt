/*
 * Records a voice clip, draws its loudness as a waveform, lets the user play it back, and turns
 * the result into a publish task. onViewCreated wires everything up: the name and description
 * fields save drafts as the user types, and the record button, the reset and finish buttons and
 * the player view callbacks are attached. recordClick starts, resumes or pauses the recorder along
 * with a countdown; onTick saves the time left and onFinish stops the recording. The btnOnRecord*
 * helpers set which controls are enabled in each state. Once isRecordFinished is true, publish
 * sends a PublishTask built from audioPath, waveArray, duration and the text fields, and the
 * shared mListener is told through onResult("audio", ...) whether a usable recording exists.
 */
package com.jalbetra.finechat.publish.ui

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.NetworkUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.receiver.ScreenReceiverListener
import com.dorritra.framework.utils.DateUtils
import com.dorritra.framework.utils.FileUtils
import com.dorritra.framework.utils.PermissionUtils
import com.dorritra.framework.utils.ShareParamUtils
import com.dorritra.framework.utils.SystemUtils
import com.dorritra.framework.view.CusEditText
import com.dorritra.framework.view.CusToast
import com.dorritra.framework.view.DialogView
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.audio.AudioIjkPlayer
import com.jalbetra.finechat.base.audio.AudioService
import com.jalbetra.finechat.base.audio.AudioServiceHelper
import com.jalbetra.finechat.base.location.AmapLocationHelper
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.widget.music.MusicPlayerView
import com.jalbetra.finechat.publish.audio.AudioRecorder
import com.jalbetra.finechat.publish.audio.AudioRecorderException
import com.jalbetra.finechat.publish.publisher.PublishTask
import com.jalbetra.finechat.publish.publisher.Publisher
import com.jalbetra.finechat.publish.remote.PublishService
import com.jalbetra.finechat.rtc.ui.VideoChatActivity
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer

/**
 * Acts as its own player listener for prepare and completion, its own click handler for the reset
 * and finish buttons, and its own countdown listener.
 */
class PublishAudioFragment : PublishBaseFragment(), IMediaPlayer.OnCompletionListener,
    IMediaPlayer.OnPreparedListener, View.OnClickListener, DateUtils.OnDateListener {

    /**
     * Set only by onPauseClick; tells onPlayClick to resume the existing player instead of
     * resetting it and preparing audioPath again; cleared after play, on completion and when
     * recording starts.
     */
    @JvmField
    internal var isPlayerPaused = false

    /**
     * 录音时长
     */
    private var duration = 0
    /**
     * Gates publish(); set by onRecordStop, the finish button and the pre-N pause path, and
     * cleared by reset.
     */
    private var isRecordFinished = false
    /**
     * Milliseconds left on the countdown at the last tick; recordClick uses it to continue the
     * timer after a pause, and reset sets it to 0 so the next recording gets the full length.
     */
    private var lastTime: Long = 0

    /**
     * Overwritten with the same file name on each fresh recording, so a new take replaces the
     * previous file; onRecordStop may replace it with the path the recorder reports.
     */
    @JvmField
    internal var audioPath: String? = ""
    /**
     * Filled from the DYNAMIC_FROM argument; the value "findDetailBlog" makes publishWorks post
     * the task on the event bus instead of using Publisher.
     */
    private var from: String = ""

    private val recorder by lazy { AudioRecorder() }

    /**
     * One entry per recorder update, scaled by 255 from the level; drawn by the player view,
     * cleared on reset and sent with the task.
     */
    private val waveArray by lazy { mutableListOf<Int>() }

    private val publishService by lazy { RetrofitService.createService(PublishService::class.java) }

    /**
     * 播放音频
     */
    internal val player by lazy {
        // Created lazily so the prepare and completion listeners are registered exactly once, on
        // first use.
        IjkMediaPlayer().also {
            it.setOnPreparedListener(this)
            it.setOnCompletionListener(this)
        }
    }


    /**
     * Countdown tick; only remembers the time left so a paused recording can resume the timer.
     */
    override fun onTick(millisUntilFinished: Long) {
        lastTime = millisUntilFinished
    }

    /**
     * Countdown ran out, so the recording is stopped and the clip is made playable.
     */
    override fun onFinish() {
        stop()
    }

    /**
     * API 24 and above use the recorder's pause and resume; below that, pausing ends the recording
     * instead.
     */
    private fun systemLaterN(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
    }

    private var screenReceiverListener: ScreenReceiverListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return setView(R.layout.fragment_publish_audio, false, false, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The empty check leaves from at "" when no DYNAMIC_FROM argument is passed; the !!
        // assumes the stored value is a non-null string.
        arguments?.run {
            if (containsKey("DYNAMIC_FROM")) {
                from = getString("DYNAMIC_FROM")!!
                if (from == "findDetailBlog") {
                }
            }
        }

        //停止播放全局音频
        if (AudioServiceHelper.getMusicService() != null) {
            // Stops the app-wide audio service so it does not play over the microphone.
            AudioService.startCommand(mActivity!!, "CMD_STOP")
        }


        // Below API 24, pausing already finishes the recording, so the finish button is hidden.
        if (!systemLaterN()) {
            view.findViewById<TextView>(R.id.publish_record_finish)?.visibility = View.INVISIBLE
        }

        // Restores the draft title saved by the text listener below.
        val audioName = ShareParamUtils.getString("STORAGE_PUBLISH_AUDIO_NAME")
        if (!TextUtils.isEmpty(audioName)) {
            view.findViewById<CusEditText>(R.id.publish_music_name)?.setText(audioName)
        }

        view.findViewById<CusEditText>(R.id.publish_music_name)
            ?.setOnClickListener { view.findViewById<CusEditText>(R.id.publish_music_name)?.searchPoint() }
        // Every change saves the draft and shows how many of 20 characters remain, for example 5
        // typed gives 15; the counter is hidden again when the field is empty.
        view.findViewById<CusEditText>(R.id.publish_music_name)
            ?.setListener(object : CusEditText.CusEditListener {
                override fun afterTextChanged(editable: Editable?, s: String) {
                    view.findViewById<CusEditText>(R.id.publish_music_name)?.searchPoint()
                    ShareParamUtils.putString("STORAGE_PUBLISH_AUDIO_NAME", s)
                    view.findViewById<TextView>(R.id.tv_audio_text_number)?.run {
                        visibility = View.VISIBLE
                    }
                    view.findViewById<TextView>(R.id.tv_audio_text_number)?.text =
                        (20 - s.length).toString()
                    if (s.isEmpty()) {
                        view.findViewById<TextView>(R.id.tv_audio_text_number)?.run {
                            visibility = View.GONE
                        }
                    }
                }
            })
        // While a finger is down, stops the grandparent from taking the touch so the field can
        // handle its own scrolling, then allows it again on ACTION_UP; returning false lets the
        // field still process the event.
        view.findViewById<CusEditText>(R.id.publish_music_name)?.setOnTouchListener { v, event ->
            view.parent.parent.requestDisallowInterceptTouchEvent(true)
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_UP -> view.parent.parent.requestDisallowInterceptTouchEvent(false)
            }
            false
        }
        // Restores the draft description, which is saved on every change just below.
        val audioDes = ShareParamUtils.getString("STORAGE_PUBLISH_AUDIO_DES")
        if (!TextUtils.isEmpty(audioDes)) {
            view.findViewById<CusEditText>(R.id.publish_music_desc)?.setText(audioDes)
        }

        view.findViewById<CusEditText>(R.id.publish_music_desc)
            ?.setOnClickListener { view.findViewById<CusEditText>(R.id.publish_music_desc)?.searchPoint() }
        view.findViewById<CusEditText>(R.id.publish_music_desc)
            ?.setListener(object : CusEditText.CusEditListener {
                override fun afterTextChanged(editable: Editable?, s: String) {
                    ShareParamUtils.putString("STORAGE_PUBLISH_AUDIO_DES", s)
                }
            })

        //录音状态回调，更新波形
        recorder.setOnAudioStatusUpdateListener(object :
            AudioRecorder.OnAudioStatusUpdateListener {

            // Levels are mapped from the range min..max onto 0..1, so db 60 gives (60-20)/80 = 0.5
            // and a stored value of 127.
            private var min: Int = 20
            private var max: Int = 100
            private var lastDb: Double = 0.0
            override fun onRecordUpdate(db: Double, time: Long) {
                // For a level below min, the bar decays from the last loud value instead of
                // dropping to zero: with lastDb 30 the ratio is (30-20)/80 = 0.125, giving 31, and
                // lastDb becomes 29. lastDb is first raised to min so the ratio never goes
                // negative.
                val ratio = if (db < min) {
                    if (lastDb < min) {
                        lastDb = min.toDouble()
                    }
                    ((lastDb--) - min) / (max - min)
                } else {
                    ((db - min) / (max - min)).also {
                        lastDb = db
                    }
                }
                waveArray.add((255 * ratio).toInt())
                view.findViewById<MusicPlayerView>(R.id.publish_music_view)
                    ?.updateWave(waveArray, time)
            }

            // The recorder reports its file; this marks the clip publishable and switches the
            // buttons to the stopped state.
            override fun onRecordStop(filePath: String?) {
                isRecordFinished = true
                audioPath = filePath
                btnOnRecordStop()
            }

            override fun onMaxDurationReached() {
            }
        })
        // Starting state: idle record button and disabled playback; enableReset(false) at the end
        // also disables reset until something is recorded.
        btnOnRecordCancel()
        view.findViewById<TextView>(R.id.publish_record_finish)?.setOnClickListener(this)
        view.findViewById<TextView>(R.id.publish_record_reset)?.setOnClickListener(this)
        view.findViewById<ImageView>(R.id.publish_record)?.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                // Recording is refused during a video call; without both permissions it only
                // requests them, and the user taps again to record.
                if (VideoChatActivity.isCalling) {
                    CusToast.centerToast(context, R.string.tip_calling)
                } else {
                    if (PermissionUtils.isGranted(
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                    ) {
                        recordClick()
                    } else {
                        PermissionUtils.permission(
                            Manifest.permission_group.MICROPHONE,
                            Manifest.permission_group.STORAGE
                        ).callback(object : PermissionUtils.AutoTipCallback(context) {
                            override fun onGranted(permissionsGranted: List<String>?) {
                            }
                        }).request(activity)
                    }
                }
            }
        })
        view.findViewById<MusicPlayerView>(R.id.publish_music_view)
            ?.setCallback(object : MusicPlayerView.Callback {
                // Stops the global player first. A paused clip resumes from its current position;
                // otherwise the player is reset and prepared asynchronously from audioPath, and
                // onPrepared then switches the view to its playing state.
                override fun onPlayClick() {
                    //play & resume
                    AudioIjkPlayer.getInstance().stop()
                    if (isPlayerPaused) {
                        player.start()
                        view.findViewById<MusicPlayerView>(R.id.publish_music_view)?.onStart()
                    } else {
                        player.reset()
                        player.setDataSource(audioPath)
                        player.setDisplay(null)
                        player.prepareAsync()
                        // On a player error the view returns to paused; returning false leaves the
                        // error unhandled by this listener.
                        player.setOnErrorListener(IMediaPlayer.OnErrorListener { mp, what, extra ->
                            view.findViewById<MusicPlayerView>(R.id.publish_music_view)?.onPause()
                            false
                        })
                    }
                    isPlayerPaused = false
                }

                override fun onPauseClick() {
                    isPlayerPaused = true
                    player.pause()
                    view.findViewById<MusicPlayerView>(R.id.publish_music_view)?.onPause()
                }

                // Position in milliseconds, which the view uses to draw playback progress.
                override fun getProgress(): Int {
                    return player.currentPosition.toInt()
                }
            })
        enableReset(false)
    }

    override fun onClick(v: View) {
        // Reset discards the take: the timer and time left are cleared, the drawn and stored waves
        // are emptied, the recorder's file is cancelled and the listener hears there is no audio.
        if (v === view?.findViewById<TextView>(R.id.publish_record_reset)) {//重置按钮点击
            cancelTime()
            lastTime = 0
            view?.findViewById<MusicPlayerView>(R.id.publish_music_view)?.updateWave(
                mutableListOf(),
                0
            )
            waveArray.clear()
            btnOnRecordCancel()
            recorder.cancelRecord()
            isRecordFinished = false
            enableReset(false)
            mListener?.onResult("audio", false)
        } else if (v === view?.findViewById<TextView>(R.id.publish_record_finish)) {//完成按钮点击
            btnOnRecordStop()
            duration = recorder.stopRecord().toInt()
            isRecordFinished = true
            enableReset(true)
            mListener?.onResult("audio", true)
        }

    }


    /**
     * Redraws the wave against the file's real length and takes that length as duration, replacing
     * the value from the recorder.
     */
    override fun onPrepared(mp: IMediaPlayer) {
        view?.findViewById<MusicPlayerView>(R.id.publish_music_view)?.updateWave(
            waveArray,
            mp.duration
        )
        view?.findViewById<MusicPlayerView>(R.id.publish_music_view)?.onStart()
        duration = mp.duration.toInt()
    }

    /**
     * Clears the pause flag so the next play click prepares the file from the start.
     */
    override fun onCompletion(mp: IMediaPlayer?) {
        view?.findViewById<MusicPlayerView>(R.id.publish_music_view)?.onComplete()
        isPlayerPaused = false
    }


    /**
     * The record button's selected state means recording is active. When it is not selected,
     * playback stops and the recorder either resumes a paused take (API 24 and above only) or
     * starts a new one in the fixed file; if starting fails, a dialog is shown and the method
     * returns before the timer or buttons change. When it is selected, recording pauses, or stops
     * below API 24.
     */
    internal fun recordClick() {
        AudioIjkPlayer.getInstance().stop()
        if (!view!!.findViewById<ImageView>(R.id.publish_record).isSelected) {
            //开始录音
            player.stop()
            isPlayerPaused = false
            view?.findViewById<MusicPlayerView>(R.id.publish_music_view)?.onPause()
            if (recorder.isRecordPauseing) {
                if (systemLaterN()) {
                    recorder.resumeRecord()
                    selectRecordBtn(true)
                }
            } else {
                audioPath = FileUtils.getAudioDir() + "mediarecorder.3gp"
                try {
                    recorder.startRecord(audioPath!!)
                } catch (e: AudioRecorderException) {
                    DialogView.create(context!!).setContentOnly(R.string.no_audio).setOnlySure()
                        .show();
                    return
                }

            }
            // Resumes the countdown from the time left when it falls within 600 s; otherwise
            // starts a fresh 601 s countdown. For example, a take paused with 420000 ms left
            // continues from 420000.
            if (lastTime > 0 && lastTime <= 600 * 1000) {
                countDown(lastTime, 1000).setListener(this)
                    .start()
            } else {
                countDown(601 * 1000, 1000).setListener(this)
                    .start()
            }
            btnOnRecordStart()
        } else {
            // The timer is cancelled first so onFinish cannot call stop() on a recording that is
            // already paused or stopped.
            cancelTime()
            if (systemLaterN()) {
                recorder.pauseRecord()
                btnOnRecordPause()
            } else {
                isRecordFinished = true
                btnOnRecordStop()
                enableFinish(true)
                duration = recorder.stopRecord().toInt()
            }
        }
    }

    /**
     * Called only when the countdown ends; the clip becomes playable, then btnOnRecordPause turns
     * the finish button back on.
     */
    private fun stop() {
        duration = recorder.stopRecord().toInt()
        btnOnRecordStop()
        btnOnRecordPause()
    }

    /**
     * Leaving the foreground pauses an active recording so it does not keep capturing in the
     * background.
     */
    override fun onPause() {
        super.onPause()
        recordPause()
    }

    /**
     * Recording state: reset allowed, finish and playback blocked, button shows the pause icon.
     */
    private fun btnOnRecordStart() {
        enableReset(true)
        enableFinish(false)
        selectRecordBtn(true)
        view?.findViewById<MusicPlayerView>(R.id.publish_music_view)?.enableClick(false)
    }

    /**
     * Idle state: the record button is usable again at full opacity.
     */
    private fun btnOnRecordCancel() {
        enableReset(true)
        enableFinish(false)
        selectRecordBtn(false)
        view?.findViewById<MusicPlayerView>(R.id.publish_music_view)?.enableClick(false)
        view?.findViewById<ImageView>(R.id.publish_record)?.setClickable(true)
        view?.findViewById<ImageView>(R.id.publish_record)?.setAlpha(1f)
    }

    /**
     * Paused state: a take exists that can be finished or reset.
     */
    private fun btnOnRecordPause() {
        enableReset(true)
        enableFinish(true)
        selectRecordBtn(false)
    }

    /**
     * Stopped state: playback allowed; the record button is greyed out and unclickable until
     * reset.
     */
    private fun btnOnRecordStop() {
        enableReset(true)
        enableFinish(false)
        selectRecordBtn(false)
        view?.findViewById<MusicPlayerView>(R.id.publish_music_view)?.enableClick(true)
        view?.findViewById<ImageView>(R.id.publish_record)?.setClickable(false)
        view?.findViewById<ImageView>(R.id.publish_record)?.setAlpha(0.5f)
    }

    private fun enableReset(enable: Boolean) {
        view?.findViewById<TextView>(R.id.publish_record_reset)?.isEnabled = enable
    }

    private fun enableFinish(enable: Boolean) {
        view?.findViewById<TextView>(R.id.publish_record_finish)?.isEnabled = enable
    }

    /**
     * Swaps the icon to match the state. Below API 24 it also tells the listener whether any wave
     * samples exist, because on those versions pausing ends the recording.
     */
    private fun selectRecordBtn(selected: Boolean) {
        view?.findViewById<ImageView>(R.id.publish_record)?.isSelected = selected
        if (selected) {
            view?.findViewById<ImageView>(R.id.publish_record)
                ?.setImageResource(R.mipmap.ic_publish_record_pause)
        } else {
            view?.findViewById<ImageView>(R.id.publish_record)
                ?.setImageResource(R.mipmap.ic_publish_record_start)
        }

        if (!systemLaterN()) {//<7.0
            if (waveArray.size > 0) {
                mListener?.onResult("audio", true)
            } else {
                mListener?.onResult("audio", false)
            }
        }
    }

    /**
     * Hides the keyboard while the fields still exist, then stops the recorder and releases the
     * player; the shared listener is cleared.
     */
    override fun onDestroyView() {
        view?.findViewById<CusEditText>(R.id.publish_music_name)?.losePoint()
        view?.findViewById<CusEditText>(R.id.publish_music_desc)?.losePoint()
        if (view?.findViewById<CusEditText>(R.id.publish_music_name) != null)
            SystemUtils.hideKeyboard(
                context,
                view?.findViewById<CusEditText>(R.id.publish_music_name)!!
            )
        if (view?.findViewById<CusEditText>(R.id.publish_music_desc) != null)
            SystemUtils.hideKeyboard(
                context,
                view?.findViewById<CusEditText>(R.id.publish_music_desc)!!
            )
        super.onDestroyView()
        recorder.stopRecord()
        player.release()
        mListener = null
    }

    /**
     * Does nothing until a recording is finished; without a network connection it only shows a
     * toast.
     */
    override fun publish() {
        if (!isRecordFinished) {
            return
        }
        if (NetworkUtils.isConnected()) {
            showProgressBar()
            publishWorks()
        } else {
            createToast("无网络连接")
        }
    }

    /**
     * Builds the task from both fields, the current coordinates, the file path, the wave samples
     * and the duration, sends it, and then closes the hosting activity if it is a PublishActivity.
     */
    override fun publishWorks() {
        val title = view?.findViewById<CusEditText>(R.id.publish_music_name)!!.getText().toString()
        val des = view?.findViewById<CusEditText>(R.id.publish_music_desc)!!.getText().toString()
        val task = PublishTask(
            null, System.currentTimeMillis(), des, null, null, null,
            AmapLocationHelper.instance.latitude,
            AmapLocationHelper.instance.longitude,
            audioPath, waveArray, duration, title, null, null, null, null
        )
        if (!TextUtils.isEmpty(from) && from == "findDetailBlog") {
            LiveEventBus.get<Any>("findDetailBlog").post(task)
        } else {
            Publisher.publish(task, "audio")
        }
        (mActivity as? PublishActivity)?.finishAndClear()
    }

    /**
     * Acts only on a recording that is running and not already paused: below API 24 it stops the
     * recording instead of pausing it.
     */
    fun recordPause() {
        if (recorder.isRecording && !recorder.isRecordPauseing) {
            cancelTime()
            if (systemLaterN()) {
                recorder.pauseRecord()
                btnOnRecordPause()
            } else {
                duration = recorder.stopRecord().toInt()
                btnOnRecordStop()
            }
        }
    }

    /**
     * Unregisters the screen receiver only if one was set.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (screenReceiverListener != null)
            screenReceiverListener!!.unregisterBroadcastReceiver()
    }

    companion object {

        /**
         * Static, so every instance shares one listener: getInstance replaces it, and
         * onDestroyView of any instance clears it.
         */
        var mListener: OnPublishListener? = null
        fun getInstance(
            bundle: Bundle?,
            listener: OnPublishListener
        ): PublishAudioFragment {
            val fragment = PublishAudioFragment()
            fragment.arguments = bundle
            mListener = listener
            return fragment
        }
    }

}
