/*
 * Plays one url or file path with a platform MediaPlayer that draws to a TextureView, with a
 * controller view layered above it in container. state moves through the STATE_ values, and each
 * change made through setState goes to the controller and playingListener. start builds and
 * prepares the player, the MediaPlayer listeners drive the later states, and pause, restart, stop
 * and release act on it. Positions are kept per url in LAST_POSITIONS, shared by all players, so
 * playback can resume where a url was left.
 */
package com.dorritra.framework.player.nice;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A video view playing one url (or file) with the platform MediaPlayer on a TextureView, under a
 * controller layer. Only one player plays at a time (NiceVideoPlayerManager).
 */
public class NiceVideoPlayer extends FrameLayout implements INiceVideoPlayer, TextureView.SurfaceTextureListener {
    /**
     * The order matters: getCurrentPosition and getDuration read the MediaPlayer only for states
     * from STATE_PREPARED up, so ERROR, IDLE and PREPARING give 0.
     */
    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_BUFFERING_PLAYING = 5;
    public static final int STATE_BUFFERING_PAUSED = 6;
    public static final int STATE_COMPLETED = 7;
    /** Told to the controller when the manager stopped this player; the player is idle again. */
    public static final int STATE_STOPPED = 8;

    /** Last positions (ms) of the urls played, for continueFromLastPosition. */
    private static final Map<String, Long> LAST_POSITIONS = new HashMap<>();

    public interface OnPLayerListener {
        void onPlaying(boolean isPlaying);
    }

    private final FrameLayout container;
    private NiceVideoPlayerController controller;
    private MediaPlayer mediaPlayer;
    private TextureView textureView;
    private Surface surface;
    /**
     * STATE_STOPPED is never stored here; after stop this field is STATE_IDLE.
     */
    private int state = STATE_IDLE;
    private String url;
    private Map<String, String> headers;
    private boolean continueFromLastPosition = true;
    private boolean autoLoop;
    private boolean autoRelease = true;
    private boolean mute;
    private OnPLayerListener playingListener;

    public NiceVideoPlayer(Context context) {
        this(context, null);
    }

    public NiceVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        container = new FrameLayout(context);
        addView(container, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setUp(String url, Map<String, String> headers) {
        this.url = url;
        this.headers = headers;
    }

    public void setUpFile(String path) {
        setUp(path, null);
    }

    public void setController(NiceVideoPlayerController controller) {
        // The previous controller leaves container first; the new one is reset and added last,
        // above the TextureView that start puts at index 0.
        if (this.controller != null) container.removeView(this.controller);
        this.controller = controller;
        controller.reset();
        controller.setNiceVideoPlayer(this);
        container.addView(controller, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public NiceVideoPlayerController getController() {
        return controller;
    }

    public void continueFromLastPosition(boolean continueFromLastPosition) {
        this.continueFromLastPosition = continueFromLastPosition;
    }

    public void setAutoLoop(boolean autoLoop) {
        this.autoLoop = autoLoop;
    }

    /** Whether the player releases itself when taken off the screen. */
    public void setAutoRelease(boolean autoRelease) {
        this.autoRelease = autoRelease;
    }

    public void setPlayingListener(OnPLayerListener listener) {
        this.playingListener = listener;
    }

    private void setState(int newState) {
        state = newState;
        if (controller != null) controller.onPlayStateChanged(newState);
        // playingListener gets true only for STATE_PLAYING, so buffering while playing reports
        // false.
        if (playingListener != null) playingListener.onPlaying(newState == STATE_PLAYING);
    }

    @Override
    public void start() {
        // Only an idle player with a url starts; other states go through restart.
        if (state != STATE_IDLE || url == null) return;
        // The player registers itself with NiceVideoPlayerManager as the current player before
        // building the MediaPlayer.
        NiceVideoPlayerManager.instance().setCurrentNiceVideoPlayer(this);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build());
        // Applies the mute flag to the new MediaPlayer, since each start makes a new one.
        setVolume();
        mediaPlayer.setOnPreparedListener(mp -> {
            setState(STATE_PREPARED);
            Long last = LAST_POSITIONS.get(url);
            // Example: a url paused at 42000 ms, then released and started again, seeks to 42000
            // before playing.
            if (continueFromLastPosition && last != null) mp.seekTo(last.intValue());
            mp.start();
            setState(STATE_PLAYING);
        });
        mediaPlayer.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                // Buffering keeps whether the user had paused, and the end of buffering maps back:
                // BUFFERING_PAUSED to PAUSED, anything else to PLAYING.
                setState(state == STATE_PAUSED ? STATE_BUFFERING_PAUSED : STATE_BUFFERING_PLAYING);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                setState(state == STATE_BUFFERING_PAUSED ? STATE_PAUSED : STATE_PLAYING);
            }
            return true;
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            // A finished url loses its saved place, so its next start begins at 0; looping
            // restarts without a state change.
            LAST_POSITIONS.remove(url);
            if (autoLoop) {
                mp.seekTo(0);
                mp.start();
            } else {
                setState(STATE_COMPLETED);
            }
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            setState(STATE_ERROR);
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        // The TextureView is made once and kept across restarts; a surface already available is
        // given to the new player here, otherwise onSurfaceTextureAvailable gives it later.
        if (textureView == null) {
            textureView = new TextureView(getContext());
            textureView.setSurfaceTextureListener(this);
            container.addView(textureView, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }
        if (surface != null) mediaPlayer.setSurface(surface);
        try {
            mediaPlayer.setDataSource(getContext(), Uri.parse(url), headers);
            mediaPlayer.prepareAsync();
            setState(STATE_PREPARING);
        } catch (IOException | RuntimeException e) {
            // A bad url or a failing data source goes straight to STATE_ERROR, which restart
            // recovers from.
            setState(STATE_ERROR);
        }
    }

    /** Plays on from a pause, again after the end or an error, or from the start when idle. */
    @Override
    public void restart() {
        if (state == STATE_PAUSED || state == STATE_BUFFERING_PAUSED) {
            mediaPlayer.start();
            setState(state == STATE_PAUSED ? STATE_PLAYING : STATE_BUFFERING_PLAYING);
        } else if (state == STATE_COMPLETED) {
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
            setState(STATE_PLAYING);
        } else if (state == STATE_ERROR) {
            // releasePlayer sets STATE_IDLE, which start requires, and start builds a fresh
            // MediaPlayer.
            releasePlayer();
            start();
        } else if (state == STATE_IDLE) {
            start();
        }
    }

    @Override
    public void pause() {
        if (state == STATE_PLAYING || state == STATE_BUFFERING_PLAYING) {
            mediaPlayer.pause();
            // Saved so that a later release and start resume here.
            LAST_POSITIONS.put(url, getCurrentPosition());
            setState(state == STATE_PLAYING ? STATE_PAUSED : STATE_BUFFERING_PAUSED);
        }
    }

    /** Ends playback keeping the place for a later start; the controller shows the stopped look. */
    void stop() {
        // releasePlayer sets state directly, so the controller hears STATE_STOPPED instead of
        // STATE_IDLE.
        releasePlayer();
        if (controller != null) controller.onPlayStateChanged(STATE_STOPPED);
        if (playingListener != null) playingListener.onPlaying(false);
    }

    public void release() {
        releasePlayer();
        // Unlike stop, this also drops the player from the manager and resets the controller.
        NiceVideoPlayerManager.instance().forget(this);
        if (controller != null) controller.reset();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            // Skipping PREPARING keeps a saved place from being overwritten by the 0 that
            // getCurrentPosition gives then.
            if (state != STATE_ERROR && state != STATE_IDLE && state != STATE_PREPARING) {
                LAST_POSITIONS.put(url, getCurrentPosition());
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Set without setState, so no listener hears this change here.
        state = STATE_IDLE;
    }

    @Override
    public boolean isIdle() {
        return state == STATE_IDLE;
    }

    @Override
    public boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    @Override
    public boolean isPaused() {
        return state == STATE_PAUSED;
    }

    public boolean isBufferingPlaying() {
        return state == STATE_BUFFERING_PLAYING;
    }

    public boolean isBufferingPaused() {
        return state == STATE_BUFFERING_PAUSED;
    }

    @Override
    public boolean isCompleted() {
        return state == STATE_COMPLETED;
    }

    @Override
    public boolean isMute() {
        return mute;
    }

    @Override
    public void setMute(boolean mute) {
        this.mute = mute;
        setVolume();
    }

    private void setVolume() {
        // Sets both channels fully on or silent.
        if (mediaPlayer != null) mediaPlayer.setVolume(mute ? 0f : 1f, mute ? 0f : 1f);
    }

    @Override
    public long getCurrentPosition() {
        return mediaPlayer != null && state >= STATE_PREPARED ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public long getDuration() {
        return mediaPlayer != null && state >= STATE_PREPARED ? mediaPlayer.getDuration() : 0;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // With the default autoRelease of true, leaving the window frees the MediaPlayer and the
        // manager's hold on this player.
        if (autoRelease) release();
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        // Covers a surface that appears after start has built the player.
        if (mediaPlayer != null) mediaPlayer.setSurface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture texture) {
        if (surface != null) surface.release();
        surface = null;
        // Returning true lets the TextureView release its SurfaceTexture; the Surface made from it
        // is released above.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture texture) {
    }
}
