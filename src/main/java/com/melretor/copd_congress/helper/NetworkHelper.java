/*
 * Asks the ConnectivityManager for the active network through the application context, so it works
 * without an Activity.
 */
package com.melretor.copd_congress.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melretor.copd_congress.ApplicationContextFactory;

/**
 * Tells whether the device has a network connection.
 ***/
public class NetworkHelper {
    public static boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) ApplicationContextFactory.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active. isConnected is false while
        // a connection is still being set up.
        return networkInfo != null && networkInfo.isConnected();
    }
}
