package com.alroro.lib.vpn;

import java.util.Vector;

public class TrafficStats {
    /**
     * Holds tx total, rx total, tx delta and rx delta, in that order.
     */
    private static long[] totals = new long[] { 0, 0, 0, 0 };
    private static Vector<TrafficListener> listeners = new Vector<>();

    public interface TrafficListener {
        void onTrafficUpdate(long tx, long rx, long dtx, long drx);
    }

    /**
     * A new listener gets the current totals at once. Adding the same listener twice has no
     * effect.
     */
    public static synchronized void addListener(TrafficListener client) {
        if (!listeners.contains(client)) {
            client.onTrafficUpdate(totals[0], totals[1], totals[2], totals[3]);
            listeners.add(client);
        }
    }

    public static synchronized void removeListener(TrafficListener client) {
        listeners.remove(client);
    }

    public static synchronized void updateTraffic(long txBytes, long rxBytes) {
        long lastTx = totals[0];
        long txDiff = txBytes - lastTx;
        long lastRx =totals[1];
        long rxDiff = rxBytes - lastRx;
        // Deltas are clamped at 0 so a counter that restarts lower does not give negative traffic.
        // For example, last tx 1000 then 200 gives 0, and then 1500 gives 500.
        totals = new long[] { txBytes,
                rxBytes,
                Math.max(0, txDiff),
                Math.max(0, rxDiff) };
        for (TrafficListener client : listeners) {
            client.onTrafficUpdate(txBytes, rxBytes, totals[2], totals[3]);
        }
    }
}
