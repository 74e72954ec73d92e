/*
 * Answers whether the device is online from static code: it gets the Application by reflection on
 * ActivityThread.currentApplication, then asks ConnectivityManager for the active network.
 */
package com.syrotra.flashinc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state, asked without a Context of the caller's.
 */
final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when the device has a connected network. The application context is taken from the
     * process's ActivityThread, which the platform sets before any component runs.
     */
    static boolean isNetworkAvailable() {
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // No active network gives null and so false, and a network that is known but not yet
            // connected is false too.
            return (info != null) && info.isConnected();
        } catch (ReflectiveOperationException e) {
            // Any reflection failure is read as offline instead of being thrown.
            return false;
        }
    }
}
