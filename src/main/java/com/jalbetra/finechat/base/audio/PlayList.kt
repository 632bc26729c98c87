/*
 * Keeps an ordered queue of Blog tracks with a cursor and the track under it, plus a play mode
 * saved to shared preferences as 0, 1 or 2. last and beginGetNext move the cursor by one step, or
 * to a random slot in SHUFFLE, and every move goes through setPlayingIndex, which clamps the index
 * and refreshes currentSong. remove keeps the cursor on the same track.
 */
package com.jalbetra.finechat.base.audio

import com.dorritra.framework.utils.ShareParamUtils
import com.jalbetra.finechat.find.model.Blog
import kotlin.random.Random

class PlayList {

    @JvmField
    var songs: MutableList<Blog> = ArrayList<Blog>()
    @JvmField
    var playingIndex = 0
    @JvmField
    var playMode: PlayMode = PlayMode.LIST
    @JvmField
    var currentSong: Blog? = null

    /**
     * This restores the saved mode; any stored value other than 0 to 2 leaves the LIST default.
     */
    constructor() {
        when (ShareParamUtils.getInt("STORAGE_AUDIO_MODE")) {
            0 -> playMode = PlayMode.LIST
            1 -> playMode = PlayMode.SINGLE
            2 -> playMode = PlayMode.SHUFFLE
            else -> {
            }
        }
    }

    constructor(song: Blog) {
        songs.clear()
        songs.add(song)
        setPlayingIndex(0)
    }

    fun getPlayMode(): PlayMode {
        return playMode
    }

    fun getPlayingIndex(): Int {
        return playingIndex
    }

    fun getNumOfSongs(): Int {
        return songs.size
    }

    fun setPlayMode(playMode: PlayMode) {
        this.playMode = playMode
        when (playMode) {
            PlayMode.LIST -> ShareParamUtils.putInt("STORAGE_AUDIO_MODE", 0)
            PlayMode.SINGLE -> ShareParamUtils.putInt("STORAGE_AUDIO_MODE", 1)
            PlayMode.SHUFFLE -> ShareParamUtils.putInt("STORAGE_AUDIO_MODE", 2)
            else -> {
            }
        }
    }

    /**
     * This is true whenever the queue is non-empty, because the forward move wraps from the end
     * back to index 0.
     */
    fun hasNext(): Boolean {
        return songs.size > 0
    }

    fun hasLast(): Boolean {
        return if (playMode == PlayMode.SHUFFLE) songs.size > 0 else playingIndex - 1 >= 0
    }

    fun last(): Blog? {
        if (playMode == PlayMode.SHUFFLE) {
            playingIndex = Random.nextInt(songs.size)
            setPlayingIndex(playingIndex)
        } else {
            playingIndex -= 1
            setPlayingIndex(playingIndex)
        }
        return currentSong
    }

    fun beginGetNext(): Blog? {
        if (playMode == PlayMode.SHUFFLE) {
            playingIndex = Random.nextInt(songs.size)
            setPlayingIndex(playingIndex)
        } else {
            playingIndex += 1
            // The cursor wraps: with 3 songs at index 2 it reaches 3 and then goes back to 0.
            setPlayingIndex(if (playingIndex >= songs.size) 0 else playingIndex)
        }
        return currentSong
    }

    fun setGetNextFinish() {}

    fun getSongs(): List<Blog>? {
        return songs
    }

    fun setSongs(songs: MutableList<Blog>?) {
        if (songs != null) this.songs = songs
    }

    fun setSongs(song: Blog) {
        songs.add(song)
    }

    fun setPlayingIndex(index: Int) {
        playingIndex = index
        val size = songs.size
        when {
            size == 0 -> {
                currentSong = null
            }
            index < 0 -> {
            }
            index >= size -> {
                this.playingIndex = size - 1
            }
        }
        // currentSong comes from the requested index, not the clamped one: index 5 with 3 songs
        // sets playingIndex to 2 but currentSong to null.
        currentSong = if (index in 0 until size) songs[index] else null
    }

    fun remove(blog: Blog) {
        val length = songs.size
        for (i in 0 until length) {
            if (songs[i].id == blog.id) {   // 找
                // Removing a track before the cursor shifts later tracks left, so the cursor drops
                // by one: at cursor 3, removing index 1 gives cursor 2 on the same track.
                if (i < playingIndex) {
                    this.playingIndex -= 1
                }
                songs.removeAt(i)
                break
            }
        }
        // This re-clamps the cursor and refreshes currentSong, for example after the last track is
        // removed.
        setPlayingIndex(playingIndex)
    }

    fun isEmpty(): Boolean {
        return songs == null || songs!!.isEmpty()
    }


    fun getSongsFromNet() {

    }

    fun needLoadMore(): Boolean {
        return false
    }

    fun prepare(): Boolean {
        return true
    }
}
