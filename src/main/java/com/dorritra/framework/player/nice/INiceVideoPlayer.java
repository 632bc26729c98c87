/*
 * The playback controls and state queries a controller uses to drive a player.
 */
package com.dorritra.framework.player.nice;

/**
 * The player as its controller drives it.
 */
public interface INiceVideoPlayer {
    void start();

    void restart();

    void pause();

    boolean isIdle();

    boolean isPlaying();

    boolean isPaused();

    boolean isCompleted();

    boolean isMute();

    void setMute(boolean mute);

    long getCurrentPosition();

    long getDuration();
}
