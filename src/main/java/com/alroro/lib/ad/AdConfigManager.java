/*
 * Builds and keeps the app's ad setup from two remote JSON configs: one turns named ad ids into
 * shared ad objects, the other groups those ads into placements and into show or load timings.
 * refreshPlacementAttrs is the entry point; it always runs refreshAdObjects first, because
 * parseAdList resolves placement ads through the name-to-id map that step rebuilds. The results
 * sit in static maps that other classes read. init must run first: it creates the singleton,
 * records the first launch time, starts Firebase and registers an activity tracker that closes ad
 * activities shown at the wrong time.
 */
package com.alroro.lib.ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.alroro.lib.ad.appopen.AdmobAppOpenAd;
import com.alroro.lib.ad.base.AdBase;
import com.alroro.lib.ad.base.AdGroup;
import com.alroro.lib.ad.config.AdDisplayConfig;
import com.alroro.lib.ad.config.AdModeEntry;
import com.alroro.lib.ad.config.PlacementAdIdGroup;
import com.alroro.lib.ad.config.PlacementConfig;
import com.alroro.lib.ad.interstitial.AdmobInterstitialAd;
import com.alroro.lib.ad.interstitial.AdxInterstitialAd;
import com.alroro.lib.ad.interstitial.HomeInterstitialAd;
import com.alroro.lib.ad.nativead.AdmobNativeAd;
import com.alroro.lib.ad.nativead.NativeHomeAd;
import com.alroro.lib.ad.reward.AdmobRewardedAd;
import com.alroro.lib.ad.storage.SpKvStore;
import com.alroro.lib.stat.StatAgent;
import com.alroro.lib.stat.executor.BeanPriority;
import com.alroro.lib.stat.executor.Prioritized;
import com.alroro.lib.stat.executor.ThreadPoolManager;
import com.alroro.lib.stat.firebase.RemoteConfigManager;
import com.alroro.lib.stat.util.NativeUtils;
import com.alroro.lib.stat.util.NetworkUtils;
import com.alroro.lib.stat.util.StatLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdConfigManager {

    /**
     * Preference key holding the first launch time in milliseconds; 0 means it has not been
     * recorded yet.
     */
    private static final String KEY_FIRST_LAUNCH = "first_launch_time";
    /**
     * Remote config name for the ad id config in non-debug builds; the DEBUG_ names below are used
     * instead when StatLogger allows debug logging.
     */
    private static final String SHOW_AD_ID_CONFIG_JSON = "vpn_show_admob_id_config.json";
    private static final String SHOW_AD_CONFIG_JSON = "vpn_show_admob_config.json";
    private static final String SHOW_DEBUG_AD_ID_CONFIG_JSON = "debug_vpn_show_admob_id_config.json";
    private static final String SHOW_DEBUG_AD_CONFIG_JSON = "debug_vpn_show_admob_config.json";

    /**
     * Written only inside the synchronized block in init; volatile so the unlocked null check
     * there sees a fully built instance.
     */
    private static volatile AdConfigManager instance;
    /**
     * Keyed by timing name; holds an AdDisplayConfig for "show" timings or a PlacementConfig for
     * "load" timings, hence the Object value type.
     */
    static Map<String, Object> timingConfigs = new HashMap<>();
    /**
     * Keyed by ad unit id, not by config name, so two config entries with the same id share one
     * AdBase object.
     */
    public static final Map<String, AdBase> adInstances = new HashMap<>();
    /**
     * Keyed by placement name; parseTimingConfig and parseSerialConfig only accept placements
     * already stored here.
     */
    static final Map<String, AdGroup> placementConfigs = new HashMap<>();
    /**
     * Last parsed config text, used to skip remote refreshes whose content has not changed; init
     * resets both to null.
     */
    private static String lastAdConfigJson;
    private static String lastPlacementJson;
    
    /**
     * Registered with the Application once, in init.
     */
    private final ActivityLifecycleTracker lifecycleTracker;
    /**
     * Any value above 0 makes the tracker close older ad activities when a new one opens; the
     * number itself is only reported in the event.
     */
    private int repeatShowTimeout = 0;
    /**
     * Maps each key under admob_id_config to the unit id createAd returned; cleared and refilled
     * on every refreshAdObjects pass that reaches it.
     */
    private final Map<String, String> adIdByPlacement = new HashMap<>();
    /**
     * App-wide limits read from the ad id config on each refresh; 0 when absent.
     */
    private int intervalShowTimesLimit = 0;
    private int intervalMinute = 0;

    // Activity 生命周期跟踪
    private class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
        /**
         * Started activities in start order; cleared whenever the started count falls back to 0.
         */
        private LinkedList<Activity> activities = new LinkedList<>();
        /**
         * Hash codes of activities created after registration; used only when trackingEnabled is
         * true.
         */
        private List<Integer> trackedActivityHashes = new ArrayList<>();
        /**
         * Started minus stopped activities; 0 means the app has no visible activity.
         */
        private int activeCount = 0;
        /**
         * One-shot flag: consumed and reset at the next move to the background.
         */
        private volatile boolean finishOnBackground = false;
        /**
         * Set from init as true only when no first launch time was stored yet; then only
         * activities seen in onActivityCreated are counted.
         */
        private boolean trackingEnabled;

        private ActivityLifecycleTracker(boolean needTrackActivityLifecyle) {
            this.trackingEnabled = needTrackActivityLifecyle;
        }

        /**
         * Removes only the first matching hash, so each destroy undoes one create.
         */
        private void removeTrackedHash(int activityHashCode) {
            for (int i = 0; i < trackedActivityHashes.size(); i++) {
                if (activityHashCode == trackedActivityHashes.get(i)) {
                    trackedActivityHashes.remove(i);
                    break;
                }
            }
        }

        private boolean isTracked(int activityHashCode) {
            for (int h : trackedActivityHashes) {
                if (activityHashCode == h) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Walks from the newest to the oldest started activity; a failure on one activity is
         * swallowed so the rest are still finished.
         */
        private void finishAllActivities() {
            for (int i = activities.size() - 1; i >= 0; i--) {
                try {
                    Activity activity = activities.get(i);
                    if (!activity.isFinishing()) {
                        activity.finish();
                    }
                } catch (Throwable e) {
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            if (trackingEnabled) {
                // Recorded here so onActivityStarted and onActivityStopped can ignore activities
                // this tracker never saw created.
                trackedActivityHashes.add(activity.hashCode());
            }
            // An ad activity created while no activity is started is reported and closed at once;
            // returning skips the duplicate check below.
            if (activeCount == 0 && activity instanceof AdActivity) {
                StatAgent.onEvent(activity.getApplicationContext(), "admob_ad_illegal_show");
                try {
                    activity.finish();
                    return;
                } catch (Throwable e) {
                }
            }
            // With a repeat timeout set, a new ad activity closes each older ad activity still
            // open, and one event is logged per closed activity.
            if (repeatShowTimeout > 0 && activity instanceof AdActivity) {
                for (Activity from : activities) {
                    if (from instanceof AdActivity && !from.isFinishing()) {
                        Map<String, String> params = new HashMap<>();
                        params.put("timeout", String.valueOf(repeatShowTimeout));
                        StatAgent.onEventParams(activity.getApplicationContext(), "admob_ad_repeat_show_all", params);
                        try {
                            from.finish();
                        } catch (Throwable e) {
                        }
                    }
                }
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (trackingEnabled) {
                // Untracked activities are ignored here and in onActivityStopped, so the count
                // stays balanced.
                if (!isTracked(activity.hashCode())) return;
            }
            activeCount++;
            // The contains check keeps an activity listed once even if it starts again without
            // being destroyed.
            if (!activities.contains(activity)) {
                activities.addLast(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (trackingEnabled) {
                if (!isTracked(activity.hashCode())) return;
            }
            // Reaching 0 means the app went to the background; the list is cleared either way, so
            // activities are only finished when the flag was set beforehand.
            if (--activeCount == 0) {
                if (finishOnBackground) {
                    finishAllActivities();
                    finishOnBackground = false;
                }
                activities.clear();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (trackingEnabled) {
                removeTrackedHash(activity.hashCode());
            }
            // Drops the reference so a destroyed activity is never finished or inspected again.
            activities.remove(activity);
        }
    }

    /**
     * Runs init on every call, so any context is enough and the first call does the setup.
     */
    public static AdConfigManager getInstance(Context context) {
        init(context);
        return instance;
    }

    /**
     * Double-checked locking: the setup below runs once per process even when several threads call
     * it at the same time.
     */
    public static void init(Context context) {
        if (instance == null) {
            synchronized (AdConfigManager.class) {
                if (instance == null) {
                    // The application context is cast to Application when registering the tracker,
                    // so it must be one.
                    Context appCtx = context.getApplicationContext();
                    // Migration runs before the first launch time is read, so a value from the
                    // legacy store is found.
                    SpKvStore.migrateLegacyPrefs(appCtx);
                    long firstLaunch = SpKvStore.getLongWithDefault(appCtx, KEY_FIRST_LAUNCH, 0L);
                    // A first launch time of 0 here turns on hash tracking in the new tracker.
                    instance = new AdConfigManager(firstLaunch);
                    lastPlacementJson = null;
                    lastAdConfigJson = null;
                    ((Application) appCtx).registerActivityLifecycleCallbacks(instance.lifecycleTracker);
                    // Stores now as the first launch time only when none was stored; later
                    // launches keep the original value.
                    if (firstLaunch == 0) {
                        SpKvStore.putLong(appCtx, KEY_FIRST_LAUNCH, System.currentTimeMillis());
                    }
                    FirebaseApp.initializeApp(appCtx);
                    FirebaseAnalytics.getInstance(appCtx).setUserProperty("version_code", String.valueOf(NativeUtils.getVersionCode(appCtx)));
                    FirebaseAnalytics.getInstance(appCtx).setUserProperty("os_sdk_int", String.valueOf(Build.VERSION.SDK_INT));
                    FirebaseAnalytics.getInstance(appCtx).setUserProperty("sim_country_code", NetworkUtils.getCountryCode(appCtx));

                    // A stored hashed advertising id is reused; otherwise it is fetched off the
                    // main thread, and the user property is set once the fetch succeeds.
                    String playServiceId = SpKvStore.getString(appCtx, "play_service_id", null);
                    if (TextUtils.isEmpty(playServiceId)) {
                        ThreadPoolManager.getInstance().execute(new PlayServiceIdFetcher(appCtx));
                    } else {
                        FirebaseAnalytics.getInstance(appCtx).setUserProperty("device_ad_id", playServiceId);
                    }
                }
            }
        }
    }

    /** 应用退到后台时结束所有Activity */
    public void setFinishOnBackground(boolean finishAllOnBackground) {
        // Takes effect at the next point where the started count reaches 0, then resets itself.
        lifecycleTracker.finishOnBackground = finishAllOnBackground;
    }

    private AdConfigManager(long firstLaunchTime) {
        lifecycleTracker = new ActivityLifecycleTracker(firstLaunchTime == 0);
    }

    /**
     * Reads the remote config named by configKey and reports a ban only when the device SDK level
     * is listed and then either the brand matches exactly (ignoring case) or the lowercased model
     * contains a listed model. Example: SDK 30 in [29, 30], model "SM-G970F" and entry "sm-g97"
     * gives true. A missing ban_sdk_versions array or a malformed entry throws JSONException,
     * which ends in false.
     */
    public static boolean isAdBanned(String configKey) {
        if (TextUtils.isEmpty(configKey)) return false;
        int sdkInt = Build.VERSION.SDK_INT;
        String brand = Build.BRAND;
        JSONObject config = RemoteConfigManager.getConfigJson(configKey);
        if (config != null) {
            try {
                JSONArray ban_sdk = config.getJSONArray("ban_sdk_versions");
                boolean inArray = false;
                if (ban_sdk != null) {
                    for (int index = 0; index < ban_sdk.length(); index++) {
                        if (sdkInt == ban_sdk.getInt(index)) {
                            inArray = true;
                            break;
                        }
                    }
                }
                if (inArray) {
                    JSONArray ban_brands = config.optJSONArray("ban_brands");
                    if (ban_brands != null) {
                        for (int index = 0; index < ban_brands.length(); index++) {
                            String s = ban_brands.getString(index);
                            if (!TextUtils.isEmpty(s) && s.equalsIgnoreCase(brand)) {
                                return true;
                            }
                        }
                    }
                    String model = Build.MODEL;
                    if (!TextUtils.isEmpty(model)) {
                        String lowerCase = model.toLowerCase(Locale.US);
                        JSONArray ban_models = config.optJSONArray("ban_models");
                        if (ban_models != null) {
                            for (int index = 0; index < ban_models.length(); index++) {
                                String s = ban_models.getString(index);
                                if (!TextUtils.isEmpty(s) && lowerCase.contains(s.toLowerCase(Locale.US))) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
            }
        }
        return false;
    }

    /**  创建广告实例并注册 */
    private String createAd(Context context, String adName, JSONObject config, boolean isFresh) {
        // For a fresh user fresh_id is tried first; an empty one falls back to id, so the entry
        // needs at least one of them.
        String id = null;
        if (isFresh) {
            id = config.optString("fresh_id");
        }
        if (TextUtils.isEmpty(id)) {
            id = config.optString("id");
        }
        if (TextUtils.isEmpty(id)) return null;
        String type = config.optString("type");
        if (TextUtils.isEmpty(type)) return null;

        // When excluded_countries is present, included_countries is never read. Example: excluded
        // ["US"] with country "us" returns null; with only included ["DE"], any country but DE
        // returns null.
        JSONArray excluded = config.optJSONArray("excluded_countries");
        String country = NetworkUtils.getCountryCode(context);
        if (excluded != null) {
            for (int i = 0; i < excluded.length(); i++) {
                if (country.equalsIgnoreCase(excluded.optString(i))) {
                    return null;
                }
            }
        } else {
            JSONArray included = config.optJSONArray("included_countries");
            if (included != null) {
                boolean inArray = false;
                for (int i = 0; i < included.length(); i++) {
                    if (country.equalsIgnoreCase(included.optString(i))) {
                        inArray = true;
                        break;
                    }
                }
                if (!inArray) return null;
            }
        }

        // An existing object for this id is reused; an unknown type string leaves ad null, so
        // nothing is registered and the id is still returned.
        AdBase ad = adInstances.get(id);
        if (ad == null) {
            switch (type) {
                case "full_admob": ad = new AdmobInterstitialAd(context, id); break;
                case "full_adx": ad = new AdxInterstitialAd(context, id); break;
                case "native_home": ad = new NativeHomeAd(context, id); break;
                case "full_home": ad = new HomeInterstitialAd(context, id); break;
                case "native_admob": case "native_adx": ad = new AdmobNativeAd(context, id, type); break;
                case "reward_video_admob": ad = new AdmobRewardedAd(context, id); break;
                case "open_admob": ad = new AdmobAppOpenAd(context, id); break;
            }
            if (ad != null) adInstances.put(id, ad);
        }

        if (ad != null) {
            // The default is -1 for every type; app open ads then get a second call whose default
            // is 60 minutes.
            ad.setExpireMinutes(config.optInt("expired_time", -1));
            if (ad instanceof AdmobAppOpenAd) ad.setExpireMinutes(config.optInt("expired_time", 60));
            // Every setting is reapplied on each refresh, so a reused ad object takes the latest
            // config values.
            ad.setMaxRetries(config.optInt("error_reload", 0));
            ad.setAutoReload(config.optBoolean("auto_reload", false));
            ad.setCheckVpn(config.optBoolean("ip_sensitive", false));
            ad.setAdIdDescription(config.optString("desc"));
            ad.setPlacement(adName);
            ad.setAutoReloadSeconds(config.optInt("load_timeout", 0));
            ad.setShowTimeout(config.optInt("show_timeout"));
            ad.setShowTimesLimit(config.optInt("show_times_limit"));
            ad.setIntervalShowTimesLimit(config.optInt("interval_show_times_limit", 0));
            ad.setIntervalMinute(config.optInt("interval_minute", 0));
        }
        return id;
    }

    public int getIntervalShowTimesLimit() {
        return intervalShowTimesLimit;
    }

    /**  刷新广告对象配置 */
    @SuppressLint("MissingPermission")
    private boolean refreshAdObjects(Context context, long firstLaunch, boolean remote) {
        // Returns false when the config is missing, unchanged on a remote refresh, or has no
        // admob_id_config object; true only after the id map is rebuilt.
        String configFile = StatLogger.isLoggable(Log.DEBUG) ? SHOW_DEBUG_AD_ID_CONFIG_JSON : SHOW_AD_ID_CONFIG_JSON;
        JSONObject config = RemoteConfigManager.getConfigJson(configFile);
        if (config == null) {
            StatAgent.onEvent(context, "ad_id_config_empty");
            return false;
        }
        StatLogger.debug("AdConfigManager", "refreshAdObjects adConfigJson =" + config);

        // The text is stored before admob_id_config is checked, so a repeat remote refresh with
        // the same content returns false even when that object is missing.
        if (remote && TextUtils.equals(config.toString(), lastAdConfigJson)) {
            return false;
        }
        lastAdConfigJson = config.toString();

        int newDays = config.optInt("new_client_day", 3);
        // Fresh means fewer than new_client_day days (default 3) since first launch. Example:
        // launched 2 days ago with the default gives fresh, 4 days gives old; a first launch time
        // of 0 always gives old.
        boolean isFresh = (System.currentTimeMillis() - firstLaunch) < (newDays * DateUtils.DAY_IN_MILLIS);
        if (isFresh) {
            FirebaseAnalytics.getInstance(context).setUserProperty("ad_user", "fresh");
        } else {
            FirebaseAnalytics.getInstance(context).setUserProperty("ad_user", "old");
        }

        // Read before the admob_id_config check, so these update even when the method later
        // returns false.
        intervalMinute = config.optInt("interval_minute", 0);
        intervalShowTimesLimit = config.optInt("interval_show_times_limit",0);

        JSONObject idConfig = config.optJSONObject("admob_id_config");
        if (idConfig == null) return false;

        Iterator<String> keys = idConfig.keys();
        // Cleared only once admob_id_config exists; keys whose createAd returns null drop out of
        // the map.
        adIdByPlacement.clear();
        while (keys.hasNext()) {
            String adName = keys.next();
            JSONObject item = idConfig.optJSONObject(adName);
            if (item != null) {
                String adId = createAd(context, adName, item, isFresh);
                if (!TextUtils.isEmpty(adId)) {
                    adIdByPlacement.put(adName, adId);
                }
            }
        }
        return true;
    }

    /**  刷新配置主入口 - 获取并解析配置 */
    void refreshPlacementAttrs(Context context, boolean remote) {
        // Read again from storage instead of the value kept in init, so the stored first launch
        // time is the one used.
        long firstLaunch = SpKvStore.getLongWithDefault(context, KEY_FIRST_LAUNCH, 0L);
        boolean contentChanged = refreshAdObjects(context, firstLaunch, remote);
        
        String configFile = StatLogger.isLoggable(Log.DEBUG) ? SHOW_DEBUG_AD_CONFIG_JSON : SHOW_AD_CONFIG_JSON;
        JSONObject config = RemoteConfigManager.getConfigJson(configFile);
        if (config == null) {
            StatAgent.onEvent(context, "ad_config_empty");
            return;
        }
        StatLogger.debug("AdConfigManager", "refreshPlacementAttrs adConfigJson =" + config);

        JSONObject placements = config.optJSONObject("placements");
        JSONObject timings = config.optJSONObject("timings");
        // Both objects are required; otherwise nothing is parsed and the stored maps stay as they
        // were.
        if (placements == null || timings == null) {
            StatAgent.onEvent(context, "ad_config_abnormal");
            return;
        }

        if (remote && TextUtils.equals(config.toString(), lastPlacementJson) && !contentChanged) {
            return;
        }
        lastPlacementJson = config.toString();

        // 解析位置配置
        Iterator<String> placementKeys = placements.keys();
        while (placementKeys.hasNext()) {
            String key = placementKeys.next();
            JSONObject p = placements.optJSONObject(key);
            if (p == null) continue;

            // A placement enabled only after N days is removed while the app is younger than that.
            // Example: enable_after_active_days 2 on day 1 removes it.
            int activeDays = p.optInt("enable_after_active_days", 0);
            if ((System.currentTimeMillis() - firstLaunch) < (activeDays * DateUtils.DAY_IN_MILLIS)) {
                placementConfigs.remove(key);
                continue;
            }

            // Same country rule as createAd: the excluded list, when present, replaces the
            // included list.
            JSONArray excluded = p.optJSONArray("excluded_countries");
            String country = NetworkUtils.getCountryCode(context);
            boolean skip = false;
            if (excluded != null) {
                for (int i = 0; i < excluded.length(); i++) {
                    if (country.equalsIgnoreCase(excluded.optString(i))) {
                        skip = true;
                        break;
                    }
                }
            } else {
                JSONArray included = p.optJSONArray("included_countries");
                if (included != null) {
                    boolean inArray = false;
                    for (int i = 0; i < included.length(); i++) {
                        if (country.equalsIgnoreCase(included.optString(i))) {
                            inArray = true;
                            break;
                        }
                    }
                    if (!inArray) skip = true;
                }
            }
            if (skip) {
                placementConfigs.remove(key);
                continue;
            }

            AdGroup group = new AdGroup();
            group.setPlacementName(key);
            group.setMinShowCount(p.optInt("enable_after_show_times", 0));
            group.setShowTimesLimit(p.optInt("show_times_limit", 0));
            group.setIntervalShowTimesLimit(p.optInt("interval_show_times_limit", 0));
            group.setIntervalMinute(p.optInt("interval_minute", 0));
            
            // The group is stored only when at least one listed ad resolves to an ad object.
            List<AdModeEntry> ads = parseAdList(p);
            if (!ads.isEmpty()) {
                group.setAds(ads);
                placementConfigs.put(key, group);
            }
        }

        // 解析时间轴配置
        Iterator<String> timingKeys = timings.keys();
        while (timingKeys.hasNext()) {
            String timingName = timingKeys.next();
            JSONObject entry = timings.optJSONObject(timingName);
            if (entry == null) continue;
            
            // A timing with a "show" object is never parsed as "load", even when its show config
            // is rejected.
            JSONObject showFlow = entry.optJSONObject("show");
            if (showFlow != null) {
                AdDisplayConfig displayCfg = parseTimingConfig(showFlow, timingName);
                if (displayCfg != null) {
                    timingConfigs.put(timingName, displayCfg);
                }
                continue;
            }

            JSONObject loadFlow = entry.optJSONObject("load");
            if (loadFlow != null) {
                PlacementConfig serialCfg = parseSerialConfig(context, loadFlow, timingName);
                timingConfigs.put(timingName, serialCfg);
            }
        }
    }

    /**  解析展示时序配置 */
    private AdDisplayConfig parseTimingConfig(JSONObject showConfig, String timingName) {
        // Returns null when the placement is empty or not in placementConfigs, so placements must
        // be parsed first.
        String placementKey = showConfig.optString("placement");
        if (TextUtils.isEmpty(placementKey) || !placementConfigs.containsKey(placementKey)) {
            return null;
        }

        AdDisplayConfig displayCfg = new AdDisplayConfig();
        displayCfg.id = placementKey;
        displayCfg.homeDelayShow = showConfig.optInt("home_delay_show", 0);
        showConfig.optInt("delay_show", 0);
        displayCfg.showTimeout = showConfig.optInt("show_timeout", 0);
        displayCfg.name = timingName;

        // Only non-empty names are kept; the list field stays unset when none remain.
        JSONArray pending = showConfig.optJSONArray("before_show_timings");
        if (pending != null) {
            List<String> names = new ArrayList<>();
            for (int i = 0; i < pending.length(); i++) {
                String s = pending.optString(i);
                if (!TextUtils.isEmpty(s)) names.add(s);
            }
            if (!names.isEmpty()) displayCfg.beforeShowTimings = names;
        }

        JSONArray followUps = showConfig.optJSONArray("after_show_timings");
        if (followUps != null) {
            List<String> names = new ArrayList<>();
            for (int i = 0; i < followUps.length(); i++) {
                String s = followUps.optString(i);
                if (!TextUtils.isEmpty(s)) names.add(s);
            }
            if (!names.isEmpty()) displayCfg.afterShowTimings = names;
        }
        return displayCfg;
    }

    /**  解析串行拉取配置 */
    private PlacementConfig parseSerialConfig(Context context, JSONObject loadFlow, String timingName) {
        // Defaults: serial_timeout 15 and serial_continue_pull true when absent.
        PlacementConfig serialCfg = new PlacementConfig();
        serialCfg.name = timingName;
        serialCfg.serialTimeout = loadFlow.optInt("serial_timeout", 15);
        serialCfg.serialContinuePull = loadFlow.optBoolean("serial_continue_pull", true);

        List<PlacementAdIdGroup> idGroups = new ArrayList<>();
        JSONArray networks = loadFlow.optJSONArray("placement_config");
        if (networks != null) {
            // The current network type is compared case-insensitively with each entry's network
            // list.
            String networkType = NetworkUtils.getNetworkType(context);
            for (int i = 0; i < networks.length(); i++) {
                JSONObject net = networks.optJSONObject(i);
                if (net == null) continue;

                JSONArray netList = net.optJSONArray("network");
                // A missing or empty network list matches every network type. The first matching
                // entry is used and the search ends there, even when it has no placements.
                boolean match = (netList == null || netList.length() <= 0);
                if (!match) {
                    for (int j = 0; j < netList.length(); j++) {
                        if (networkType.equalsIgnoreCase(netList.optString(j))) {
                            match = true;
                            break;
                        }
                    }
                }
                if (match) {
                    JSONObject placements = net.optJSONObject("placements");
                    // Stops the search, so the result has no id groups.
                    if (placements == null) break;

                    Iterator<String> keys = placements.keys();
                    while (keys.hasNext()) {
                        String placementKey = keys.next();
                        JSONArray ids = placements.optJSONArray(placementKey);
                        AdGroup group = placementConfigs.get(placementKey);
                        if (ids == null || group == null) continue;
                        
                        List<AdModeEntry> ads = group.getAds();
                        if (ads.isEmpty()) continue;

                        PlacementAdIdGroup cfg = new PlacementAdIdGroup();
                        cfg.name = placementKey;
                        List<List<String>> idList = new ArrayList<>();
                        
                        // An empty id array means one row holding every ad of the placement in
                        // config order.
                        if (ids.length() == 0) {
                            List<String> flat = new ArrayList<>(ads.size());
                            for (AdModeEntry en : ads) {
                                if (en.ad != null) flat.add(en.ad.getAdUnitId());
                            }
                            idList.add(flat);
                        } else {
                            // Each row lists positions in the placement's ad list; out-of-range
                            // positions are dropped. Example: ads [A, B] and row [2, 1, 5] gives
                            // [B's unit id, A's unit id].
                            for (int i2 = 0; i2 < ids.length(); i2++) {
                                JSONArray row = ids.optJSONArray(i2);
                                if (row == null) continue;
                                List<String> keyRow = new ArrayList<>();
                                for (int j = 0; j < row.length(); j++) {
                                    // 配置中的序号从 1 开始
                                    int idx = row.optInt(j, -1) - 1;
                                    if (idx < 0 || idx >= ads.size()) continue;
                                    AdBase adBase = ads.get(idx).ad;
                                    if (adBase != null) keyRow.add(adBase.getAdUnitId());
                                }
                                if (!keyRow.isEmpty()) idList.add(keyRow);
                            }
                        }
                        // A placement whose rows all come out empty is still added, with
                        // placementAdIdList left unset.
                        if (!idList.isEmpty()) cfg.placementAdIdList = idList;
                        idGroups.add(cfg);
                    }
                    break;
                }
            }
        }
        // The field stays unset when no placement matched, not set to an empty list.
        if (!idGroups.isEmpty()) serialCfg.placementAdIdGroups = idGroups;
        return serialCfg;
    }

    /**  解析广告列表 */
    private List<AdModeEntry> parseAdList(JSONObject config) {
        List<AdModeEntry> list = new ArrayList<>();
        JSONArray ads = config.optJSONArray("ads");
        if (ads != null) {
            for (int i = 0; i < ads.length(); i++) {
                JSONArray s = ads.optJSONArray(i);
                if (s == null) continue;
                
                int mode = 0;
                if (s.length() > 1) mode = s.optInt(1, 0);
                
                if (s.length() <= 0) continue;
                String adName = s.optString(0);
                if (TextUtils.isEmpty(adName)) continue;
                
                String adId = adIdByPlacement.get(adName);
                if (TextUtils.isEmpty(adId)) continue;
                
                AdBase adBase = adInstances.get(adId);
                if (adBase != null) {
                    list.add(new AdModeEntry(adBase, mode));
                }
            }
        }
        return list;
    }


    /**  获取首次启动时间 */
    public long getFirstLaunchTime(Context context) {
        // Returns 0 only if init has not yet stored a time.
        return SpKvStore.getLongWithDefault(context, KEY_FIRST_LAUNCH, 0L);
    }

    public int getIntervalMinute() {
        return intervalMinute;
    }

    /**
     * Package-private; a value above 0 enables closing of older ad activities in the tracker.
     */
    void setRepeatShowTimeout(int timeout) {
        this.repeatShowTimeout = timeout;
    }

    // Play服务广告ID获取任务
    private static class PlayServiceIdFetcher implements Runnable, Prioritized {
        private Context context;
        private PlayServiceIdFetcher(Context context) {
            // Keeps only the application context, because the task can outlive whatever context
            // was passed.
            this.context = context.getApplicationContext();
        }
        
        @Override
        @SuppressLint("MissingPermission")
        public void run() {
            // Stores and reports only a SHA-1 hash of the advertising id; any exception ends the
            // task quietly, and init tries again on the next launch because nothing was stored.
            try {
                AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                String id = NetworkUtils.sha1Hex(idInfo.getId());
                if (!TextUtils.isEmpty(id)) {
                    SpKvStore.putString(context, "play_service_id", id);
                    FirebaseAnalytics.getInstance(context).setUserProperty("device_ad_id", id);
                }
            } catch (Exception e) {
            }
        }

        @Override
        public int getPriority() {
            // Low priority for the shared thread pool, as the id is only used for analytics.
            return BeanPriority.LOW.ordinal();
        }
    }
}
