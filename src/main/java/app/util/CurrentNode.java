/*
 * Process-wide static holder for the selected VPN server, a timestamp and an enabled flag, which
 * every caller reads and writes directly. Setting the server also writes a debug log line.
 */
package app.util;

import com.alroro.lib.model.BeanVpnServer;
import com.alroro.lib.stat.util.StatLogger;

public class CurrentNode {

    private static BeanVpnServer currentServer;
    private static long timestamp;
    public static boolean enabled;

    public static void setCurrentServer(BeanVpnServer server) {
        currentServer = server;
        StatLogger.debug("setCurrentNode", "server:" + server);
    }

    public static BeanVpnServer getCurrentServer() {
        return currentServer;
    }

    public static long getTimestamp() {
        return timestamp;
    }

    public static void setTimestamp(long timestamp) {
        CurrentNode.timestamp = timestamp;
    }
}
