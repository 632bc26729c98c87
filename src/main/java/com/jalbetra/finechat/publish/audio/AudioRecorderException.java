/*
 * Checked exception wrapping the failure that stopped recording from starting.
 */
package com.jalbetra.finechat.publish.audio;

/**
 * 录音无法开始（无权限、设备被占用等）
 */
public class AudioRecorderException extends Exception {
    public AudioRecorderException(Throwable cause) {
        super(cause);
    }
}
