/*
 * Keeps one process-wide receiver for the connectivity broadcast and a static list of listeners.
 * Registering and unregistering go through the application context and are guarded by receiver, so
 * repeated calls do nothing. On each broadcast onReceive reads the active network and tells every
 * listener whether it is connected.
 */
package com.dorritra.framework.net.status;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorritra.framework.listener.NetworkStateListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives connectivity broadcasts and passes the new state to the added listeners.
 */
@SuppressWarnings("deprecation")
public class NetworkStateReceiver extends BroadcastReceiver {
    /**
     * Copy-on-write, so listeners added or removed during onReceive don't disturb the loop, which
     * walks a snapshot; adding one listener twice calls it twice.
     */
    private static final List<NetworkStateListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static NetworkStateReceiver receiver;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network this is false and info is null, so listeners must accept a null
        // NetworkInfo.
        boolean available = info != null && info.isConnected();
        for (NetworkStateListener listener : LISTENERS) {
            listener.onNetworkState(available, info);
        }
    }

    public static void registerNetworkStateReceiver(Context context) {
        if (receiver != null) return;
        receiver = new NetworkStateReceiver();
        // Registering on the application context keeps the registration from depending on the
        // caller's activity.
        context.getApplicationContext().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void unRegisterNetworkStateReceiver(Context context) {
        if (receiver == null) return;
        context.getApplicationContext().unregisterReceiver(receiver);
        receiver = null;
    }

    public static void addNetworkStateListener(NetworkStateListener listener) {
        LISTENERS.add(listener);
    }

    public static void removeNetworkStateListener(NetworkStateListener listener) {
        LISTENERS.remove(listener);
    }
}
