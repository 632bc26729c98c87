/*
 * Answers network-state questions by passing each call straight to the blankj utility library's
 * NetworkUtils method of the same name, with no logic of its own.
 */
package com.dorritra.framework.utils;

/**
 * Network state (over blankj's NetworkUtils).
 */
public final class NetworkUtils {

    public static boolean isConnected() {
        return com.blankj.utilcode.util.NetworkUtils.isConnected();
    }

    public static boolean isWifiConnected() {
        return com.blankj.utilcode.util.NetworkUtils.isWifiConnected();
    }

    public static boolean isAvailableByPing() {
        return com.blankj.utilcode.util.NetworkUtils.isAvailableByPing();
    }
}
