// Stand-in for ijkplayer's IjkMediaPlayer: hands playback on to android.media.MediaPlayer (no native libraries).
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import java.io.IOException;

public class IjkMediaPlayer implements IMediaPlayer {
    private final MediaPlayer mPlayer = new MediaPlayer();

    /** ijkplayer loads its native libraries here; MediaPlayer needs none. */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    /** A native profiler hook of ijkplayer; nothing to profile here. */
    public static void native_profileBegin(String libName) {
    }

    public void setDataSource(String path) throws IOException { mPlayer.setDataSource(path); }

    public void setDisplay(SurfaceHolder holder) { mPlayer.setDisplay(holder); }

    @SuppressWarnings("deprecation")
    public void setAudioStreamType(int streamType) { mPlayer.setAudioStreamType(streamType); }

    public void prepareAsync() { mPlayer.prepareAsync(); }

    public void start() { mPlayer.start(); }

    public void pause() { mPlayer.pause(); }

    public void stop() { mPlayer.stop(); }

    public void reset() { mPlayer.reset(); }

    public void release() { mPlayer.release(); }

    public boolean isPlaying() { return mPlayer.isPlaying(); }

    public long getCurrentPosition() { return mPlayer.getCurrentPosition(); }

    @Override
    public long getDuration() { return mPlayer.getDuration(); }

    public void seekTo(long msec) { mPlayer.seekTo((int) msec); }

    public void setOnPreparedListener(OnPreparedListener l) {
        mPlayer.setOnPreparedListener(l == null ? null : mp -> l.onPrepared(this));
    }

    public void setOnCompletionListener(OnCompletionListener l) {
        mPlayer.setOnCompletionListener(l == null ? null : mp -> l.onCompletion(this));
    }

    public void setOnErrorListener(OnErrorListener l) {
        mPlayer.setOnErrorListener(l == null ? null : (mp, what, extra) -> l.onError(this, what, extra));
    }

    public void setOnInfoListener(OnInfoListener l) {
        mPlayer.setOnInfoListener(l == null ? null : (mp, what, extra) -> l.onInfo(this, what, extra));
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
        mPlayer.setOnBufferingUpdateListener(l == null ? null : (mp, percent) -> l.onBufferingUpdate(this, percent));
    }
}
