/*
 * Shows one chat video full screen. The path comes from the fragment arguments under
 * "EXTRA_MESSAGE_VIDEO", and onActivityCreated reads it. It then sizes the player to the screen,
 * attaches a controller and calls play. play picks remote or local setup and then runs the
 * playback toggle. The back button releases the shared player and then leaves, but only when the
 * host is a CommonFragmentActivity.
 */
package com.jalbetra.finechat.message.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.extension.resize
import com.dorritra.framework.player.nice.NiceVideoPlayerManager
import com.dorritra.framework.player.nice.TxVideoPlayerController
import com.dorritra.framework.utils.ScreenUtil
import com.dorritra.framework.utils.StatusBarUtils
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import kotlinx.android.synthetic.main.fragment_video_view_play.*

class VideoViewFragment : BaseFragment() {

    private var videoPath: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return setView(R.layout.fragment_video_view_play, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The !! on activity throws if the fragment is not attached when its view is created.
        StatusBarUtils.blackStatusBar(activity!!)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // This argument is required: a missing key leaves null here, and the !! passed to play
        // then throws.
        videoPath = arguments?.getString("EXTRA_MESSAGE_VIDEO")
        val controller = TxVideoPlayerController(this.mActivity!!)
        controller.setIsPlayer(true)
        // The player is stretched to the full screen width and height before the controller is
        // attached.
        nvpVideoPlayer?.resize(
            ScreenUtil.getScreenWidth(context),
            ScreenUtil.getScreenHeight(context)
        )
        nvpVideoPlayer?.setController(controller)
        nvpVideoPlayer?.continueFromLastPosition(false)
        play(videoPath!!)

        ivPhoneChanBack?.setOnClickListener {
            // In any other host activity the click does nothing, so the player is neither released
            // nor closed.
            if (mActivity is CommonFragmentActivity) {
                // The shared player is released before navigating back so that playback does not
                // outlive the screen.
                NiceVideoPlayerManager.instance().releaseNiceVideoPlayer()
                mActivity?.onBackPressed()
            }
        }
    }

    private fun play(videoCache: String) {
        // Any string starting with "http", including "https", is set up as a stream with an empty
        // header map; everything else is treated as a local file path.
        if (videoCache.startsWith("http")) {
            nvpVideoPlayer?.setUp(videoCache, emptyMap())
        } else {
            nvpVideoPlayer?.setUpFile(videoCache)
        }
        // Right after setup, the toggle takes its start() branch unless the player still reports a
        // playing or paused state.
        videoPlayer()

    }

    // Toggles playback: pauses while playing, otherwise resumes a paused video or starts it
    private fun videoPlayer() {
        if (nvpVideoPlayer?.isPlaying == true || nvpVideoPlayer?.isBufferingPlaying == true) {
            nvpVideoPlayer?.pause()
        } else if (nvpVideoPlayer?.isPaused == true || nvpVideoPlayer?.isBufferingPaused == true) {
            nvpVideoPlayer?.restart()
        } else {
            nvpVideoPlayer?.start()
        }
    }
}
