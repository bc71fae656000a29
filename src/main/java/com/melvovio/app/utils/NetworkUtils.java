/*
 * Reports whether the active network is connected, using the given context or the app's.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melvovio.app.App;

public class NetworkUtils {

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives false. A connected network says nothing about whether any server
        // is reachable.
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable() {
        return isOnline(App.context());
    }
}
