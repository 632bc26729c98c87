/*
 * Runs an Android service that can be started or bound, and passes every IPlayback call on to the
 * shared AudioIjkPlayer instance. Commands arrive as intents with ACTION_CMD and a CMD_NAME extra,
 * built by static helpers such as startCommand and startPlay, and onStartCommand maps them to
 * handler methods. In onCreate the service registers itself as the player's callback. Track
 * switches, completion and play-state changes then refresh the AudioNotifier notification, and
 * play-state changes also drive audio focus and the headphone-unplug receiver. A playlist passed
 * to startPlay waits in a static field until the next toggle that finds the player idle.
 */
package com.jalbetra.finechat.base.audio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.jeremyliao.liveeventbus.LiveEventBus;
import com.dorritra.framework.view.CusToast;
import com.jalbetra.finechat.App;
import com.jalbetra.finechat.R;
import com.jalbetra.finechat.find.model.Blog;
import com.jalbetra.finechat.rtc.ui.VideoChatActivity;

// 继承 Service
public class AudioService extends Service implements IPlayback, IPlayback.Callback, AudioManager.OnAudioFocusChangeListener {

    /**
     * Only intents with this action are acted on in onStartCommand; any other intent still leaves
     * the service started.
     */
    public static final String ACTION_CMD = "com.jalbetra.finechat.AUDIO_ACTION_CMD";

    public interface OnAudioListener {
        void onClose();
    }

    // 绑定Service的时候构建这样的Binder用于和外部交互
    public class AudioServiceBinder extends Binder {
        /**
         * Returns the outer service instance, so a bound client calls its methods directly instead
         * of sending intents.
         */
        public AudioService getService() {
            return AudioService.this;
        }
    }

    // 播放相关
    private final IBinder mBinder = new AudioServiceBinder();
    /**
     * Assigned in onCreate; changeAudioFocus dereferences it, so focus changes only work after
     * creation.
     */
    private AudioManager mAudioManager;

    //失去焦点时是否暂停了播放，重新获得焦点后据此继续播放
    private boolean isContinue = false;
    /**
     * 关于断开耳机时暂停播放的实现
     */
    private AudioStreamReceiver mNoisyReceiver;
    /**
     * The system sends ACTION_AUDIO_BECOMING_NOISY when output is about to fall back to the
     * speaker, for example when headphones are unplugged.
     */
    private IntentFilter mNoisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    /**
     * Shared player; releasePlayer sets it to null, after which every forwarding method returns
     * false, 0 or null, or does nothing.
     */
    private AudioIjkPlayer mPlayer;

    public static void startMusicService(Context context) {
        context.startService(new Intent(context, AudioService.class));
    }

    /**
     * Clears the helper reference first, so closeMusicService stops sending commands to a service
     * that is shutting down.
     */
    public static void stopMusicService(Context context) {
        AudioServiceHelper.setPlayService(null);
        context.stopService(new Intent(context, AudioService.class));
    }

    //绑定服务
    public static void bindService(Context context, ServiceConnection serviceConnection, int flag) {
        Intent intent = new Intent();
        intent.setClass(context, AudioService.class);
        context.bindService(intent, serviceConnection, flag);
    }

    /**
     * On API 26 and later the intent goes through startForegroundService, so a command can start
     * the service while the app is in the background.
     */
    public static void startCommand(Context context, String cmd) {
        Intent intent = new Intent(context, AudioService.class);
        intent.setAction(ACTION_CMD);
        intent.putExtra(CMD_NAME, cmd);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * The playlist travels in a static field rather than in the intent, and the CMD_TOGGLE it
     * sends is what consumes it; if audio is already playing, that toggle pauses instead and the
     * playlist waits for the next toggle.
     */
    public static void startPlay(Context context, PlayList playList) {
        Intent intent = new Intent(context, AudioService.class);
        intent.setAction(ACTION_CMD);
        intent.putExtra(CMD_NAME, CMD_TOGGLE);
        startPlaylist = playList;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Static, so it outlives a single service instance; handlerCmdToggle clears it after one use.
     */
    private static PlayList startPlaylist;

    public AudioService() {
    }

    //发布的接口
    public void setAudioListener(OnAudioListener onAudioListener) {
        this.onAudioListener = onAudioListener;
    }

    private OnAudioListener onAudioListener;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, which for a service
     * is the main thread.
     */
    public Handler mHandler = new Handler();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    //创建服务
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched first because changeAudioFocus needs it once playback begins.
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        AudioNotifier.getInstance().init(this);
        AudioServiceHelper.setPlayService(this);
        //获取播放器单例
        mPlayer = AudioIjkPlayer.getInstance();
        //注册回调
        registerCallback(this);

        LiveEventBus.get("EVENT_AUDIO_SERVICE_STAR").post("EVENT_AUDIO_SERVICE_STAR");
    }

    //销毁服务
    @Override
    public void onDestroy() {
        // releaseOther runs before releasePlayer because its removeCallbacks forwards to mPlayer,
        // which releasePlayer then sets to null.
        releaseOther();
        releasePlayer();
        super.onDestroy();
        //注销回调
        unregisterCallback(this);
        AudioServiceHelper.setPlayService(null);
    }

    /**
     * Abandoning focus here also unregisters the noisy receiver if one is registered.
     */
    public void releaseOther() {
        //清空所有的回调
        removeCallbacks();
        //取消焦点
        changeAudioFocus(false);
        //清空所有的通知
        AudioNotifier.getInstance().cancelAll();
    }

    /**
     * onStartCommand maps each of these names to a code from 0 to 5 and then to one handler.
     */
    public static final String CMD_NAME = "CMD_NAME";
    public static final String CMD_TOGGLE = "CMD_TOGGLE";
    public static final String CMD_NEXT = "CMD_NEXT";
    public static final String CMD_PREV = "CMD_PREV";
    public static final String CMD_PAUSE = "CMD_PAUSE";
    public static final String CMD_STOP = "CMD_STOP";
    public static final String CMD_CLOSE = "CMD_CLOSE";
    public static final String EXTRA_PLAYLIST = "EXTRA_PLAYLIST";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            String command = intent.getStringExtra(CMD_NAME);
            // Command names are converted to an int first; a name not in the list leaves cmd at
            // -1, so the second switch runs no handler.
            if (ACTION_CMD.equals(action)) {
                int cmd = -1;
                switch (command) {
                    case CMD_TOGGLE:
                        cmd = 0;
                        break;
                    case CMD_NEXT:
                        cmd = 1;
                        break;
                    case CMD_PREV:
                        cmd = 2;
                        break;
                    case CMD_PAUSE:
                        cmd = 3;
                        break;
                    case CMD_STOP:
                        cmd = 4;
                        break;
                    case CMD_CLOSE:
                        cmd = 5;
                        break;
                }
                switch (cmd) {
                    case 0:
                        handlerCmdToggle();
                        break;
                    case 1:
                        handlerCmdNext();
                        break;
                    case 2:
                        handlerCmdLast();
                        break;
                    case 3:
                        handlerCmdPause();
                        break;
                    case 4:
                        handlerCmdStop();
                        break;
                    case 5:
                        handlerCmdClose();
                        break;
                }

            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent, which the null check above skips.
        return Service.START_STICKY;
    }

    // 播放/暂停切换
    public void handlerCmdToggle() {
        // 如果正在准备中点击播放事件就什么也不做
        if (isPreparing()) {
            Toast.makeText(this, "正在加载中...", Toast.LENGTH_SHORT).show();
            return;
        }
        if (isPlaying()) {
            // 如果播放器正在播放就pause()
            pause();
        } else {
            // 如果播放器没有正在播放
            if (checkPlayable()) {
                // A playlist from startPlay takes priority over resuming. For example,
                // startPlay(list) while idle plays the list, the next toggle pauses, and the
                // toggle after that resumes through play().
                if (null != startPlaylist) {
                    play(startPlaylist);
                    startPlaylist = null;
                } else {
                    // 继续播放当前的歌曲
                    play();
                }
            }
        }
    }

    public void handlerCmdNext() {
        // Passes false to playNext, marking the skip as a user request rather than the end of a
        // track.
        if (checkPlayable()) {
            // 播放下一曲
            playNext(false);
        }
    }

    public void handlerCmdLast() {
        if (checkPlayable()) {
            // 播放上一曲
            playLast();
        }
    }

    /**
     * Pausing is not gated by checkPlayable, so it works during a video call too.
     */
    public void handlerCmdPause() {
        // 直接调用播放器的pause()方法
        pause();
    }

    public void handlerCmdStop() {
        // 正在播放则暂停，并退出前台服务
        if (isPlaying()) {
            pause();
        }
        // stopForeground(true) leaves foreground state and removes its notification, but the
        // service itself keeps running.
        stopForeground(true);
        LiveEventBus.get("EVENT_AUDIO_SERVICE_STOP").post("EVENT_AUDIO_SERVICE_STOP");
    }

    /**
     * Closing currently does exactly what stop does.
     */
    public void handlerCmdClose() {
        handlerCmdStop();
    }

    /**
     * While a video call is active, the toggle, next and previous handlers refuse to start audio
     * and show a centred toast instead.
     */
    public boolean checkPlayable() {
        if (VideoChatActivity.Companion.isCalling()) {
            CusToast.centerToast(App.Companion.instance(), R.string.tip_calling);
            return false;
        }
        return true;
    }

    @Override
    public void setPlayList(PlayList list) {
        if (mPlayer != null) {
            mPlayer.setPlayList(list);
        }
    }

    @Override
    public boolean play() {
        if (mPlayer != null) {
            return mPlayer.play();
        }
        return false;
    }

    /**
     * Not part of IPlayback; it plays a single URL directly through the player.
     */
    public void play(String fileUrl) {
        if (mPlayer != null) {
            mPlayer.playUrl(fileUrl);
        }
    }

    @Override
    public boolean play(PlayList list) {
        if (mPlayer != null) {
            return mPlayer.play(list);
        }
        return false;
    }

    @Override
    public boolean play(PlayList list, int startIndex) {
        if (mPlayer != null) {
            return mPlayer.play(list, startIndex);
        }
        return false;
    }

    @Override
    public boolean play(Blog song) {
        if (mPlayer != null) {
            return mPlayer.play(song);
        }
        return false;
    }

    @Override
    public boolean playLast() {
        if (mPlayer != null) {
            return mPlayer.playLast();
        }
        return false;
    }

    @Override
    public void playNext(boolean isComplete) {
        if (mPlayer != null) {
            mPlayer.playNext(isComplete);
        }
    }

    @Override
    public boolean pause() {
        if (mPlayer != null) {
            return mPlayer.pause();
        }
        return false;
    }

    @Override
    public boolean isPlaying() {
        if (mPlayer != null) {
            return mPlayer.isPlaying();
        }
        return false;
    }

    @Override
    public boolean isPreparing() {
        if (mPlayer != null) {
            return mPlayer.isPreparing();
        }
        return false;
    }

    @Override
    public int getProgress() {
        if (mPlayer != null) {
            return mPlayer.getProgress();
        }
        return 0;
    }

    @Override
    public Blog getPlayingSong() {
        if (mPlayer != null) {
            return mPlayer.getPlayingSong();
        }
        return null;
    }

    @Override
    public boolean seekTo(int progress) {
        if (mPlayer != null) {
            return mPlayer.seekTo(progress);
        }
        return false;
    }

    @Override
    public void setPlayMode(PlayMode playMode) {
        if (mPlayer != null) {
            mPlayer.setPlayMode(playMode);
        }
    }

    /**
     * Does nothing once mPlayer is null, which is why onCreate assigns the player first.
     */
    @Override
    public void registerCallback(Callback callback) {
        if (mPlayer != null) {
            mPlayer.registerCallback(callback);
        }
    }

    @Override
    public void unregisterCallback(Callback callback) {
        if (mPlayer != null) {
            mPlayer.unregisterCallback(callback);
        }
    }

    @Override
    public void removeCallbacks() {
        if (mPlayer != null) {
            mPlayer.removeCallbacks();
        }
    }

    /**
     * After this call every forwarding method in this class does nothing.
     */
    @Override
    public void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.releasePlayer();
            mPlayer = null;
        }
    }

    /**
     * The three track callbacks only refresh the notification; none of them changes playback.
     */
    @Override
    public void onSwitchLast(@Nullable Blog last) {
        // 播放上一曲 更新notification
        AudioNotifier.getInstance().showNotification();
    }

    @Override
    public void onSwitchNext(@Nullable Blog next) {
        // 播放下一曲 更新notification
        AudioNotifier.getInstance().showNotification();
    }

    @Override
    public void onComplete(@Nullable Blog next) {
        // 播放完成 更新notification
        AudioNotifier.getInstance().showNotification();
    }

    /**
     * Audio focus follows the play state. It is requested when playback starts and abandoned on
     * pause, unless the pause came from a focus loss, which also registers or removes the
     * headphone receiver.
     */
    @Override
    public void onPlayStatusChanged(boolean isPlaying) {
        // 播放暂停 更新notification状态栏
        AudioNotifier.getInstance().showNotification(isPlaying);
        // Play requests focus. A user pause, with isContinue false, abandons it. A pause caused by
        // focus loss, with isContinue true, keeps focus registered, so a later AUDIOFOCUS_GAIN can
        // still reach onAudioFocusChange and resume playback.
        if (isPlaying || !isContinue) {
            changeAudioFocus(isPlaying);
        }
    }


    /**
     * mNoisyReceiver is non-null only after it has been registered, so the release branch
     * unregisters just that receiver and a second release does nothing.
     */
    private void changeAudioFocus(boolean acquire) {
        if (acquire) {
            // Requests lasting focus on the music stream with this service as the listener.
            mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (mNoisyReceiver == null) {
                mNoisyReceiver = new AudioStreamReceiver();
            }
            registerReceiver(mNoisyReceiver, mNoisyFilter);
        } else {
            mAudioManager.abandonAudioFocus(this);
            if (mNoisyReceiver != null) {
                unregisterReceiver(mNoisyReceiver);
                mNoisyReceiver = null;
            }
        }
    }


    @Override
    public void onAudioFocusChange(int focusChange) {
        // All three loss types pause in the same way; ducking is not used.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS://失去焦点
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT://暂时失去焦点
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK://暂时失去焦点，允许低音量播放
                //失去焦点暂停播放器
                if (isPlaying()) {
                    // The flag is set only if something was playing, so a loss while paused never
                    // causes playback to resume when focus comes back.
                    isContinue = true;
                    pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                //获取焦点后继续播放
                if (isContinue) {
                    play();
                    isContinue = false;
                }
                break;
        }
    }

    /**
     * 当有线耳机或者蓝牙耳机断开时暂停播放
     */
    public class AudioStreamReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The pause goes through startCommand and onStartCommand instead of calling pause
            // directly, so it takes the same path as every other command.
            startCommand(context, CMD_PAUSE);
        }
    }


}
