/*
 * Turns remote JSON configuration fetched by `RemoteConfigManager.fetchRemoteJson` into feature
 * flags and server-refresh decisions. Some checks also depend on the device country, the Android
 * version or root status. The three sync methods read the "refresh_servers_config" object
 * ("foreground", "retry" and "reconnect" sections) and the stored "server_list_time". When they
 * decide a refresh is due, they queue a high-priority `VpnServerUpdater` on `ThreadPoolManager`
 * and return the configured timeout in seconds. Whenever no refresh is queued they return -1. Each
 * flag method falls back to its own default when the config or a key is absent.
 */
package com.alroro.lib.vpn;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.firebase.crashlytics.internal.common.CommonUtils;
import com.alroro.lib.net.VpnServerUpdater;
import com.alroro.lib.stat.executor.BeanPriority;
import com.alroro.lib.stat.executor.ThreadPoolManager;
import com.alroro.lib.stat.firebase.RemoteConfigManager;
import com.alroro.lib.stat.util.NetworkUtils;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteConfig {
    /**
     * Below Lollipop this is always false. Otherwise it is true unless the config sets
     * "enable_select" to false.
     */
    public static boolean isBypassVpnEnabled() {
        if (Build.VERSION.SDK_INT <Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        boolean enabled = true;
        JSONObject configObj = RemoteConfigManager.fetchRemoteJson("bypass_vpn_config");
        if (configObj != null) {
            enabled = configObj.optBoolean("enable_select", true);
        }
        return enabled;
    }

    /**
     * Returns the entry for the device's country code, or the "default" entry when that country
     * has no key. Null means the whole config is missing.
     */
    public static JSONObject getFileEncryptConfig(Context context) {
        JSONObject parentObj = RemoteConfigManager.fetchRemoteJson("file_encrypt_config");
        if (parentObj != null) {
            String country = NetworkUtils.getCountryCode(context);
            if (parentObj.has(country)) {
                return parentObj.optJSONObject(country);
            } else {
                return parentObj.optJSONObject("default");
            }
        }
        return null;
    }

    /**
     * Runs only when the last server list sync happened today. A sync from an earlier day, or none
     * at all (stored 0), returns -1 at once without queuing a refresh.
     */
    public static int triggerServerSync(Context context) {
        long lastSyncTime = PrefsStore.getLong(context, "server_list_time");
        if (!DateUtils.isToday(lastSyncTime)) {
            return -1;
        }

        int timeoutInSeconds = -1;
        JSONObject parentObj = RemoteConfigManager.fetchRemoteJson("refresh_servers_config");
        if (parentObj == null) {
            return timeoutInSeconds;
        }

        JSONObject configObj = parentObj.optJSONObject("foreground");
        if (configObj == null) {
            return timeoutInSeconds;
        }

        // Only hours of the day are compared. Minutes are ignored both for the rush-hour windows
        // and for the interval check below.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lastSyncTime);
        int lastSyncTimeHour = calendar.get(Calendar.HOUR_OF_DAY);
        calendar.setTimeInMillis(System.currentTimeMillis());
        int currentTimeHour = calendar.get(Calendar.HOUR_OF_DAY);

        boolean shouldRefresh = false;
        JSONArray hardcodedArray = configObj.optJSONArray("rush_hours");
        if (hardcodedArray != null) {
            // A single rush hour triggers once per hour: when the current hour matches and the
            // last sync was in a different hour. For example, with [20], a last sync at 14 and now
            // 20 refreshes, while a last sync at 20:05 and now 20:40 does not.
            if (hardcodedArray.length() == 1) {
                int hour = hardcodedArray.optInt(0) % 24;
                if (currentTimeHour == hour && lastSyncTimeHour != hour) {
                    shouldRefresh = true;
                }
            } else if (hardcodedArray.length() == 2) {
                int startHour = hardcodedArray.optInt(0) % 24;
                int endHour = hardcodedArray.optInt(1) % 24 + startHour;
                // The window wraps past midnight. For example, [22, 4] gives end 2, so now must be
                // 22 or later or before 2, and the last sync must lie from 2 up to 21. Now 23 with
                // a last sync at 15 refreshes, but a last sync at 1 does not.
                if (endHour >= 24) {
                    endHour -= 24;
                    if (currentTimeHour >= startHour || currentTimeHour <endHour) {
                        if (lastSyncTimeHour <startHour && lastSyncTimeHour >= endHour) {
                            shouldRefresh = true;
                        }
                    }
                } else {
                    if (currentTimeHour >= startHour && currentTimeHour <endHour) {
                        if (lastSyncTimeHour <startHour || lastSyncTimeHour >= endHour) {
                            shouldRefresh = true;
                        }
                    }
                }
            }
        }

        if (shouldRefresh) {
            ThreadPoolManager.getInstance().execute(new VpnServerUpdater(context, BeanPriority.HIGH));
            // The rush-specific timeout takes precedence, and "sync_timeout" is the fallback.
            if (configObj.has("sync_timeout_rush")) {
                timeoutInSeconds = configObj.optInt("sync_timeout_rush", -1);
            } else {
                timeoutInSeconds = configObj.optInt("sync_timeout", -1);
            }
            return timeoutInSeconds;
        }

        int minutesSinceSync;
        int interval = configObj.optInt("refresh_interval", -1);
        if (interval <= 0) {
            return timeoutInSeconds;
        }

        // Elapsed minutes are estimated from whole hours. For example, a last sync at 10:50 and
        // now 11:05 counts as 60 minutes, while 10:05 and 10:55 counts as 0.
        minutesSinceSync = (currentTimeHour - lastSyncTimeHour) * 60;
        if (minutesSinceSync >= interval) {
            ThreadPoolManager.getInstance().execute(new VpnServerUpdater(context, BeanPriority.HIGH));
            timeoutInSeconds = configObj.optInt("sync_timeout", -1);
            return timeoutInSeconds;
        }
        return timeoutInSeconds;
    }

    /**
     * Without a config, the country is matched by substring against the literal "AE,IR", so "IR"
     * gives false and "US" gives true. With a config but no list, the result is true. Otherwise it
     * is false only for a case-insensitive match, and blank entries are skipped.
     */
    public static boolean shouldRetest(Context context) {
        String country = NetworkUtils.getCountryCode(context);
        JSONObject configObj = RemoteConfigManager.fetchRemoteJson("retest_config");
        if (configObj==null) {
            return !"AE,IR".contains(country);
        }

        JSONArray excludedCountries = configObj.optJSONArray("excluded_countries");
        if (excludedCountries == null) {
            return true;
        }

        for (int i = 0; i< excludedCountries.length(); i++) {
            String name = excludedCountries.optString(i);
            if (TextUtils.isEmpty(name)) {
                continue;
            }

            if (name.equalsIgnoreCase(country)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when the device country appears in "enable_countries", ignoring case. A missing
     * config or list gives false.
     */
    public static boolean isPingLogEnabled(Context context) {
        JSONObject configObj = RemoteConfigManager.fetchRemoteJson("ping_log_config");
        JSONArray countries;
        if (configObj != null) {
            countries = configObj.optJSONArray("enable_countries");
            if (countries != null) {
                String currentCountry = NetworkUtils.getCountryCode(context);
                for (int i = 0; i< countries.length(); i++) {
                    if (currentCountry.equalsIgnoreCase(countries.optString(i))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Rooted devices always give false. Otherwise the result is true unless the country's file
     * encrypt config sets "conn_record_mandatory" to true.
     */
    public static boolean isConnRecordRequired(Context context) {
        if (CommonUtils.isRooted(context)) {
            return false;
        }

        boolean isRequired = true;
        JSONObject configObj = getFileEncryptConfig(context);
        if (configObj != null) {
            isRequired = !configObj.optBoolean("conn_record_mandatory", false);
        }
        return isRequired;
    }

    public static boolean isGetInstalledAppsEnabled() {
        boolean enabled = false;
        JSONObject configObj = RemoteConfigManager.fetchRemoteJson("get_installed_apps_config");
        if (configObj != null) {
            enabled = configObj.optBoolean("enable_get_installed_apps");
        }
        return enabled;
    }

    /**
     * Queues a refresh only when `retryTime` is listed in "retry_times" and at least
     * "refresh_interval" minutes have passed since the last server list sync. For example, with
     * [2, 5], a `retryTime` of 5, an interval of 30 and a list 40 minutes old, the refresh is
     * queued. A missing interval reads as 0, so the time check always passes.
     */
    public static int retryServerSync(Context context, int retryTime) {
        int timeoutInSeconds = -1;
        JSONObject parentObj = RemoteConfigManager.fetchRemoteJson("refresh_servers_config");
        if (parentObj == null) {
            return timeoutInSeconds;
        }

        JSONObject configObj = parentObj.optJSONObject("retry");
        if (configObj == null) {
            return timeoutInSeconds;
        }

        JSONArray retryTimesArray = configObj.optJSONArray("retry_times");
        if (retryTimesArray == null) {
            return timeoutInSeconds;
        }

        int length = retryTimesArray.length();
        int item;
        boolean shouldRetry = false;
        for (int i = 0; i<length; i++) {
            item = retryTimesArray.optInt(i, -1);
            if (retryTime == item) {
                shouldRetry = true;
                break;
            }
        }

        if (!shouldRetry) {
            return timeoutInSeconds;
        }

        long currentTimestamp = System.currentTimeMillis();
        long timeStamp = PrefsStore.getLong(context, "server_list_time");
        int minutes = configObj.optInt("refresh_interval");

        if (currentTimestamp - timeStamp< minutes * 60 * 1000) {
            return timeoutInSeconds;
        }

        boolean pingOnly = configObj.optBoolean("ping_only", false);
        ThreadPoolManager.getInstance().execute(new VpnServerUpdater(context, BeanPriority.HIGH, pingOnly));
        timeoutInSeconds = configObj.optInt("sync_timeout", -1);
        return timeoutInSeconds;
    }

    public static int reconnectServerSync(Context context, long connectTime) {
        int timeoutInSeconds = -1;
        JSONObject parentObj = RemoteConfigManager.fetchRemoteJson("refresh_servers_config");
        if (parentObj == null) {
            return timeoutInSeconds;
        }

        JSONObject configObj = parentObj.optJSONObject("reconnect");
        if (configObj == null) {
            return timeoutInSeconds;
        }

        // A missing "connected_minutes" reads as -1, which gives a limit of -60000 ms, so any
        // connection started in the past exceeds it and -1 is returned. For example, with 10
        // minutes, a connection made 3 minutes ago goes on to the interval check.
        int minutes = configObj.optInt("connected_minutes", -1);
        if (System.currentTimeMillis() - connectTime > minutes * 1000 * 60) {
            return timeoutInSeconds;
        }

        long currentTimestamp = System.currentTimeMillis();
        long timeStamp = PrefsStore.getLong(context, "server_list_time");
        minutes = configObj.optInt("refresh_interval");

        if (currentTimestamp - timeStamp< minutes * 60 * 1000) {
            return timeoutInSeconds;
        }

        // "ping_only" is passed to the updater, so this refresh can be limited to pinging servers.
        boolean pingOnly = configObj.optBoolean("ping_only", false);
        ThreadPoolManager.getInstance().execute(new VpnServerUpdater(context, BeanPriority.HIGH, pingOnly));
        timeoutInSeconds = configObj.optInt("sync_timeout", -1);
        return timeoutInSeconds;
    }

    /**
     * "retry_times_random" is preferred, and "retry_times" is used only when it is absent. True
     * when the array contains `retryTime`.
     */
    public static boolean isRandomRetryTime(int retryTime) {
        JSONObject parentObj = RemoteConfigManager.fetchRemoteJson("refresh_servers_config");
        if (parentObj != null) {
            JSONObject configObj = parentObj.optJSONObject("retry");
            if (configObj != null) {
                JSONArray retryTimesArray = configObj.optJSONArray("retry_times_random");
                if (retryTimesArray == null) {
                    retryTimesArray = configObj.optJSONArray("retry_times");
                }

                if (retryTimesArray != null) {
                    for (int index = 0; index< retryTimesArray.length(); index++) {
                        if (retryTime == retryTimesArray.optInt(index, -1)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public static boolean shouldResetRetryTimes() {
        boolean shouldReset = false;
        JSONObject parentObj = RemoteConfigManager.fetchRemoteJson("refresh_servers_config");
        if (parentObj != null) {
            JSONObject configObj = parentObj.optJSONObject("retry");
            if (configObj != null) {
                shouldReset = configObj.optBoolean("reset_retry_times", false);
            }
        }
        return shouldReset;
    }

    /**
     * Uses the same "connected_minutes" window as `reconnectServerSync`, but the boundary is
     * inclusive. Inside the window it returns "random_server", and outside it returns false.
     */
    public static boolean shouldUseRandomServer(long connectTime) {
        boolean useRandom = false;
        JSONObject parentObj = RemoteConfigManager.fetchRemoteJson("refresh_servers_config");
        if (parentObj != null) {
            JSONObject configObj = parentObj.optJSONObject("reconnect");
            if (configObj != null) {
                int minutes = configObj.optInt("connected_minutes", -1);
                if (System.currentTimeMillis() - connectTime <= minutes * 1000 * 60) {
                    useRandom = configObj.optBoolean("random_server", false);
                }
            }
        }
        return useRandom;
    }
}
