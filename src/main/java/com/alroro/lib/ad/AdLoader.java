/*
 * Turns a timing key into scheduled ad loads and owns the lifecycle of the shared ad maps.
 * showConfiguredAds resolves configKey, walks each group's tiers and passes every known instance
 * to scheduleShow, which filters by ad type and per-ad caps before loading, reloading or deferring
 * it. Caps are counted in SpKvStore at three levels, global, per placement group and per ad unit,
 * and checking a cap can reset its window as a side effect. initAds fills the maps from an
 * Activity, and destroyPending empties them on the main thread.
 */
package com.alroro.lib.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;

import com.google.android.gms.ads.MobileAds;
import com.alroro.lib.ad.base.AdBase;
import com.alroro.lib.ad.base.AdGroup;
import com.alroro.lib.ad.config.AdModeEntry;
import com.alroro.lib.ad.config.PlacementAdIdGroup;
import com.alroro.lib.ad.config.PlacementConfig;
import com.alroro.lib.ad.nativead.AdmobNativeAd;
import com.alroro.lib.ad.nativead.NativeHomeAd;
import com.alroro.lib.ad.appopen.AdmobAppOpenAd;
import com.alroro.lib.ad.storage.AppUtils;
import com.alroro.lib.ad.storage.SpKvStore;
import com.alroro.lib.stat.executor.BackgroundExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each instance carries one request's filters and targets. showConfiguredAds walks the
 * PlacementConfig stored under configKey and schedules every matching ad. The static members work
 * on the shared maps in AdConfigManager.
 */
public class AdLoader {
    /**
     * destroyPending is not synchronized, so it reads this flag instead of taking the class lock.
     * The flag is true only while initAds is refreshing the shared maps.
     */
    private static volatile boolean loading;

    /**
     * Used for every SpKvStore counter read and write; only an Activity here lets
     * showConfiguredAds run initAds on empty maps.
     */
    private Context context;
    /**
     * When true, a delay above zero always schedules with auto on, and a zero delay always
     * reloads.
     */
    private boolean directShow;
    private List<String> includeAdTypes;
    private List<String> excludeAdTypes;
    private List<String> includeGroups;
    private List<String> excludeGroups;
    /**
     * Key into AdConfigManager.timingConfigs, and also the timing tag stamped on every ad this
     * loader schedules.
     */
    private String configKey;
    /**
     * Only matters when the ad reports isVpnCountryChanged; then it turns on auto-show for
     * deferred loads and a reload of a loaded ad.
     */
    private boolean autoShow;
    /**
     * Given to each scheduled ad through setVpnCountry before its caps are checked.
     */
    private String vpnCountry;
    /**
     * activity and lifecycle are bound to each scheduled ad only when set; otherwise the bind
     * calls are skipped.
     */
    private Activity activity;
    private Lifecycle lifecycle;

    // Releases all created ad instances; only runs on the main thread while no init is in progress.
    public static void destroyPending() {
        if (loading) return;
        if (Looper.myLooper() != Looper.getMainLooper()) return;
        // An empty map returns early, and placementConfigs is then left as it is.
        if (AdConfigManager.adInstances.isEmpty()) return;

        // Null entries are skipped. Every other instance goes through destroyAd before the maps
        // are emptied.
        for (AdBase ad : AdConfigManager.adInstances.values()) {
            if (ad == null) continue;
            destroyAd(ad);
        }
        // Both maps are cleared together. With placementConfigs empty, the next showConfiguredAds
        // call on an Activity context runs initAds again.
        AdConfigManager.adInstances.clear();
        AdConfigManager.placementConfigs.clear();
    }

    /**
     * Schedules every ad reachable from configKey that passes the group filters, the ad filters
     * and all caps. Nothing is scheduled when the config is missing or the global cap is reached.
     */
    public void showConfiguredAds() {
        if (AdConfigManager.placementConfigs.isEmpty()) {
            // An Activity context first runs a non-remote init. Any other context gives up, because
            // initAds needs an Activity.
            if (context instanceof Activity) initAds((Activity) context, false);
            else return;
        }

        // timingConfigs is keyed by timing key, while placementConfigs below is keyed by group
        // name; the two maps are looked up separately.
        Object config = AdConfigManager.timingConfigs.get(configKey);
        // A missing key also ends here, since it is not a PlacementConfig instance.
        if (!(config instanceof PlacementConfig)) return;

        PlacementConfig placementConfig = (PlacementConfig) config;
        // A config without groups schedules nothing, and the global cap is not even checked.
        if (placementConfig.placementAdIdGroups == null) return;

        // The global cap is checked once, before any group, so a capped state schedules nothing at
        // all.
        if (isGlobalCapped()) return;

        outer:
        for (PlacementAdIdGroup adIdGroup : placementConfig.placementAdIdGroups) {
            // A group with no tier list is skipped without its caps being checked.
            if (adIdGroup.placementAdIdList == null) continue;

            // isRuleCapped runs before the group filters, so a group that is filtered out can
            // still have its interval counter reset.
            AdGroup group = AdConfigManager.placementConfigs.get(adIdGroup.name);
            if (group == null || isRuleCapped(group)) continue;

            // A non-empty include list wins, and the exclude list is then ignored. Group names are
            // compared with TextUtils.equals, so a null name only matches a null entry.
            if (includeGroups != null && !includeGroups.isEmpty()) {
                boolean include = false;
                for (String id : includeGroups) {
                    if (TextUtils.equals(adIdGroup.name, id)) include = true;
                }
                if (!include) continue;
            } else if (excludeGroups != null && !excludeGroups.isEmpty()) {
                boolean exclude = false;
                for (String id : excludeGroups) {
                    if (TextUtils.equals(adIdGroup.name, id)) exclude = true;
                }
                if (exclude) continue;
            }

            // Each tier of ad ids is delayed by its index times the configured step (in seconds).
            for (int i = 0; i < adIdGroup.placementAdIdList.size(); i++) {
                // Each inner list is one tier, and all ids in a tier share the same delay.
                List<String> adIds = adIdGroup.placementAdIdList.get(i);
                // serialTimeout is the step in seconds. With 3, tier 0 is immediate, tier 1
                // waits 3000 ms and tier 2 waits 6000 ms. Tier 0 always has delay 0.
                long delay = i * placementConfig.serialTimeout;
                for (String adId : adIds) {
                    // An id with no instance in adInstances is skipped; nothing is created here.
                    AdBase ad = AdConfigManager.adInstances.get(adId);
                    if (ad == null) continue;
                    ad.setPlacement(adIdGroup.name);
                    // setPlacement receives the group name, while setVpnCountry receives the
                    // builder's VPN country.
                    ad.setVpnCountry(vpnCountry);
                    if (activity != null) ad.bindActivity(activity);
                    if (lifecycle != null) ad.bindLifecycle(lifecycle);
                    // Without serial_continue_pull, earlier ads of the group are checked first.
                    scheduleShow(ad, delay * 1000L, !placementConfig.serialContinuePull);
                }
            }
        }
    }

    /**
     * The lists are shared with the builder, not copied. Later builder calls assign new lists, so
     * they do not change this loader.
     */
    private AdLoader(Builder builder) {
        this.context = builder.context;
        this.directShow = builder.directShow;
        this.includeAdTypes = builder.includeAdTypes;
        this.excludeAdTypes = builder.excludeAdTypes;
        this.includeGroups = builder.includeGroups;
        this.excludeGroups = builder.excludeGroups;
        this.configKey = builder.configKey;
        this.autoShow = builder.autoShow;
        this.vpnCountry = builder.vpnCountry;
        this.activity = builder.activity;
        this.lifecycle = builder.lifecycle;
    }

    /**
     * Ad filters match on getAdType, not on the unit id, and an include list wins over an exclude
     * list. A delay above zero defers through scheduleLoad. A zero delay loads, or reloads, right
     * away.
     */
    private void scheduleShow(final AdBase ad, long delayMs, final boolean checkEarlierAds) {
        if (includeAdTypes != null && !includeAdTypes.isEmpty()) {
            boolean found = false;
            for (String adType : includeAdTypes) {
                if (TextUtils.equals(ad.getAdType(), adType)) found = true;
            }
            if (!found) return;
        } else if (excludeAdTypes != null && !excludeAdTypes.isEmpty()) {
            boolean found = false;
            for (String adType : excludeAdTypes) {
                if (TextUtils.equals(ad.getAdType(), adType)) found = true;
            }
            if (found) return;
        }

        // An ad whose isLoadLocked is true is never scheduled from here.
        if (ad.isLoadLocked()) return;
        // Runs after the lock check, so a locked ad never touches its counters; a capped ad is
        // dropped for this call only.
        if (isAdCapped(ad)) return;

        // Example with step 3: tier 1 arrives with 3000 ms and takes the deferred path, while tier
        // 0 arrives with 0 and takes one of the immediate branches below.
        if (delayMs > 0) {
            // The tag is set before scheduleLoad so the deferred load carries this loader's key.
            ad.setTimingTag(configKey);
            // directShow forces auto to true. Otherwise auto needs both autoShow and
            // isVpnCountryChanged.
            boolean auto = directShow || autoShow && ad.isVpnCountryChanged();
            ad.scheduleLoad(auto, delayMs, checkEarlierAds);
        } else if (!directShow && (!ad.isLoading() || !ad.isAutoReloadDue())) {
            // An ad already loaded or loading is not restarted, except by a reload when auto-show
            // applies.
            if (ad.isLoaded() || ad.isLoading()) {
                // For a loaded or loading ad with autoShow false or an unchanged VPN country,
                // nothing happens and no timing tag is set.
                if (autoShow && ad.isVpnCountryChanged()) {
                    ad.setTimingTag(configKey);
                    ad.reload();
                }
            } else {
                ad.setTimingTag(configKey);
                // An ad neither loaded nor loading starts a fresh load; with directShow false this
                // is the only immediate path to startLoad.
                ad.startLoad();
            }
        } else {
            // This branch covers directShow, or an ad that is loading with its auto reload due.
            ad.setTimingTag(configKey);
            // Example: with directShow false, an ad that is loading with isAutoReloadDue true
            // fails the branch above and is reloaded here.
            ad.reload();
        }
    }

    /**
     * A null group or one that disallows showing counts as capped. The counters are keyed by
     * placement name. show_times is compared with getShowTimesLimit. interval_show_times_ is
     * compared with getIntervalShowTimesLimit, and the window length comes from getIntervalMinute.
     * A limit of zero or less disables its check.
     */
    private boolean isRuleCapped(AdGroup group) {
        if (group == null || !group.isShowAllowed()) return true;

        String key = group.getPlacementName();
        if (group.getShowTimesLimit() > 0) {
            // The show_times count has no window and is checked first, so a group at that limit
            // stays capped whatever the interval says.
            if (SpKvStore.getCount(context, "show_times" + key) >= group.getShowTimesLimit()) return true;
        }
        if (group.getIntervalShowTimesLimit() > 0) {
            // Example: limit 3, count 3, a 30 minute window and the last show 40 minutes ago: the
            // timestamp becomes now, the count becomes 0, and the group is allowed.
            if (SpKvStore.getCount(context, "interval_show_times_" + key) >= group.getIntervalShowTimesLimit()) {
                long last = SpKvStore.getLong(context, "show_timestamp_" + key);
                // Once the interval has passed, the counter is reset and showing is allowed again.
                if (AppUtils.isIntervalElapsed(last, group.getIntervalMinute())) {
                    // The window restarts from now, and the interval count is reset together with
                    // it.
                    SpKvStore.putLong(context, "show_timestamp_" + key, System.currentTimeMillis());
                    SpKvStore.putInt(context, "interval_show_times_" + key, 0);
                    return false;
                }
                // Still inside the window, the group stays capped until isIntervalElapsed reports
                // the window over.
                return true;
            }
        }
        return false;
    }

    /**
     * These counters are keyed by ad unit id. interval_show_times_ is a hard limit against
     * getIntervalShowTimesLimit. show_times is limited by getShowTimesLimit, with a window of
     * getIntervalMinute.
     */
    private boolean isAdCapped(AdBase ad) {
        // Unlike isRuleCapped, the key is the ad unit id, so instances sharing an id share
        // counters.
        String key = ad.getAdUnitId();
        if (ad.getIntervalShowTimesLimit() > 0) {
            // This check has no reset of its own; its counter is cleared only by the branch below.
            if (SpKvStore.getCount(context, "interval_show_times_" + key) >= ad.getIntervalShowTimesLimit()) return true;
        }
        if (ad.getShowTimesLimit() > 0) {
            if (SpKvStore.getCount(context, "show_times" + key) >= ad.getShowTimesLimit()) {
                long last = SpKvStore.getLong(context, "show_timestamp_" + key);
                // Example: show limit 2, count 2, window elapsed: the timestamp moves to now and
                // interval_show_times_ is cleared, but show_times stays 2, so a call inside the
                // new window returns true.
                if (AppUtils.isIntervalElapsed(last, ad.getIntervalMinute())) {
                    SpKvStore.putLong(context, "show_timestamp_" + key, System.currentTimeMillis());
                    SpKvStore.putInt(context, "interval_show_times_" + key, 0);
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * These counters have no suffix, so they are shared by every placement. With limit 5 and count
     * 5, this returns true until the getIntervalMinute window passes. After that the count drops
     * to 0, the timestamp becomes now, and it returns false.
     */
    public boolean isGlobalCapped() {
        // Limit and window come from the AdConfigManager instance rather than from any group or
        // ad; a limit of zero or less disables the global cap.
        int limit = AdConfigManager.getInstance(context).getIntervalShowTimesLimit();
        if (limit > 0) {
            if (SpKvStore.getCount(context, "interval_show_times_") >= limit) {
                long last = SpKvStore.getLong(context, "show_timestamp_");
                if (AppUtils.isIntervalElapsed(last, AdConfigManager.getInstance(context).getIntervalMinute())) {
                    SpKvStore.putLong(context, "show_timestamp_", System.currentTimeMillis());
                    SpKvStore.putInt(context, "interval_show_times_", 0);
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Children are deleted first so each directory is empty when its own delete runs. listFiles
     * can return null; the resulting exception is swallowed along with all other failures.
     */
    private static void deleteRecursively(File dir) {
        try {
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                for (File child : files) deleteRecursively(child);
            }
            dir.delete();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Same as initAds with remote set to true.
     */
    public static synchronized void init(Activity activity) {
        initAds(activity, true);
    }

    /**
     * Only checks that an allowed group has a non-empty tier. Caps, filters and whether ad
     * instances exist are not considered.
     */
    public static boolean hasLoadableAds(String key) {
        Object config = AdConfigManager.timingConfigs.get(key);
        // A missing or non-PlacementConfig entry reports false, as in showConfiguredAds.
        if (!(config instanceof PlacementConfig)) return false;

        List<PlacementAdIdGroup> groupList = ((PlacementConfig) config).placementAdIdGroups;
        if (groupList == null) return false;

        for (PlacementAdIdGroup adIdGroup : groupList) {
            if (adIdGroup.placementAdIdList == null) continue;

            AdGroup group = AdConfigManager.placementConfigs.get(adIdGroup.name);
            // Only isShowAllowed is consulted; isRuleCapped is not, so no counters are read or
            // reset here.
            if (group == null || !group.isShowAllowed()) continue;

            for (int i = 0; i < adIdGroup.placementAdIdList.size(); i++) {
                if (!adIdGroup.placementAdIdList.get(i).isEmpty()) return true;
            }
        }
        return false;
    }

    /**
     * remote is passed through to refreshPlacementAttrs; init passes true and showConfiguredAds
     * passes false. The class lock serializes it with init, and loading is raised only around the
     * refresh itself.
     */
    public static synchronized void initAds(Activity activity, boolean remote) {
        loading = true;
        final Context appContext = activity.getApplicationContext();
        // This is captured before the refresh, so MobileAds.initialize runs only when this call
        // filled a map that was empty.
        final boolean created = AdConfigManager.adInstances.isEmpty();

        AdConfigManager.getInstance(appContext).refreshPlacementAttrs(appContext, remote);
        loading = false;

        // Example: empty before and four instances after gives true; a map already filled before
        // this call gives false, so the SDK is initialized at most once per fill.
        final boolean newAds = created && !AdConfigManager.adInstances.isEmpty();
        // The SDK initialization and the cache check run on the UI thread after the refresh has
        // finished.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs only when the map went from empty to filled, so after destroyPending clears
                // it the next init initializes again.
                if (newAds) MobileAds.initialize(appContext);

                boolean hasNativeHome = false;
                // Every instance is scanned; a single NativeHomeAd anywhere keeps the picture
                // cache.
                for (AdBase ad : AdConfigManager.adInstances.values()) {
                    if (ad instanceof NativeHomeAd) hasNativeHome = true;
                }

                // Without a native home ad the cached pictures are no longer needed.
                if (!hasNativeHome) {
                    // The directory walk runs on the background executor so file I/O stays off the
                    // UI thread.
                    final File dir = new File(appContext.getCacheDir().getPath() + "/pic/");
                    // A missing directory means no background task is queued.
                    if (dir.exists()) {
                        BackgroundExecutor.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                deleteRecursively(dir);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Returns null for an unknown group name and an empty list when the group disallows showing.
     * As a side effect, each returned ad gets groupName set as its placement.
     */
    public static List<AdBase> getAdsFor(String groupName) {
        // containsKey separates an unknown name, which gives null, from a known group, which gives
        // a list.
        if (!AdConfigManager.placementConfigs.containsKey(groupName)) return null;

        AdGroup group = AdConfigManager.placementConfigs.get(groupName);
        List<AdBase> result = new ArrayList<>();
        if (!group.isShowAllowed()) return result;

        // A new list is built on each call, and entries with a null ad are left out.
        for (AdModeEntry entry : group.getAds()) {
            if (entry.ad == null) continue;
            entry.ad.setPlacement(groupName);
            result.add(entry.ad);
        }
        return result;
    }

    /**
     * timing is looked up as a timing-config key. The ad matches by unit id across all tiers of
     * allowed groups.
     */
    public static boolean isAdInGroup(AdBase ad, String timing) {
        Object config = AdConfigManager.timingConfigs.get(timing);
        if (!(config instanceof PlacementConfig)) return false;

        List<PlacementAdIdGroup> groupList = ((PlacementConfig) config).placementAdIdGroups;
        if (groupList == null) return false;

        for (PlacementAdIdGroup adIdGroup : groupList) {
            if (adIdGroup.placementAdIdList == null) continue;

            AdGroup group = AdConfigManager.placementConfigs.get(adIdGroup.name);
            if (group == null || !group.isShowAllowed()) continue;

            // Every tier counts, not just tier 0, and the first matching id returns true.
            for (int i = 0; i < adIdGroup.placementAdIdList.size(); i++) {
                for (String adId : adIdGroup.placementAdIdList.get(i)) {
                    if (TextUtils.equals(ad.getAdUnitId(), adId)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Only these two ad types get a call here; every other type is left as it is.
     */
    private static void destroyAd(AdBase ad) {
        if (ad instanceof AdmobNativeAd) {
            ((AdmobNativeAd) ad).destroyNativeAd();
        } else if (ad instanceof AdmobAppOpenAd) {
            ((AdmobAppOpenAd) ad).destroy();
        }
    }

    /**
     * Defaults are autoShow true and directShow false. Everything else stays null until it is set.
     */
    public static class Builder {
        /**
         * Read directly by the AdLoader constructor; only the with* methods below change them.
         */
        private Context context;
        private boolean directShow = false;
        private List<String> includeAdTypes;
        private List<String> excludeAdTypes;
        private List<String> includeGroups;
        private List<String> excludeGroups;
        private String configKey;
        /**
         * autoShow starts true; withAutoShow(false) stops both the reload of loaded ads and
         * auto-show on deferred loads when the VPN country changes.
         */
        private boolean autoShow = true;
        private String vpnCountry;
        private Activity activity;
        private Lifecycle lifecycle;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * An empty argument list leaves everything unchanged. A non-empty one replaces the include
         * list and drops any exclude list.
         */
        public Builder withIncludeGroups(String... groups) {
            if (groups.length > 0) {
                this.excludeGroups = null;
                includeGroups = new ArrayList<>(groups.length);
                Collections.addAll(includeGroups, groups);
            }
            return this;
        }

        /**
         * These ad types are matched against getAdType in scheduleShow. As with groups, setting
         * them drops the exclude list.
         */
        public Builder withIncludeAds(String... adTypes) {
            if (adTypes.length > 0) {
                this.excludeAdTypes = null;
                includeAdTypes = new ArrayList<>(adTypes.length);
                Collections.addAll(includeAdTypes, adTypes);
            }
            return this;
        }

        public Builder withActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder withVpnCountry(String vpnCountry) {
            this.vpnCountry = vpnCountry;
            return this;
        }

        public Builder withLifecycle(Lifecycle lifecycle) {
            this.lifecycle = lifecycle;
            return this;
        }

        public Builder withConfigKey(String configKey) {
            this.configKey = configKey;
            return this;
        }

        public Builder withAutoShow(boolean autoShow) {
            this.autoShow = autoShow;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
