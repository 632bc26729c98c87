/*
 * Plays blog audio through one shared IjkMediaPlayer, with a PlayList deciding which Blog is
 * current. The play overloads replace or reposition the play list and then fall into play().
 * play() either resumes a paused track or resolves the current Blog's music URL and starts an
 * asynchronous prepare through playUrl. onPrepared then starts output, and onCompletion chooses
 * between replay and next according to the play mode. State changes go out to the registered
 * Callback objects and to a single OnAudioListener that reports loading, and AudioNotifier is
 * asked to refresh the foreground notification.
 */
package com.jalbetra.finechat.base.audio;

import android.text.TextUtils;
import android.widget.Toast;

import com.dorritra.framework.BaseApplication;
import com.dorritra.framework.utils.LogUtils;
import com.dorritra.framework.view.CusToast;
import com.jalbetra.finechat.R;
import com.jalbetra.finechat.find.model.Blog;

import java.io.IOException;
import java.util.HashSet;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class AudioIjkPlayer implements IPlayback, IMediaPlayer.OnCompletionListener, IMediaPlayer.OnPreparedListener {

    private static final String TAG = "AudioIjkPlayer";
    /**
     * Created lazily by getInstance with double-checked locking; volatile keeps other threads from
     * seeing a half-built instance. releasePlayer clears it so the next call builds a new player.
     */
    private  static volatile AudioIjkPlayer sInstance = null;
    private boolean isPaused;   //是否暂停
    /**
     * Set for the span of playNext, so a second call made before startPlayAudio finishes returns
     * without moving the play list again.
     */
    private boolean isLoadingNext; //是否装载下一个
    /**
     * True from the moment playUrl queues an asynchronous prepare until onPrepared or the error
     * listener clears it; isPreparing reports this flag, and pause refuses to act while it is set.
     */
    private boolean isPrepared; //准备好没有
    private OnAudioListener mOnAudioListener;
    /**
     * A HashSet, so registering the same object twice notifies it once; the notify loops skip a
     * null entry.
     */
    private HashSet<Callback> mCallbacks = new HashSet<>();
    public IjkMediaPlayer mPlayer = new IjkMediaPlayer(); //没有弄普通的MediaPlayer,用的是IJK的IJKMediaPlayer

    public PlayList mPlayList;

    /**
     * This object is registered once as the completion and prepared listener; playUrl only sets
     * the error listener again for each track.
     */
    private AudioIjkPlayer() {
        mPlayer.setOnCompletionListener(this);  //完成后
        mPlayer.setOnPreparedListener(this);    //准备
        mPlayer.setOnBufferingUpdateListener((iMediaPlayer, i) -> {

        });
        mPlayList = new PlayList();
    }

    public static AudioIjkPlayer getInstance() {
        if (sInstance == null) {
            synchronized (AudioIjkPlayer.class) {
                if (sInstance == null) {
                    sInstance = new AudioIjkPlayer();
                }
            }
        }
        return sInstance;
    }

    public interface OnAudioListener {
        void onLoading(boolean loading);
    }

    public void setListener(OnAudioListener onAudioListener) {
        this.mOnAudioListener = onAudioListener;
    }

    //通知播放状态变化
    private void notifyPlayStatusChanged(boolean isPlaying) {
        for (Callback callback : mCallbacks) {
            if (callback != null) {
                callback.onPlayStatusChanged(isPlaying);
            }
        }
    }

    private void notifyPlayLast(Blog lastBlog) {
        for (Callback callback : mCallbacks) {
            if (callback != null) {
                callback.onSwitchLast(lastBlog);
            }
        }
    }

    public void notifyPlayNext(Blog blog) {
        for (Callback callback : mCallbacks) {
            if (callback != null) {
                callback.onSwitchNext(blog);
            }
        }
    }

    public void notifyComplete(Blog blog) {
        for (Callback callback : mCallbacks) {
            if (callback != null) {
                callback.onComplete(blog);
            }
        }
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        // While the player is still playing or a prepare is pending, the event is ignored. In
        // SINGLE mode play() reloads the current Blog. Any other mode advances as if next had been
        // pressed.
        if (isPlaying() || isPreparing()) {
        } else if (mPlayList.getPlayMode() == PlayMode.SINGLE) {
            // 循环的时候也要通知更新页面
            Blog playingSong = mPlayList.currentSong;
            play();
            notifyComplete(playingSong);
        //如果装载下一首的话
        } else {
            playNext(true);
        }
    }

    @Override
    public void setPlayList(PlayList playList) {
        // A null list is replaced by an empty one, so later calls on mPlayList need no null check.
        if (playList == null) {
            playList = new PlayList();
        }
        this.mPlayList = playList;
    }

    private void playBuffer(Blog blog) {
        // Prefers the Blog's own music URL, then the URL of the music inside its link. With
        // neither, a toast is shown only when the music service exists, and listeners are told
        // playback stopped.
        if(blog.getMusic() != null && !TextUtils.isEmpty(blog.getMusic().getUrl())){
            playUrl(blog.getMusic().getUrl());
        } else if(blog.getLink() != null && blog.getLink().getMusic() != null && !TextUtils.isEmpty(blog.getLink().getMusic().getUrl())){
            playUrl(blog.getLink().getMusic().getUrl());
        } else {
            if(AudioServiceHelper.getMusicService() != null){
                CusToast.view(BaseApplication.mApplication, R.layout.toast_style, R.id.toast_tv, "播放错误");
            }
            notifyPlayStatusChanged(false);
        }
    }

    public void playUrl(String path) {
        if (mOnAudioListener != null) {
            mOnAudioListener.onLoading(true);
        }
        try {
            // 播放器
            path = BaseApplication.mApplication.getProxyUrl(path,false);
            if (mPlayer != null) {
                // reset returns the player to idle, which setDataSource needs once a previous
                // track has been loaded.
                mPlayer.reset();
                mPlayer.setDataSource(path);
                mPlayer.setDisplay(null);
                mPlayer.prepareAsync();
                mPlayer.setOnErrorListener((mp, what, extra) -> {
                    isPrepared = false;
                    if (mOnAudioListener != null) {
                        mOnAudioListener.onLoading(false);
                    }
                    notifyPlayStatusChanged(false);
                    return false;
                });
            }
            // Reported as playing as soon as the prepare is queued; output actually starts in
            // onPrepared.
            isPrepared = true;
            // 更新播放状态
            notifyPlayStatusChanged(true);
        } catch (IOException e) {
            LogUtils.d("---AudioIjkPlayer---"+e);
            notifyPlayStatusChanged(false);
            if (mOnAudioListener != null) {
                mOnAudioListener.onLoading(false);
            }
        }
    }

    @Override
    public boolean play() {
        // A paused track resumes from its position without reloading; otherwise the play list's
        // current song is loaded afresh.
        if (isPaused) {
            isPaused = false;
            mPlayer.start();
            AudioNotifier.getInstance().showNotification();
            notifyPlayStatusChanged(true);
            return true;
        }
        // prepare() on the play list decides whether there is a song to play; when it returns
        // false, nothing is reset and false is returned.
        if (mPlayList.prepare()) {
            // 查询下一次是否需要读取
            if (mPlayList.needLoadMore()) {
                mPlayList.getSongsFromNet();
            }
            try {
                mPlayer.reset();
                Blog blog = mPlayList.currentSong;
                if (blog != null) {
                    playBuffer(blog);
                }
            } catch (Exception e) {
                notifyPlayStatusChanged(false);
                LogUtils.d("---AudioIjkPlayer---"+e);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean play(PlayList playlist) {
        if (playlist == null) {
            return false;
        }
        isPaused = false;
        setPlayList(playlist);
        return play();
    }

    @Override
    public boolean play(PlayList playList, int index) {
        // Example: for a list of 5 songs, indexes 0 to 4 are accepted, and 5 returns false without
        // touching the current list.
        if (playList == null || index < 0 || index >= playList.getNumOfSongs()) {
            return false;
        }
        isPaused = false;
        playList.setPlayingIndex(index);
        setPlayList(playList);
        return play();
    }

    @Override
    public boolean play(Blog blog) {
        if (blog == null) {
            return false;
        }
        isPaused = false;
        // The whole play list is replaced by a one-item list for this Blog.
        this.mPlayList = new PlayList(blog);
        return play();
    }

    @Override
    public boolean playLast() {
        isPaused = false;
        if (mPlayList.hasLast()) {
            // last() moves the play list's current song back before play() loads it, and listeners
            // then get that Blog.
            Blog blog = mPlayList.last();
            play();
            notifyPlayLast(blog);
            return true;
        }
        return false;
    }

    public  int size(){
        if (mPlayList != null && mPlayList.songs != null){
            return mPlayList.songs.size();
        } else {
            return 0;
        }
    }

    @Override
    public void playNext(boolean manual) {
        if (isLoadingNext) {
            return;
        }
        isLoadingNext = true;
        isPaused = false;
        if (mPlayList.hasNext()) {
            // beginGetNext here and setGetNextFinish in startPlayAudio bracket the switch on the
            // play list side.
            Blog blog = mPlayList.beginGetNext();
            startPlayAudio(manual, blog);
        } else {
            isLoadingNext = false;
        }
    }

    /**
     * 开始播放下一首
     */
    public void startPlayAudio(boolean manual, Blog blog) {
        // When manual is true, listeners first get onComplete for the Blog passed in. Then play()
        // loads the play list's current song, and onSwitchNext follows.
        if (manual) {
            notifyComplete(blog);
        }
        play();
        notifyPlayNext(blog);
        mPlayList.setGetNextFinish();
        isLoadingNext = false;
    }


    @Override
    public boolean pause() {
        // While a prepare is pending, pausing is refused with a loading toast.
        if(isPreparing()) {
            if(AudioServiceHelper.getMusicService() != null) {
                Toast.makeText(AudioServiceHelper.getMusicService(), "正在加载中...", Toast.LENGTH_SHORT).show();
            }
            return false;
        }
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
            isPaused = true;
            notifyPlayStatusChanged(false);
            return true;
        } else {
            // Listeners hear the stopped status even when nothing was playing, so their state
            // stays in step.
            notifyPlayStatusChanged(false);
            return false;
        }
    }

    public void stop(){
        if(mPlayer != null){
            mPlayer.stop();
            mPlayer.reset();
        }
        isPrepared = false;
        isPaused = false;
        // After reset the player is not playing and no load is pending, so pause() only
        // broadcasts the stopped status.
        pause();
    }

    @Override
    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    @Override
    public boolean isPreparing() {
        return mPlayer != null && isPrepared;
    }

    @Override
    public int getProgress() {
        return mPlayer != null ? (int) mPlayer.getCurrentPosition() : 0;
    }
    //播放进度百分比
    public int getCurrProgress() {
        // Example: at position 30000 of 120000 the ratio is 0.25, and 25 is returned.
        if(mPlayer != null){
            double currPercent = 0;
            double duration = mPlayer.getDuration();
            double pos = mPlayer.getCurrentPosition();
            currPercent = pos / duration;
            return (int) (currPercent*100);
        }
        return 0;
    }

    @Override
    public Blog getPlayingSong() {
        return mPlayList == null ? null : mPlayList.currentSong;
    }

    @Override
    public boolean seekTo(int progress) {
        if (mPlayList.getSongs().isEmpty()){
            return false;
        }
        Blog playingSong = mPlayList.currentSong;
        if (playingSong == null || playingSong.getMusic() == null) {
            return false;
        }
        // A target at or past the Blog's own music duration is handled as a finished track. For
        // example, progress 180000 with duration 180000 runs onCompletion instead of seeking.
        if (playingSong.getMusic().getDuration() <= progress) {
            onCompletion(mPlayer);
        } else {
            mPlayer.seekTo(progress); //直接跳到progress数值处
        }
        return true;
    }

    @Override
    public void setPlayMode(PlayMode mode) {
        mPlayList.setPlayMode(mode);  //设置播放模式
    }

    public long getDuration() {
        return mPlayer != null ? mPlayer.getDuration() : 0;
    }

    @Override
    public void registerCallback(Callback callback) {
        mCallbacks.add(callback);
    }

    @Override
    public void unregisterCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    @Override
    public void removeCallbacks() {
        mCallbacks.clear();
    }

    @Override
    public void releasePlayer() {
        // Frees the native player and drops the play list. Clearing sInstance makes getInstance
        // build a fresh player, since this one has no player left.
        if (mPlayer != null) {
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
        mPlayList = null;
        sInstance = null;
    }


    @Override
    public void onPrepared(IMediaPlayer mp) {
        // Clears the pending-prepare flag, then starts output only when the music service exists.
        // The loading listener is told loading ended either way.
        isPrepared = false;
        if (mPlayer != null && AudioServiceHelper.getMusicService() != null) {
            mPlayer.start();
            AudioNotifier.getInstance().showNotification(true);
        }
        if(mOnAudioListener != null){
            mOnAudioListener.onLoading(false);
        }
    }

}
