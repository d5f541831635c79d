/*
 * Measures TCP connect time to every port of a list of VPN servers at once, using non-blocking
 * SocketChannels polled through one Selector. prepare must run first: it builds one Probe per
 * port, replacing the port number for ipsec servers when a saved port exists. start then gives all
 * probes up to 5 seconds in total, writes each port's delay in milliseconds or -1, sets each
 * server's delay from its sorted ports, and finally calls BeanACVpnService.releaseSockets.
 */
package com.alroro.lib.net;

import android.content.Context;
import android.text.TextUtils;

import com.alroro.lib.BeanACVpnService;
import com.alroro.lib.model.BeanPort;
import com.alroro.lib.model.BeanVpnServer;
import com.alroro.lib.vpn.PrefsStore;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.nio.channels.Channel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VpnLatencyTester {

    private List<BeanVpnServer> servers;

    /**
     * Probes are added by every prepare call and never removed, so one tester is meant for a
     * single run.
     */
    private List<Probe> probes = new ArrayList<>();

    private class Probe {
        private BeanVpnServer server;
        private BeanPort port;
        /**
         * True once the probe has settled, successfully or not; only a nonzero connectEnd marks a
         * success.
         */
        private boolean connected = false;
        private long connectStart;
        private long connectEnd = 0;

        Probe(BeanVpnServer server, BeanPort port) {
            this.server = server;
            this.port = port;
        }
    }

    /**
     * A probe that never settled, such as one that timed out or whose channel failed to open, gets
     * -1 like a failure. Each server then takes the delay of its first port after
     * removeInvalidPorts and sorting by BeanPort's natural order, or -1 when no ports remain.
     */
    private void computeDelays() {
        for (Probe probe : probes) {
            if (probe.connected) {
                //connected
                if (probe.connectEnd != 0) {
                    probe.port.delay = (int) (probe.connectEnd - probe.connectStart);
                } else {
                    //failed
                    probe.port.delay = -1;
                }
            } else {
                //failed
                probe.port.delay = -1;
            }
        }

        for (BeanVpnServer server : servers) {
            server.removeInvalidPorts();
            List<BeanPort> ports = server.getTotalPorts();
            if (ports != null && !ports.isEmpty()) {
                Collections.sort(ports);
                server.delay = (int) ports.get(0).delay;
            } else {
                server.delay = -1;
            }
        }
    }

    /**
     * Counts settled probes, not successful ones; an empty probe list returns true.
     */
    private boolean allConnected() {
        for (Probe probe : probes) {
            if (!probe.connected) return false;
        }
        return true;
    }

    private void runProbes() {
        Map<Channel, Probe> channelMap = new HashMap<>();
        int remain;
        Selector selector = null;
        try {
            selector = Selector.open();
            openChannels(channelMap, selector);
            //overall timeout
            long timeout = 1000 * 5;
            long start = System.currentTimeMillis();
            while (true) {
                remain = (int) (timeout + start - System.currentTimeMillis());
                if (remain <= 0) {
                    //time out, close the rest
                    break;
                }
                //check every 150ms
                selector.select(150);
                Set<SelectionKey> keySet = selector.selectedKeys();
                keySet.clear();

                for (Map.Entry<Channel, Probe> entry : channelMap.entrySet()) {
                    Channel ch = entry.getKey();
                    if (ch instanceof SocketChannel) {
                        boolean ok = checkConnection((SocketChannel) ch,
                                entry.getValue());
                        if (!ok) {
                            // A failed channel has its key cancelled but stays in the map; its
                            // probe is settled, so later rounds return true for it at once.
                            SelectionKey key = ((SocketChannel) ch).keyFor(selector);
                            key.cancel();
                        }
                    }
                }
                if (allConnected()) {
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Closes the selector and every channel even after an exception, and delays are
            // computed in every case.
            closeSelector(selector);
            for (Map.Entry<Channel, Probe> entry : channelMap.entrySet()) {
                closeQuietly(entry.getKey());
            }
        }
        computeDelays();
    }

    /**
     * create a probe for every port of the given servers
     */
    public void prepare(Context context, List<BeanVpnServer> servers) {
        this.servers = servers;
        for (BeanVpnServer server : servers) {
            List<BeanPort> ports = server.getTotalPorts();
            if (ports != null && !ports.isEmpty()) {
                for (BeanPort port : ports) {
                    if (TextUtils.equals(server.protocol, "ipsec")) {
                        // The override applies only when the saved value is 0 or more, and it
                        // changes the port object held by the server.
                        int ipsecPort = PrefsStore.getIntOr(context, "ipsec_port", -1);
                        if (ipsecPort > -1) {
                            port.port = ipsecPort;
                        }
                    }
                    probes.add(new Probe(server, port));
                }
            }
        }
    }

    /**
     * run the probes and update the delays.
     */
    public void start() {
        runProbes();
        BeanACVpnService.releaseSockets(this);
    }

    private void openChannels(Map<Channel, Probe> channelMap, Selector selector) {
        for (Probe probe : probes) {
            SocketChannel cc = null;
            InetSocketAddress isa = new
                    InetSocketAddress(probe.server.host, probe.port.port);
            try {
                //open new channel
                cc = SocketChannel.open();
                cc.configureBlocking(false);
                // Timed before the socket is protected and connected, so the delay also covers the
                // protect call.
                probe.connectStart = System.currentTimeMillis();
                BeanACVpnService.protectTcpSocket(this, cc.socket());
                cc.connect(isa);
                cc.register(selector, SelectionKey.OP_READ);
                channelMap.put(cc, probe);
            } catch (Throwable e) {
                closeQuietly(cc);
            }
        }
    }

    /**
     * check the connection result
     */
    private boolean checkConnection(SocketChannel sc, Probe probe) {
        if (probe.connected) {
            return true;
        }
        try {
            if (sc.isConnected()) {
                //connection is ok
                probe.connected = true;
                probe.connectEnd = System.currentTimeMillis();
                return true;
            } else {
                if (sc.isConnectionPending()) {
                    if (sc.finishConnect()) {
                        //connection is ok
                        probe.connected = true;
                        probe.connectEnd = System.currentTimeMillis();
                        return true;
                    }
                } else {
                    //no connection pending
                    probe.connected = true;
                    return true;
                }
            }
        } catch (Throwable e) {
            probe.connected = true;
            closeQuietly(sc);
            return false;
        }
        return true;
    }

    /**
     * Errors on close are printed and swallowed so cleanup of the remaining channels continues.
     */
    private static void closeQuietly(final Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private static void closeSelector(final Selector c) {
        if (c != null) {
            try {
                c.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

}
