/*
 * Gates ad placements by a daily show cap and by a minimum gap between three VPN events, and
 * records each show. shouldShow first compares today's stored count with the configured daily
 * limit, then runs isIntervalOk. isIntervalOk measures the time since the other two events against
 * the configured distance. recordEvent stamps static timestamps for "connected", "disconnected"
 * and "back_from_server_lists". recordShow stamps the event and raises the stored count, so the
 * next shouldShow sees the new values. The timestamps live only in static fields, so each new
 * process starts them at zero.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.app;

import android.content.Context;

import com.alroro.lib.ad.base.AdBase;
import com.alroro.lib.stat.util.StatLogger;
import app.util.AdShowStore;
import app.util.adconfig.AdShowConfig;

public class AdShowLimiter {

    /**
     * At 0, the elapsed time before any event equals the current epoch millis, which passes any
     * realistic distance.
     */
    private static long connectedTime = 0L;
    private static long disconnectedTime = 0L;
    private static long lastBackFromServerTime = 0L;

    public static boolean shouldShow(Context mContext, String ad) {
        StatLogger.info("ad-AdShowHelper", ">>>%s judgement go...", ad);

        int nTodayShowCount = AdShowStore.getTodayShowCount(mContext, ad);
        int nAdDayLimit = AdShowConfig.getDailyMaxShowCount(ad);
        // A negative limit turns the daily cap off, and a limit of 0 blocks the placement
        // outright. For example, with limit 3 and 3 shows today, 3 >= 3 gives false.
        if (nAdDayLimit >= 0 && nTodayShowCount >= nAdDayLimit) {
            StatLogger.info("ad-AdShowHelper", "\tday max count limited, [%s] already show: [%s] times", ad, nTodayShowCount);
            return false;
        }

        if (!isIntervalOk(ad)) {
            StatLogger.info("ad-AdShowHelper", "\twithin ad interval limited");
            return false;
        }
        return true;
    }

    public static void recordEvent(String ad) {
        if ("connected".equals(ad)) {
            connectedTime = System.currentTimeMillis();
        } else if ("disconnected".equals(ad)) {
            disconnectedTime = System.currentTimeMillis();
        } else if ("back_from_server_lists".equals(ad)) {
            lastBackFromServerTime = System.currentTimeMillis();
        }
    }

    private static boolean isIntervalOk(String ad) {
        // A configured distance of zero skips the gap check for every placement.
        if (AdShowConfig.getDistanceMillis() == 0L) {
            StatLogger.debug("ad-AdShowHelper", "\t\t>>Interval=0");
            return true;
        }

        if ("connected".equals(ad)) {
            // The smaller elapsed time wins, so the more recent of the other two events decides.
            // With a distance of 30000, a disconnect 10 s ago and a server-list return 60 s ago,
            // min is 10000, which is not > 30000, so false. An elapsed time exactly equal to the
            // distance is also rejected.
            long currentInterval = Math.min(System.currentTimeMillis() - disconnectedTime, System.currentTimeMillis() - lastBackFromServerTime);
            StatLogger.debug("ad-AdShowHelper", "\t\t>>current interval=%s|interval limit=%s", currentInterval, AdShowConfig.getDistanceMillis());
            return currentInterval > AdShowConfig.getDistanceMillis();
        }

        if ("disconnected".equals(ad)) {
            long currentInterval = Math.min(System.currentTimeMillis() - connectedTime, System.currentTimeMillis() - lastBackFromServerTime);
            StatLogger.debug("ad-AdShowHelper", "\t\t>>current interval=%s|interval limit=%s", currentInterval, AdShowConfig.getDistanceMillis());
            return currentInterval > AdShowConfig.getDistanceMillis();
        }

        if ("back_from_server_lists".equals(ad)) {
            long currentInterval = Math.min(System.currentTimeMillis() - connectedTime, System.currentTimeMillis() - disconnectedTime);
            StatLogger.debug("ad-AdShowHelper", "\t\t>>current interval=%s|interval limit=%s", currentInterval, AdShowConfig.getDistanceMillis());
            return currentInterval > AdShowConfig.getDistanceMillis();
        }

        // Placements other than the three event names have no gap rule.
        return true;
    }


    /**
     * The event stamp comes first, so a shown "connected" placement also restarts the gap clock
     * for the other two events. The count is read back and incremented, so 2 becomes 3.
     */
    public static void recordShow(Context context, String ad) {
        recordEvent(ad);
        AdShowStore.recordShowMillis(context, ad);
        AdShowStore.setDayShowCount(context, ad, AdShowStore.getTodayShowCount(context, ad) + 1);
    }

    /**
     * The show is recorded before show is called, so it counts even when show returns false.
     */
    public static Boolean recordAdShow(Context context, AdBase adBase) {
        // The placement string serves both as the store key and as the event name passed to
        // recordEvent.
        recordShow(context, adBase.getPlacement());
        return adBase.show();
    }
}
