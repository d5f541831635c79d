package com.alroro.lib;

import android.content.Intent;

import com.alroro.lib.model.BeanVpnServer;

/**
 * Host-side operations the VPN library calls to connect, disconnect, store and check servers.
 */
public interface VpnServiceCallback {
    void connectServer(BeanVpnServer vpnServer);

    void disconnectServer(BeanVpnServer vpnServer);

    void stopVpnService();

    boolean handleError(int errorCode, String s);

    void saveServer(BeanVpnServer vpnServer);

    void reportError(int errorCode, String s);

    boolean isServerUsable(BeanVpnServer vpnServer);

    void startVpn();

    long measureLatency(BeanVpnServer vpnServer);

    void startVpnFromIntent(Intent intent);
}
