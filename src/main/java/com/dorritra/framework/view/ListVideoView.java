/*
 * Wraps one IjkMediaPlayer behind a SurfaceView. setVideoPath resets the player and sets a source,
 * prepareAsync prepares it, and the prepared callback starts playback at once. The prepared and
 * hasSource flags guard start, pause, isPlaying and prepareAsync, so those calls do nothing when
 * the player is not in a matching state. The surface callbacks attach and detach the display as
 * the surface comes and goes.
 */
package com.dorritra.framework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dorritra.framework.utils.LogUtils;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * A video surface of a page-per-video list, playing one path with ijkplayer; it starts as soon as
 * it is prepared, and loops when asked.
 */
public class ListVideoView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * One player per view, kept for the view's whole life. getMediaPlayer exposes it, and calls
     * made on it directly bypass these flags.
     */
    private final IjkMediaPlayer mediaPlayer = new IjkMediaPlayer();
    private boolean prepared;
    private boolean looping;
    private boolean hasSource;

    public ListVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        // Playback starts as soon as preparation finishes, without waiting for start.
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            mediaPlayer.start();
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            if (looping) {
                mediaPlayer.seekTo(0);
                mediaPlayer.start();
            }
        });
    }

    public IjkMediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void setVideoPath(String path) {
        // Resetting first lets a second path replace the first. hasSource is set only when
        // setDataSource succeeds, and failures are logged rather than thrown.
        stopPlayback();
        try {
            mediaPlayer.setDataSource(path);
            hasSource = true;
        } catch (IOException | RuntimeException e) {
            LogUtils.e(e);
        }
    }

    /** Plays again from the start at the end; {@code position} is the list page showing it. */
    public void setLooping(boolean looping, int position) {
        this.looping = looping;
    }

    public void prepareAsync() {
        if (hasSource) mediaPlayer.prepareAsync();
    }

    public void start() {
        if (prepared) mediaPlayer.start();
    }

    public void pause() {
        if (isPlaying()) mediaPlayer.pause();
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public void stopPlayback() {
        mediaPlayer.reset();
        prepared = false;
        hasSource = false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The display follows the surface, so the player draws only into a live surface.
        mediaPlayer.setDisplay(null);
    }
}
