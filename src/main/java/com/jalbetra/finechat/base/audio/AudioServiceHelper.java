/*
 * Holds one process-wide reference to the running AudioService, so other code can reach it without
 * binding. The reference is set in the service's onCreate and cleared with null when it stops.
 * closeMusicService sends CMD_CLOSE only while a reference exists.
 */
package com.jalbetra.finechat.base.audio;

import com.dorritra.framework.utils.Utils;

public class AudioServiceHelper {
    private AudioServiceHelper() {
    }

    public static AudioServiceHelper getInstance() {
        return SingletonHolder.sMusicHelper;
    }

    private static class SingletonHolder {
        private static AudioServiceHelper sMusicHelper = new AudioServiceHelper();
    }

    private AudioService mMusicService;

    /**
     * Returns null before the service is created and after it stops, so callers must check.
     */
    public static AudioService getMusicService() {
        return AudioServiceHelper.getInstance().mMusicService;
    }


    /**
     * Called inside {@link AudioService#onCreate()}, and with null when the service stops.
     */
    public static void setPlayService(AudioService service) {
        AudioServiceHelper.getInstance().mMusicService = service;
    }


    public static void closeMusicService() {
        if (getMusicService() != null) {
            AudioService.startCommand(Utils.getApp(), AudioService.CMD_CLOSE);
        }
    }
}
