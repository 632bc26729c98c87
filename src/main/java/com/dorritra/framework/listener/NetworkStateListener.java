package com.dorritra.framework.listener;

import android.net.NetworkInfo;

/**
 * Told each time the connectivity changes.
 */
public interface NetworkStateListener {
    void onNetworkState(boolean isNetworkAvailable, NetworkInfo netInfo);
}
