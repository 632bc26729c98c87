/*
 * Plays the notify sound once and the call sound on a loop from one SoundPool, loaded on first
 * use. callSoundStreamId keeps the looping stream for stopCallSound; zero means none.
 */
package com.jalbetra.finechat.message.manager

import android.media.SoundPool
import com.jalbetra.finechat.App
import com.jalbetra.finechat.R

/**
 * SoundPool音效播放管理器
 */
object SoundPoolManager {

    private val soundPool = SoundPool.Builder().build()
    private var notifySoundId = soundPool.load(App.instance(), R.raw.notify, 1)
    private var callSoundId = soundPool.load(App.instance(), R.raw.call, 1)

    private var callSoundStreamId = 0

    fun playNotifySound() {
        soundPool.play(notifySoundId, 1f, 1f, 1, 0, 1f)
    }

    fun playCallSound() {
        // Loop count -1 repeats until stopped.
        callSoundStreamId = soundPool.play(callSoundId, 1f, 1f, 1, -1, 1f)
    }

    fun stopCallSound() {
        if (callSoundStreamId != 0) {
            soundPool.stop(callSoundStreamId)
            callSoundStreamId = 0
        }
    }
}
