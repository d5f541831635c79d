package com.alroro.lib.rate.util;

import android.content.Context;

import com.alroro.lib.rate.config.RateConfig;
import com.alroro.lib.stat.StatAgent;
import com.alroro.lib.stat.util.NetworkUtils;
import com.alroro.lib.stat.util.StatLogger;
import com.alroro.lib.vpn.PrefsStore;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Helpers of the rate card: events, the user's country and kind, drawables by name and logging.
 */
public class AppUtils {
    private static final long NEW_USER_MILLIS = 72 * 3600 * 1000L;

    /**
     * Sends the event named prefix + source, e.g. "rate_show_" and "main" give "rate_show_main".
     */
    public static void logEvent(Context context, String prefix, String source) {
        StatAgent.onEvent(context, prefix + source);
    }

    public static void logEvent(Context context, String prefix, String source, HashMap<String, String> params) {
        StatAgent.onEventParams(context, prefix + source, params);
    }

    /**
     * New until 72 hours after the card was first shown ("new_show_millis", 0 before that).
     */
    public static boolean isNewUser(Context context) {
        long firstShow = PrefsStore.getLong(context, "new_show_millis");
        return firstShow == 0 || System.currentTimeMillis() - firstShow <= NEW_USER_MILLIS;
    }

    /**
     * True when the user's country code is one of tags; false for null tags.
     */
    public static boolean hasAnyTag(Context context, ArrayList<String> tags) {
        return tags != null && tags.contains(NetworkUtils.getCountryCode(context));
    }

    /**
     * True when the user's country is in the config's "low_star_level_country".
     */
    public static boolean isLowStarCountry(Context context) {
        return hasAnyTag(context, RateConfig.getLowStarLevelCountry());
    }

    /**
     * The id of the app's drawable of that name, 0 when there is none.
     */
    public static int getDrawableId(String name, Context context) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static void log(String msg) {
        StatLogger.debug("StarRate", msg);
    }
}
