package com.alroro.lib;

import android.content.Intent;

import com.alroro.lib.model.BeanVpnServer;

/**
 * Connection events the VPN library posts to its listeners on the main looper.
 */
public interface VpnServiceCallback {
    void onConnected(BeanVpnServer vpnServer);

    void onConnectStarted(BeanVpnServer vpnServer);

    void onReconnecting();

    boolean onSwitchPort(int port, String proto);

    void onDisconnected(BeanVpnServer vpnServer);

    void onError(int errorCode, String errorName);

    boolean onSwitchServer(BeanVpnServer vpnServer);

    void onConnectPrepare();

    long getConnectedDelay(BeanVpnServer vpnServer);

    void onRequestPermission(Intent intent);
}
