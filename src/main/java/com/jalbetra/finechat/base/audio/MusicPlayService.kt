/*
 * Plays one audio stream from a URL sent by intent and holds at most one MediaPlayer at a time.
 * onStartCommand handles ACTION_PLAY by releasing any earlier player, building a new one with
 * music audio settings and preparing it asynchronously. onPrepared starts playback once the stream
 * is ready, and onDestroy releases whatever player is left. Nothing binds to the service, so
 * callers only drive it through start intents.
 */
package com.jalbetra.finechat.base.audio

import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.IBinder

class MusicPlayService : Service(), MediaPlayer.OnPreparedListener {

    private var mMediaPlayer: MediaPlayer? = null

    companion object{
        const val ACTION_PLAY = "com.finechat.action.PLAY"

        const val EXTRA_URL = "EXTRA_URL"
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }


    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        val action: String = intent.action
        val url = intent.getStringExtra(EXTRA_URL)
        // This stays null below API 26, where the legacy stream type is used instead; the non-null
        // assertion in the play branch depends on both checks testing the same version.
        var attributes: AudioAttributes? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val builder = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
            attributes = builder.build()
        }
        when (action) {
            ACTION_PLAY -> {
                // Releasing the old player first stops a stream that is still playing, so a new
                // play request replaces it rather than overlapping it.
                mMediaPlayer?.release()
                mMediaPlayer = null
                val player = MediaPlayer()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    player.setAudioAttributes(attributes!!)
                } else {
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC)
                }
                player.setDataSource(url)
                player.prepareAsync()
                player.setOnPreparedListener(this)
                mMediaPlayer = player
            }
        }
        // If the system kills the service, it is not recreated to replay the last request.
        return START_NOT_STICKY
    }

    override fun onPrepared(mediaPlayer: MediaPlayer) {
        mediaPlayer.start()
    }

    override fun onDestroy() {
        mMediaPlayer?.release()
        mMediaPlayer = null
        super.onDestroy()
    }
}
