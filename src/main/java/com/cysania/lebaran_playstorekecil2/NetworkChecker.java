/*
 * Reports whether the device has a connected active network, looking up the connectivity service
 * through the process's current Application so callers pass no Context.
 */
package com.cysania.lebaran_playstorekecil2;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
final class NetworkChecker
{
    private NetworkChecker()
    {
    }

    static boolean isConnected()
    {
        final ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both count as offline.
        final NetworkInfo network = (manager == null) ? null : manager.getActiveNetworkInfo();
        return (network != null) && network.isConnected();
    }
}
