package com.alroro.lib.vpn;

import java.util.Vector;

public class TrafficStats {
    /**
     * Holds rx total, tx total, rx delta and tx delta, in that order.
     */
    private static long[] totals = new long[] { 0, 0, 0, 0 };
    private static Vector<TrafficListener> listeners = new Vector<>();

    public interface TrafficListener {
        void onTrafficUpdate(long rx, long tx, long drx, long dtx);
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

    public static synchronized void updateTraffic(long rxBytes, long txBytes) {
        long lastRx = totals[0];
        long rxDiff = rxBytes - lastRx;
        long lastTx =totals[1];
        long txDiff = txBytes - lastTx;
        // Deltas are clamped at 0 so a counter that restarts lower does not give negative traffic.
        // For example, last rx 1000 then 200 gives 0, and then 1500 gives 500.
        totals = new long[] { rxBytes,
                txBytes,
                Math.max(0, rxDiff),
                Math.max(0, txDiff) };
        for (TrafficListener client : listeners) {
            client.onTrafficUpdate(rxBytes, txBytes, totals[2], totals[3]);
        }
    }
}
