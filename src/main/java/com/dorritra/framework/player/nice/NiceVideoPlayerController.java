/*
 * Base view that sits over a video player: subclasses draw the cover, buttons and progress, and
 * the player pushes its state and mode changes into them through the abstract callbacks. The
 * player handle is set after construction, so subclass code that reads it can run safely only
 * after setNiceVideoPlayer. A runnable that re-posts itself on the view's message queue calls
 * updateProgress for as long as it stays posted.
 */
package com.dorritra.framework.player.nice;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The layer over a NiceVideoPlayer: cover, buttons and progress, told each play state
 * (-1 error, 0 idle, 1 preparing, 2 prepared, 3 playing, 4 paused, 5/6 buffering while playing/paused,
 * 7 completed, 8 stopped).
 */
public abstract class NiceVideoPlayerController extends FrameLayout {
    private static final long PROGRESS_INTERVAL = 300;
    protected INiceVideoPlayer mNiceVideoPlayer;

    /**
     * After each run this re-posts itself, so one post keeps updateProgress running every 300 ms
     * until removeCallbacks drops the pending post.
     */
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    public NiceVideoPlayerController(Context context) {
        super(context);
    }

    public void setNiceVideoPlayer(INiceVideoPlayer niceVideoPlayer) {
        // Until this is called the handle is null, so subclass callbacks that read it need a
        // player attached first.
        mNiceVideoPlayer = niceVideoPlayer;
    }

    /** Calls updateProgress every 300 ms until cancelled. */
    protected void startUpdateProgressTimer() {
        // Removing any pending tick first keeps a second start from running two chains of ticks at
        // once.
        cancelUpdateProgressTimer();
        post(progressTick);
    }

    protected void cancelUpdateProgressTimer() {
        removeCallbacks(progressTick);
    }

    public abstract void setTitle(String title);

    public abstract void setImage(int resId);

    public abstract ImageView imageView();

    public abstract void setLenght(long length);

    public abstract void onPlayStateChanged(int playState);

    public abstract void onPlayModeChanged(int playMode);

    /** Back to the look before playing. */
    public abstract void reset();

    public abstract void updateProgress();

    public abstract void showChangePosition(long duration, int newPositionProgress);

    public abstract void hideChangePosition();

    public abstract void showChangeVolume(int newVolumeProgress);

    public abstract void hideChangeVolume();

    public abstract void showChangeBrightness(int newBrightnessProgress);

    public abstract void hideChangeBrightness();
}
