/*
 * Caches the device's connectivity state for the whole process: whether any network is connected,
 * whether it is Wi-Fi, and a type label. init creates one instance, whose constructor registers a
 * receiver for CONNECTIVITY_ACTION on the application context. Each broadcast rewrites all three
 * values and marks them known. Before the first broadcast, the getters ask ConnectivityManager on
 * demand and set their own known flag. The fields are volatile, so values written by the receiver
 * are seen by callers on other threads.
 */
package com.alroro.lib.stat;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.alroro.lib.stat.util.NetworkUtils;

public class NetworkMonitor {
    private static volatile NetworkMonitor instance;

    /**
     * Defaults apply until a query or broadcast sets them; the known flags below record whether
     * each value has come from the system yet.
     */
    private volatile boolean wifiConnected = false;
    private volatile boolean connected = true;
    private volatile String networkType = "others";

    private volatile boolean connectedKnown = false;
    private volatile boolean wifiKnown = false;
    private volatile boolean typeKnown = false;

    /**
     * The second null check under the lock stops two threads that both saw null from building two
     * instances and registering two receivers.
     */
    public static void init(Context context) {
        if (instance == null) {
            synchronized(NetworkMonitor.class) {
                if (instance == null) {
                    instance = new NetworkMonitor(context);
                }
            }
        }
    }

    public static NetworkMonitor getInstance(Context context) {
        init(context);
        return instance;
    }

    @SuppressLint("MissingPermission")
    public boolean isConnected(Context context) {
        // Only a known connected state short-circuits; a cached false is checked again on every
        // call, so a reconnect is seen even before a broadcast.
        if (connectedKnown && connected) {
            return true;
        }
        try {
            ConnectivityManager connManager =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Without the service it reports disconnected but leaves connectedKnown false, so the
            // next call tries again.
            if (connManager == null) {
                connected = false;
                return connected;
            }
            connectedKnown = true;
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            connected = networkInfo != null && networkInfo.isConnected();
            return connected;
        } catch(Throwable e) {
            connected = true;
            return connected;
        }
    }

    @SuppressLint("MissingPermission")
    public boolean isWifi(Context context) {
        // Unlike isConnected, a cached false is also returned, so after the first successful query
        // only broadcasts change this value.
        if (wifiKnown) {
            return wifiConnected;
        }
        try {
            ConnectivityManager connManager =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager == null) {
                wifiConnected = false;
                return wifiConnected;
            }
            wifiKnown = true;
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

            wifiConnected = networkInfo != null &&
                    networkInfo.isConnected() &&
                    networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            return wifiConnected;
        } catch(Throwable e) {
            wifiConnected = false;
            return wifiConnected;
        }
    }

    public String getNetworkType(Context context) {
        if (typeKnown) {
            return networkType;
        }
        // The flag is set before the checks, so the label computed below stays cached until a
        // broadcast replaces it.
        typeKnown = true;

        // Example: on mobile data, isConnected gives true and isWifi gives false, so the label
        // comes from NetworkUtils.getNetworkGeneration.
        if (!isConnected(context)) {
            networkType = "others";
        } else if(isWifi(context)) {
            networkType = "WiFi";
        } else {
            networkType = NetworkUtils.getNetworkGeneration(context);
        }

        return networkType;
    }

    private class ConnectivityReceiver extends BroadcastReceiver {
        @SuppressLint("MissingPermission")
        public void onReceive(Context context, Intent intent) {
            // All three values become known at once, so later getter calls return what this
            // broadcast set without querying.
            if (TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {
                connectedKnown = true;
                wifiKnown = true;
                typeKnown = true;
                ConnectivityManager connManager =
                        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connManager == null) {
                    networkType = "others";
                    wifiConnected = false;
                    connected = false;
                    return;
                }
                try {
                    NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
                    if (networkInfo == null || !networkInfo.isConnected()) {
                        networkType = "others";
                        wifiConnected = false;
                        connected = false;
                        return;
                    }
                    connected = true;
                    // Networks other than Wi-Fi and mobile count as connected but are labelled
                    // others.
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        wifiConnected = true;
                        networkType = "WiFi";
                    } else if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        wifiConnected = false;
                        networkType = NetworkUtils.getNetworkGeneration(context);
                    } else {
                        wifiConnected = false;
                        networkType = "others";
                    }
                } catch(SecurityException e) {
                    networkType = "others";
                    wifiConnected = false;
                    connected = true;
                }
            }
        }
    }

    private NetworkMonitor(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The application context outlives any single screen, so the receiver keeps updating the
        // state for the life of the process.
        context.getApplicationContext().registerReceiver(
                new ConnectivityReceiver(), filter);
    }
}
