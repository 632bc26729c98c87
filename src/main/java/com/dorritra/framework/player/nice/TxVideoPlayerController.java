/*
 * Concrete controller that inflates a cover image, a play button and a progress bar, and maps
 * player state changes to their visibility. A click anywhere on the view goes to toggle, which
 * checks the process-wide playable switch before it pauses or restarts the attached player. While
 * the state is playing, the inherited timer keeps the bar at the player's position. Paused,
 * completed and error stop the timer, and stopped calls reset. The title, length, mode and gesture
 * callbacks are left empty.
 */
package com.dorritra.framework.player.nice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dorritra.framework.R;
import com.dorritra.framework.view.CusToast;

/**
 * The controller of a single video page: cover, a play button, and a progress bar; a tap plays or
 * pauses (in player mode), unless playing is switched off (e.g. during a call), which shows the tip.
 */
public class TxVideoPlayerController extends NiceVideoPlayerController {
    /**
     * Static, so setPlayable affects every instance in the process, including ones created later.
     */
    private static boolean playable = true;
    private static String unplayableTip = "";

    private final ImageView cover;
    private final ImageView play;
    private final ProgressBar progress;
    /**
     * When false, the play button stays hidden in every state and taps do nothing.
     */
    private boolean isPlayer = true;

    public TxVideoPlayerController(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.video_palyer_controller_tx, this, true);
        cover = findViewById(R.id.image);
        play = findViewById(R.id.restart_or_pause);
        progress = findViewById(R.id.progress);
        setOnClickListener(v -> toggle());
    }

    /** Whether taps control playback (a preview only shows the cover). */
    public void setIsPlayer(boolean isPlayer) {
        this.isPlayer = isPlayer;
        play.setVisibility(isPlayer ? View.VISIBLE : View.GONE);
    }

    /** Switches playing on or off for every such controller; {@code tip} tells why it is off. */
    public static void setPlayable(boolean isPlayable, String tip) {
        playable = isPlayable;
        unplayableTip = tip;
    }

    private void toggle() {
        // With no attached player, or in preview mode, the tap is ignored before the playable
        // check, so no tip is shown then.
        if (!isPlayer || mNiceVideoPlayer == null) return;
        if (!playable) {
            CusToast.txt(unplayableTip);
        } else if (mNiceVideoPlayer.isPlaying()) {
            mNiceVideoPlayer.pause();
        } else {
            mNiceVideoPlayer.restart();
        }
    }

    @Override
    public ImageView imageView() {
        return cover;
    }

    @Override
    public void onPlayStateChanged(int playState) {
        switch (playState) {
            case NiceVideoPlayer.STATE_PLAYING:
                cover.setVisibility(View.GONE);
                play.setVisibility(View.GONE);
                // Buffering states fall to default, so the timer started here keeps running
                // through them.
                startUpdateProgressTimer();
                break;
            case NiceVideoPlayer.STATE_PAUSED:
            case NiceVideoPlayer.STATE_COMPLETED:
            case NiceVideoPlayer.STATE_ERROR:
                // The cover stays hidden here, so a paused or finished video keeps its last frame
                // with only the button on top.
                play.setVisibility(isPlayer ? View.VISIBLE : View.GONE);
                cancelUpdateProgressTimer();
                break;
            case NiceVideoPlayer.STATE_STOPPED:
                reset();
                break;
            // Idle, preparing, prepared and buffering leave the views as they are.
            default:
                break;
        }
    }

    @Override
    public void reset() {
        // Cancelling first stops a pending tick from moving the bar again after it is set to zero.
        cancelUpdateProgressTimer();
        cover.setVisibility(View.VISIBLE);
        play.setVisibility(isPlayer ? View.VISIBLE : View.GONE);
        progress.setProgress(0);
    }

    @Override
    public void updateProgress() {
        // Max and progress both come from the player in ms, cast to int, so the bar fills by
        // position over duration; for example, 30000 of 120000 shows a quarter.
        progress.setMax((int) mNiceVideoPlayer.getDuration());
        progress.setProgress((int) mNiceVideoPlayer.getCurrentPosition());
    }

    @Override
    public void setTitle(String title) {
    }

    @Override
    public void setImage(int resId) {
        cover.setImageResource(resId);
    }

    @Override
    public void setLenght(long length) {
    }

    @Override
    public void onPlayModeChanged(int playMode) {
    }

    @Override
    public void showChangePosition(long duration, int newPositionProgress) {
    }

    @Override
    public void hideChangePosition() {
    }

    @Override
    public void showChangeVolume(int newVolumeProgress) {
    }

    @Override
    public void hideChangeVolume() {
    }

    @Override
    public void showChangeBrightness(int newBrightnessProgress) {
    }

    @Override
    public void hideChangeBrightness() {
    }
}
