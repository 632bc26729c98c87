package com.dorritra.framework.player.nice;

/**
 * Keeps the one player that plays at a time.
 */
public final class NiceVideoPlayerManager {
    private static final NiceVideoPlayerManager INSTANCE = new NiceVideoPlayerManager();
    private NiceVideoPlayer currentNiceVideoPlayer;

    public static NiceVideoPlayerManager instance() {
        return INSTANCE;
    }

    public NiceVideoPlayer getCurrentNiceVideoPlayer() {
        return currentNiceVideoPlayer;
    }

    /** Makes {@code player} the current one, stopping another that plays. */
    public void setCurrentNiceVideoPlayer(NiceVideoPlayer player) {
        if (currentNiceVideoPlayer != player) resumeStop();
        currentNiceVideoPlayer = player;
    }

    void forget(NiceVideoPlayer player) {
        if (currentNiceVideoPlayer == player) currentNiceVideoPlayer = null;
    }

    /** Stops the current player (it shows its cover again) and forgets it. */
    public void resumeStop() {
        NiceVideoPlayer player = currentNiceVideoPlayer;
        currentNiceVideoPlayer = null;
        if (player != null) player.stop();
    }

    /** Pauses the current player if it plays. */
    public void resumePause() {
        if (currentNiceVideoPlayer != null) currentNiceVideoPlayer.pause();
    }

    /** Plays the current player on if it is paused. */
    public void resumeNiceVideoPlayer() {
        if (currentNiceVideoPlayer != null && currentNiceVideoPlayer.isPaused()) currentNiceVideoPlayer.restart();
    }

    public void releaseNiceVideoPlayer() {
        NiceVideoPlayer player = currentNiceVideoPlayer;
        currentNiceVideoPlayer = null;
        if (player != null) player.release();
    }

    /**
     * Back pressed: true when a player consumed it. Players here never leave their place in the
     * page (no full screen or small window), so Back is always left to the page.
     */
    public boolean onBackPressd() {
        return false;
    }
}
