/*
 * Wraps a single `SpKV` store named "vpn.mmkv" behind static get and put helpers that take a
 * `Context`. The store is opened lazily on the first call and kept in the shared static field
 * `kv`. Nearly every helper runs `getKv` while `kv` is null and then reads or writes. The guarded
 * getters return a fixed fallback when the store could not be opened, and that fallback can differ
 * from the caller's default. On top of this sit a few composite operations: migrating old
 * `SharedPreferences`, clearing groups of related keys, a daily counter reset and ban-status
 * mapping.
 */
package com.alroro.lib.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.format.DateUtils;

import com.allconnected.spkv.SpKV;
import com.alroro.lib.net.BeanApiStatus;

import java.util.HashSet;
import java.util.Set;

public class PrefsStore {
    /**
     * Stays null until `getKv` manages to open the store, and is then shared by all helpers for
     * the life of the process.
     */
    private static SpKV kv = null;

    public static void putStringSet(Context context, String key, Set<String> set) {
        if (kv == null) {
            getKv(context);
        }

        if (kv != null) {
            kv.putStringSet(key, set);
        }
    }

    public static void putBoolean(Context context, String key, boolean val) {
        if (kv == null) {
            getKv(context);
        }

        if (kv != null) {
            kv.putBoolean(key, val);
        }
    }

    public static long getLong(Context context, String key) {
        if (kv == null) {
            getKv(context);
        }
        // Both a missing key and an unavailable store give 0.
        return kv != null ? kv.getLong(key, 0L) : 0L;
    }

    public static String getString(Context context, String key) {
        if (kv == null) {
            getKv(context);
        }
        // A missing key gives null, but an unavailable store gives "". Callers must handle both
        // values.
        return kv != null ? kv.getString(key, null) : "";
    }

    public static Set<String> getStringSet(Context context, String key) {
        if (kv == null) {
            getKv(context);
        }

        // Null both for a missing key and for an unavailable store. `getBypassVpnPackages` turns
        // that null into an empty set.
        return kv != null ? kv.getStringSet(key, null) : null;
    }

    public static void removeKey(Context context, String key) {
        if (kv == null) {
            getKv(context);
        }

        if (kv != null) {
            kv.remove(key);
        }
    }

    /**
     * Double-checked opening under the class lock, so only the first caller opens the store. If
     * `open` throws `IllegalStateException`, the library is initialized with the given context and
     * `open` is tried once more. An exception from that second attempt propagates to the caller.
     */
    private static SpKV getKv(Context context) {
        if (kv == null) {
            synchronized (PrefsStore.class) {
                if (kv == null) {
                    try {
                        kv = SpKV.open("vpn.mmkv");
                    } catch (IllegalStateException e) {
                        SpKV.initialize(context);
                        kv = SpKV.open("vpn.mmkv");
                    }
                }
            }
        }
        return kv;
    }

    public static long getServerMs(Context context) {
        if (kv == null) {
            getKv(context);
        }
        return kv.getLong("server_ms");
    }

    /**
     * Only a stored value of exactly 1 maps to BANNED. A missing key reads as 0 and gives NORMAL,
     * and so does any other number, such as 2.
     */
    public static BeanApiStatus getVipBanStatus(Context context){
        BeanApiStatus vipBanStatus = BeanApiStatus.NORMAL;
        int n = getIntOr(context, "vip_banned", 0);
        if(n == 1){
            vipBanStatus = BeanApiStatus.BANNED;
        }
        return vipBanStatus;
    }

    /**
     * Copies both old `SharedPreferences` files into the store, sets the "copyed" marker and then
     * empties the old files. The import comes before the clear, so no values are dropped. If the
     * store cannot be opened, the old files are left untouched.
     */
    public static void migrateLegacyPrefs(Context context) {
        if (kv == null) {
            getKv(context);
        }

        if (kv == null) {
            return;
        }

        SharedPreferences sharePrefs = context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE);
        kv.importFromSharedPreferences(sharePrefs);

        SharedPreferences vpnPrefs = context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE);
        kv.importFromSharedPreferences(vpnPrefs);

        kv.putBoolean("copyed", true);
        sharePrefs.edit().clear().apply();
        vpnPrefs.edit().clear().apply();
    }

    /**
     * Once "server_list_time" is removed it reads as 0. `RemoteConfig.triggerServerSync` then sees
     * no sync today and returns -1, while the interval checks in `retryServerSync` and
     * `reconnectServerSync` pass, because the elapsed time is counted from 0.
     */
    public static void clearServerTimestamps(Context context) {
        removeKey(context, "key_ping_server_time");
        removeKey(context, "server_list_time");
    }

    /**
     * `VpnState.loadUser` reads "rewarded_time_millis" and "rewarded_timestamp". After this they
     * read as 0, so the reward expiry checks there no longer fire.
     */
    public static void clearRewardState(Context context) {
        removeKey(context, "rewarded_time_millis");
        removeKey(context, "rewarded_timestamp");
        removeKey(context, "pending_reward");
        removeKey(context, "verify_reward_timestamp");
    }

    /**
     * Resets the counter once per calendar day. A timestamp from an earlier day, or a missing one
     * that reads as 0, is replaced by the current time and the count key is removed. A second call
     * on the same day changes nothing.
     */
    public static void refreshDailyConnectCount(Context context) {
        long timestamp = getLong(context, "daily_connect_timestamp");
        if (!DateUtils.isToday(timestamp)) {
            putLong(context, "daily_connect_timestamp", System.currentTimeMillis());
            removeKey(context, "daily_connect_count");
        }
    }

    public static void setFirebaseApiList(Context context, String json) {
        if (kv == null) {
            getKv(context);
        }
        kv.putString("firebase_api_List", json);
    }

    public static void setAppInstanceId(Context context, String value) {
        if (kv == null) {
            getKv(context);
        }

        if (kv!= null) {
            kv.putString("key_app_instance_id", value);
        }
    }

    public static boolean getBoolean(Context context, String key) {
        if (kv == null) {
            getKv(context);
        }

        return kv != null ? kv.getBoolean(key, false) : false;
    }

    public static void putInt(Context context, String key, int val) {
        if (kv == null) {
            getKv(context);
        }

        if (kv != null) {
            kv.putInt(key, val);
        }
    }

    public static String getFirebaseApiList(Context context) {
        if (kv == null) {
            getKv(context);
        }
        return kv.getString("firebase_api_List");
    }

    public static BeanApiStatus getFreeBanStatus(Context context) {
        BeanApiStatus result = BeanApiStatus.NORMAL;
        int n = getIntOr(context, "free_banned", 0);
        if (n == 1) {
            result = BeanApiStatus.BANNED;
        }
        return result;
    }

    public static String getAppInstanceId(Context context) {
        if (kv == null) {
            getKv(context);
        }
        return kv != null ? kv.getString("key_app_instance_id", "") : "";
    }

    /**
     * Below Lollipop this is false whatever value is stored.
     */
    public static boolean isKillSwitchOn(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getBoolean(context, "kill_switch");
    }

    public static boolean getBooleanOr(Context context, String key, boolean dflt) {
        if (kv == null) {
            getKv(context);
        }

        // An unavailable store gives false, not `dflt`. The same holds for `getIntOr`, `getLongOr`
        // and `getStringOr`, which fall back to 0, 0L and "".
        return kv != null ? kv.getBoolean(key, dflt) : false;
    }

    public static void putLong(Context context, String key, long val) {
        if (kv == null) {
            getKv(context);
        }

        if (kv != null) {
            kv.putLong(key, val);
        }
    }

    public static void setBestApiList(Context context, String json) {
        if (kv == null) {
            getKv(context);
        }
        kv.putString("best_api_list", json);
    }

    public static int getIntOr(Context context, String key, int val) {
        if (kv == null) {
            getKv(context);
        }
        return kv != null ? kv.getInt(key, val) : 0;
    }

    public static void putString(Context context, String key, String val) {
        if (kv == null) {
            getKv(context);
        }

        if (kv != null) {
            kv.putString(key, val);
        }
    }

    public static long getLongOr(Context context, String key, long dflt) {
        if (kv == null) {
            getKv(context);
        }

        return kv != null ? kv.getLong(key, dflt) : 0L;
    }

    public static int getInt(Context context, String key) {
        if (kv == null) {
            getKv(context);
        }
        return kv != null ? kv.getInt(key, 0) : 0;
    }

    public static String getStringOr(Context context, String key, String dflt) {
        if (kv == null) {
            getKv(context);
        }

        return kv != null ? kv.getString(key, dflt) : "";
    }

    /**
     * Returns a new mutable `HashSet`, empty when the key is absent, so callers can change it
     * without touching the stored set.
     */
    public static Set<String> getBypassVpnPackages(Context context) {
        Set<String> bypassPkgs = getStringSet(context, "bypass_vpn_pkgs");
        if (bypassPkgs == null) {
            return new HashSet<>();
        }
        return new HashSet<>(bypassPkgs);
    }

    public static void setOvEnabled(Context context, boolean enabled) {
        getKv(context).putBoolean("enable_ov", enabled);
    }

    /**
     * Records the minutes together with the current time as "verify_reward_timestamp".
     * `clearRewardState` removes that timestamp again.
     */
    public static void setPlatformRewardedMinutes(Context context, int minutes) {
        putInt(context, "platform_rewarded_minutes", minutes);
        putLong(context, "verify_reward_timestamp", System.currentTimeMillis());
    }

    public static void setServerMs(Context context, long ms) {
        if (kv == null) {
            getKv(context);
        }
        kv.putLong("server_ms", ms);
    }

    public static String getBestApiList(Context context) {
        if (kv == null) {
            getKv(context);
        }
        return kv.getString("best_api_list");
    }

    public static void setIpsecEnabled(Context context, boolean enabled) {
        getKv(context).putBoolean("enable_ipsec", enabled);
    }
}
