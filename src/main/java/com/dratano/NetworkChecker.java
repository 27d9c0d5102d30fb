/*
 * Answers whether any network is connected, using a context that is stored once per process.
 */
package com.dratano;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. The app hands it its context once, when the
 * process starts.
 */
final class NetworkChecker {
    private static Context context;

    private NetworkChecker() {
    }

    static void init(Context appContext) {
        // Keeps the application context, not an activity, since this static field outlives every
        // activity.
        context = appContext.getApplicationContext();
    }

    static boolean isAvailable() {
        // init must have run first, or context is null; getActiveNetworkInfo returns null when
        // there is no default network, which gives false.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
