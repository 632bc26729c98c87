/*
 * A process-wide singleton that plays one audio clip at a time through a single IjkMediaPlayer and
 * uses the proximity sensor to move sound between loudspeaker and earpiece. init must run first,
 * because the routing and wake-lock code uses the sensor, audio and power services it fetches.
 * play resets the player and prepares it asynchronously, onPrepared starts it, and the one
 * EventListener hears onStart then, and onStop from pause, stop, completion or errors.
 */
package com.jalbetra.finechat.publish.audio;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.PowerManager;
import android.text.TextUtils;

import com.dorritra.framework.utils.LogUtils;
import com.jalbetra.finechat.base.audio.AudioIjkPlayer;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class AudioSamplePlayer implements SensorEventListener,
        IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnPreparedListener   {

    private String TAG = AudioSamplePlayer.class.getName();
    private IjkMediaPlayer player;
    /**
     * Created eagerly at class load, so the player exists before init is ever called.
     */
    private static AudioSamplePlayer instance = new AudioSamplePlayer();
    private EventListener eventListener;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    private PowerManager mPowerManager;
    private PowerManager.WakeLock mWakeLock;
    private AudioManager mAudioManager;

    public static AudioSamplePlayer getInstance() {
        return instance;
    }
    private AudioSamplePlayer() {
        player = new IjkMediaPlayer();
    }
    public IjkMediaPlayer getPlayer() {
        return player;
    }

    public void init(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The proximity screen-off lock blanks the display while something covers the sensor.
        mWakeLock = mPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
    }

    public void registerWake(){
        if(mSensor != null && mSensorManager != null) {
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    /**
     * Passing false drops the lock without releasing it, and the field is nulled either way, so
     * the next setScreenOff builds a fresh lock.
     */
    public void unRegisterWake(boolean releaseWakeLock){
        if(mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        if(mWakeLock != null && releaseWakeLock){
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
        mWakeLock = null;
    }

    /**
     * The player's callbacks are attached only here, so until this runs, onPrepared never fires
     * and a prepared clip never starts.
     */
    public void setEventListener(EventListener eventListener) {
        if (player != null) {
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnPreparedListener(this);
        }
        this.eventListener = eventListener;
    }

    public void setScreenOff(){
        // Rebuilds the lock when unRegisterWake or setScreenOn has cleared it; mPowerManager must
        // already be set by init.
        if (mWakeLock == null){
            mWakeLock = mPowerManager.newWakeLock(
                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
        }
        mWakeLock.acquire();
    }

    public void setScreenOn(){
        if (mWakeLock != null){
            // A reference-counted lock needs one release per acquire, and repeated near readings
            // may have acquired it several times; turning counting off lets this one release free
            // them all.
            mWakeLock.setReferenceCounted(false);
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    private String mFileName;
    public void play(String path) throws IOException {
        play(path, null);
    }

    public void play(String path, String fileName) throws IOException {
        AudioIjkPlayer.getInstance().pause();
        // Calling play again with the same non-empty fileName while it plays acts as a toggle and
        // stops the clip; a null fileName never matches, so it always restarts.
        if (!TextUtils.isEmpty(mFileName) && mFileName.equals(fileName) && isPlay()) {
            stop();
            return;
        }
        this.mFileName = fileName;
        if(eventListener != null) {
            // Lets the listener reset whatever showed the previous clip before the new one loads.
            eventListener.onStop();
        }
        try {
            if(player != null) {
                // reset returns the player to idle, which setDataSource requires after any earlier
                // clip.
                player.reset();
                player.setDataSource(path);
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setDisplay(null);
                player.prepareAsync();
            }
        } catch (Exception e){
            LogUtils.e(e);
            e.printStackTrace();
        }
    }

    public boolean isPlay(){
        if (player != null){
            return player.isPlaying();
        }

        return false;
    }

    public void pause(){
        if (player != null && player.isPlaying()){
            player.pause();
            if(eventListener != null) {
                eventListener.onStop();
            }
        }
    }

    public void stop() {
        if(player != null && player.isPlaying()){
            player.stop();
            if(eventListener != null) {
                eventListener.onStop();
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The first proximity value is a distance; only exactly 0 counts as near, so a reading of
        // 5.0 routes sound back to the speaker and lets the screen on.
        float range = event.values[0];

        // Near the ear: switch to the earpiece, turn the screen off and restart playback
        if( 0.0f == range){
            changeToReceiver();
            setScreenOff();
            if (player != null && player.isPlaying()){
                // Restarting from the beginning lets the user hear the start of the clip once the
                // phone reaches the ear.
                player.seekTo(0);
            }
        } else {
            changeToSpeaker();
            setScreenOn();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private void changeToSpeaker(){
        mAudioManager.setSpeakerphoneOn(true);
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
    }

    private void changeToReceiver(){
        mAudioManager.setSpeakerphoneOn(false);
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        if(eventListener != null) {
            eventListener.onStop();
            // Cleanup, including giving up the wake lock and restoring speaker mode, happens only
            // when a listener is set.
            unRegisterWake(true);
            if (mAudioManager != null && mAudioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                changeToSpeaker();
            }
        }
    }

    @Override
    public boolean onError(IMediaPlayer iMediaPlayer, int i, int i1) {
        if(eventListener != null) {
            eventListener.onStop();
            unRegisterWake(true);
            if (mAudioManager != null && mAudioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                changeToSpeaker();
            }
        }

        // Returning true reports the error to the player as handled.
        return true;
    }

    @Override
    public void onPrepared(IMediaPlayer iMediaPlayer) {
        player.start();
        if(eventListener != null) {
            eventListener.onStart();
        }
    }

    public interface EventListener{
        void onStart();
        void onStop();
    }

}
