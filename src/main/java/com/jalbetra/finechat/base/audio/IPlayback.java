/*
 * Declares the playback operations that AudioService implements by passing them on to its player,
 * and the Callback the player uses to report track switches, completion and play-state changes.
 * SimpleCallback gives empty bodies, so a listener overrides only the events it needs.
 */
package com.jalbetra.finechat.base.audio;

import androidx.annotation.Nullable;

import com.jalbetra.finechat.find.model.Blog;

/**
 * Des: 播放相关接口
 */

public interface IPlayback {

    void setPlayList(PlayList playList);

    boolean play();

    boolean play(PlayList playList);

    boolean play(PlayList playList, int startIndex);

    boolean play(Blog song);

    boolean playLast();

    /**
     * AudioService passes false when the user asks for the next track.
     */
    void playNext(boolean isComplete);

    /**
     * 播放状态: 暂停
     *
     * @return true:暂停成功
     */
    boolean pause();

    boolean isPlaying();

    boolean isPreparing();

    int getProgress();

    Blog getPlayingSong();

    /**
     * @param msec the offset in milliseconds from the start to seek to
     */
    boolean seekTo(int msec);

    void setPlayMode(PlayMode playMode);

    void registerCallback(Callback callback);

    void unregisterCallback(Callback callback);

    /**
     * Drops every registered callback at once; AudioService calls it while shutting down, whereas
     * unregisterCallback removes only one.
     */
    void removeCallbacks();

    void releasePlayer();

    /**
     * 播放回调
     */

    interface Callback {

        void onSwitchLast(@Nullable Blog last);

        void onSwitchNext(@Nullable Blog next);

        void onComplete(@Nullable Blog next);

        void onPlayStatusChanged(boolean isPlaying);
    }

    class SimpleCallback implements  Callback {

        @Override
        public void onSwitchLast(@Nullable Blog last) {

        }

        @Override
        public void onSwitchNext(@Nullable Blog next) {

        }

        @Override
        public void onComplete(@Nullable Blog next) {

        }

        @Override
        public void onPlayStatusChanged(boolean isPlaying) {

        }
    }
}
