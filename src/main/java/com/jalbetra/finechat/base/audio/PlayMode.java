/*
 * Defines three play modes and keeps the chosen one in SPUtils, stored by name under the key
 * "playMode". getDefault and getLastPlayMode both read that key and return LIST when nothing is
 * stored. switchNextMode cycles LIST to SHUFFLE to SINGLE and back to LIST.
 */
package com.jalbetra.finechat.base.audio;

import com.dorritra.framework.utils.SPUtils;

public enum  PlayMode {
    /**
     * 单曲循环
     */
    SINGLE,

    /**
     * 列表循环
     */
    LIST,

    /**
     * 随机播放
     */
    SHUFFLE;

    private static final String KEY_PLAY_MODE = "playMode";

    public static PlayMode getDefault() {
        String playMode = SPUtils.getInstance().getString(KEY_PLAY_MODE, null);
        if (null != playMode) {
            // valueOf throws IllegalArgumentException if the stored string matches no constant
            // name.
            return PlayMode.valueOf(playMode);
        }
        return LIST;
    }

    public static PlayMode switchNextMode(PlayMode mode) {
        if (null == mode) {
            return getDefault();
        }
        switch (mode) {
            case LIST:
                return SHUFFLE;
            case SHUFFLE:
                return SINGLE;
            case SINGLE:
                return LIST;
            default:
                return getDefault();
        }
    }


    /**
     * 读取保存的播放模式，若无设置则取 {@link #getDefault()}
     */

    public static PlayMode getLastPlayMode() {
        String playMode = SPUtils.getInstance().getString(KEY_PLAY_MODE, null);
        if (null != playMode) {
            return PlayMode.valueOf(playMode);
        }
        return getDefault();
    }

    public static void setPlayMode(PlayMode playMode) {
        // Stores name(), which is the exact form valueOf reads back in getDefault and
        // getLastPlayMode.
        SPUtils.getInstance().put(KEY_PLAY_MODE, playMode.name());
    }

}
