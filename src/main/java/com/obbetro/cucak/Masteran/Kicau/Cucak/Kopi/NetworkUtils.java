/*
 * Reports whether an active network exists and is connected, using the application context from
 * AndromoApplication so callers need no Context.
 */
package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * NetworkUtils - tells whether the device has a connected network.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    public static boolean isAvailable() {
        ConnectivityManager cm = (ConnectivityManager) AndromoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // When there is no active network the info is null, which counts as unavailable.
        return info != null && info.isConnected();
    }
}
