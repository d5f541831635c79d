/*
 * Receives the chosen VPN server and status text changes.
 */
package app.server;

import com.alroro.lib.model.BeanVpnServer;

public interface ServerSelectListener {
    void onServerSelected(BeanVpnServer server);
    void onStatusChanged(String status);
}
