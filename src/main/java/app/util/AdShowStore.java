/*
 * Wraps a lazily opened key-value store named app.mmkv in static getters and setters. It holds ad
 * show counts and times, the connection count, first-launch and debug flags, and arbitrary strings
 * and booleans. Most methods call ensureStore first and fall back to 0, false or "" when the store
 * is still null. Daily counts depend on recordShowMillis: getTodayShowCount resets a category's
 * day counter whenever the last recorded show is not today. migrateLegacyPrefs copies a
 * SharedPreferences file in once and marks it as done.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.allconnected.spkv.SpKV;
import com.alroro.lib.stat.util.StatLogger;
import com.alroro.lib.vpn.PrefsStore;

public class AdShowStore {

    /**
     * Shared by every method here and assigned in this class only inside ensureStore.
     */
    public static SpKV store;

    /**
     * Returns today's show count for the given ad category; resets it to 0
     * when the last show was not today.
     */
    public static int getTodayShowCount(Context ctx, String adCodeCategory) {
        if (store == null) {
            ensureStore(ctx);
        }
        // Example: a show recorded yesterday makes isToday false, so day_show_count_ for that
        // category is written back to 0 and 0 is returned. A null store gives a time of 0, which
        // is also not today.
        boolean isToday = DateUtils.isToday(getLastShowMillis(ctx, adCodeCategory));
        if (!isToday) {
            if (store != null) store.putInt("day_show_count_" + adCodeCategory, 0);
            return 0;
        }
        return store == null ? 0 : store.getInt("day_show_count_" + adCodeCategory);
    }

    private static long getLastShowMillis(Context ctx, String adCodeCategory) {
        if (store == null) {
            ensureStore(ctx);
        }
        return store == null ? 0 : store.getLong("millis_show_" + adCodeCategory);
    }

    public static int getShowCount(Context ctx, String adCodeCategory) {
        if (store == null) {
            ensureStore(ctx);
        }
        // The key is the bare category with no prefix. This counter is separate from
        // day_show_count_ and is the one incrementShowCount raises.
        return store == null ? 0 : store.getInt(adCodeCategory, 0);
    }

    public static void putString(Context ctx, String key, String value) {
        if (store == null) {
            ensureStore(ctx);
        }
        if (store != null) store.putString(key, value);
    }

    public static void setFirstLaunch(Context ctx, boolean isFirstLaunch) {
        if (store == null) {
            ensureStore(ctx);
        }
        if (store != null) store.putBoolean("key_is_first_launch", isFirstLaunch);
    }

    public static String getString(Context ctx, String key) {
        if (store == null) {
            ensureStore(ctx);
        }
        // Returns "" only when the store could not be opened. Otherwise null is passed as the
        // default for a missing key.
        return store == null ? "" : store.getString(key, null);
    }

    public static void setInstalledAppTime(Context ctx, long installTime) {
        ensureStore(ctx).putLong("get_installed_app_time", installTime);
    }

    public static long getInstalledAppTime(Context ctx) {
        return ensureStore(ctx).getLong("get_installed_app_time", 0L);
    }

    public static void incrementShowCount(Context ctx, String adCode) {
        int count = getShowCount(ctx, adCode);
        // Reads the counter stored under the bare category key and writes it back plus one. For
        // example, a stored 2 becomes 3, and day_show_count_ is left untouched.
        if (store != null) store.putInt(adCode, count + 1);
    }

    public static void setDayShowCount(Context ctx, String whichAd, int count) {
        StatLogger.info("ad-AdShowHelper", "\t>>set %s show count %d", whichAd, count);
        if (store == null) {
            ensureStore(ctx);
        }
        if (store != null)
            store.putInt("day_show_count_" + whichAd, count);
    }

    public static void setConnectedCount(Context ctx, long count) {
        if (store == null) {
            ensureStore(ctx);
        }
        if (store != null)
            store.putLong("connected_count", count);
    }

    public static long getConnectedCount(Context ctx) {
        if (store == null) {
            ensureStore(ctx);
        }
        return store == null ? 0 : store.getLong("connected_count");
    }

    public static void recordShowMillis(Context ctx, String adCodeCategory) {
        if (store == null) {
            ensureStore(ctx);
        }
        if (store != null)
            store.putLong("millis_show_" + adCodeCategory, System.currentTimeMillis());
    }

    public static void migrateLegacyPrefs(Context ctx, String legacyName) {
        if (store == null) {
            ensureStore(ctx);
        }
        // The done flag is the legacy name with "copyed" appended, so each legacy file is imported
        // at most once. The old file is cleared only after the import and the flag write.
        if (store != null && !store.getBoolean(legacyName + "copyed")) {
            SharedPreferences sp = ctx.getSharedPreferences(legacyName, Context.MODE_PRIVATE);
            store.importFromSharedPreferences(sp);
            store.putBoolean(legacyName + "copyed", true);
            sp.edit().clear().apply();
        }
    }

    public static void setDebugMode(Context ctx, boolean debug) {
        ensureStore(ctx).putBoolean("debug_mode", debug);
    }

    public static boolean getBooleanOr(Context ctx, String key, boolean defaultValue) {
        if (store == null) {
            ensureStore(ctx);
        }
        // When the store is null this returns false, not defaultValue.
        return store == null ? false : store.getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context ctx, String key, boolean value) {
        if (store == null) {
            ensureStore(ctx);
        }
        if (store != null) store.putBoolean(key, value);
    }

    public static boolean isFirstLaunch(Context ctx) {
        if (store == null) {
            ensureStore(ctx);
        }
        return store == null ? false : store.getBoolean("key_is_first_launch", false);
    }

    public static boolean getBoolean(Context ctx, String key) {
        if (store == null) {
            ensureStore(ctx);
        }
        return store == null ? false : store.getBoolean(key, false);
    }

    /**
     * Uses double-checked locking on PrefsStore.class: the outer check skips the lock once the
     * store is open, and the inner check stops two threads from both opening it. If open throws
     * IllegalStateException, the library is initialized with the context and open is retried once.
     */
    private static SpKV ensureStore(Context ctx) {
        if (store == null) {
            synchronized (PrefsStore.class) {
                if (store == null) {
                    try {
                        store = SpKV.open("app.mmkv");
                    } catch (IllegalStateException e) {
                        SpKV.initialize(ctx);
                        store = SpKV.open("app.mmkv");
                    }
                }
            }
        }
        return store;
    }

    public static String getStringOr(Context ctx, String key, String defaultValue) {
        if (store == null) {
            ensureStore(ctx);
        }
        // Yields "" rather than defaultValue when the store is null.
        return store == null ? "" : store.getString(key, defaultValue);
    }

    public static boolean isDebugMode(Context ctx) {
        return ensureStore(ctx).getBoolean("debug_mode", false);
    }
}
