// Stand-in for ijkplayer's IjkMediaPlayer: hands playback on to android.media.MediaPlayer (no native libraries).
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import java.io.IOException;

public class IjkMediaPlayer implements IMediaPlayer {
    /**
     * Unlike ijkplayer's class, this one has no setOption, setSurface or setVolume, and decoding
     * is left to MediaPlayer's own codecs.
     */
    private final MediaPlayer mPlayer = new MediaPlayer();
    /** ijkplayer answers 0 for the position and duration until a source is prepared. */
    private boolean prepared;
    private OnPreparedListener onPrepared;

    public IjkMediaPlayer() {
        mPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            if (onPrepared != null) onPrepared.onPrepared(this);
        });
    }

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

    public void reset() { prepared = false; mPlayer.reset(); }

    public void release() { prepared = false; mPlayer.release(); }

    public boolean isPlaying() { return mPlayer.isPlaying(); }

    public long getCurrentPosition() { return prepared ? mPlayer.getCurrentPosition() : 0; }

    @Override
    public long getDuration() { return prepared ? mPlayer.getDuration() : 0; }

    /**
     * ijkplayer seeks with a long, but here it is cast to int, so positions past Integer.MAX_VALUE
     * milliseconds wrap.
     */
    public void seekTo(long msec) { mPlayer.seekTo((int) msec); }

    public void setOnPreparedListener(OnPreparedListener l) { onPrepared = l; }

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
