/*
 * Picks one ad to show from a caller's ordered list of placements, checking a global cap,
 * per-group caps and per-ad caps kept in SpKvStore before taking the first loaded ad that passes
 * the type filter. Every candidate it touches gets the shared ListenerImpl, so ready and
 * load-finished events come back here and go on to the caller's callback. When the chosen ad has a
 * repeat timeout, a later loaded interstitial becomes nextAd and is shown by showNextRunnable
 * after the first is dismissed. Loaders for before-show and after-show config keys are started
 * through AdLoader. Pause and destroy events from the activity cancel pending work and detach
 * listeners.
 */
package com.alroro.lib.ad;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.alroro.lib.ad.base.AdBase;
import com.alroro.lib.ad.base.AdCallback;
import com.alroro.lib.ad.base.AdDismissListener;
import com.alroro.lib.ad.base.AdGroup;
import com.alroro.lib.ad.config.AdDisplayConfig;
import com.alroro.lib.ad.config.AdModeEntry;
import com.alroro.lib.ad.config.BeanAdMode;
import com.alroro.lib.ad.interstitial.AdmobInterstitialAd;
import com.alroro.lib.ad.interstitial.AdxInterstitialAd;
import com.alroro.lib.ad.nativead.NativeHomeAd;
import com.alroro.lib.ad.storage.AppUtils;
import com.alroro.lib.ad.storage.SpKvStore;
import com.alroro.lib.stat.StatAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 广告展示管理类，负责加载和展示配置的广告
 * 支持多场景、多类型广告的展示控制，包含轮播、展示次数限制等功能
 */
public class BeanAdShow implements LifecycleObserver, AdDismissListener {

    /**
     * Both are reset at the start of every pickAd call. nextAd is only ever an AdmobInterstitialAd
     * or AdxInterstitialAd that was already loaded when picked.
     */
    private AdBase currentAd, nextAd;      // 当前和下一个要展示的广告
    /**
     * Comes from the chosen ad's getShowTimeout() and goes straight to postDelayed in onDismiss,
     * so it is used as milliseconds. It keeps its last value when a later pick finds no ad.
     */
    private int repeatTimeout = 0;         // 展示下一个广告前的延迟
    /**
     * Created lazily in pickAd or onDismiss, so every use first checks it for null.
     */
    private Handler handler;               // 主线程Handler，用于处理超时
    private FragmentActivity activity;  // 关联的Activity
    private List<String> adTypes;          // 要展示的广告类型
    private List<String> excludedAdTypes;  // 要排除的广告类型
    private List<String> placements;       // 广告场景/位置
    private String vpnCountry;
    private String currentPlacement;       // 当前场景
    private AdCallback callback;           // 广告回调
    private boolean autoShow;              // 是否自动展示广告
    private long waitStartTime;            // 开始等待广告的时间戳，0 表示未在等待
    /**
     * One instance is set as the callback on every candidate ad, so events from any of them reach
     * ListenerImpl.
     */
    private AdCallback internalCallback = new ListenerImpl();  // 内部广告回调实现

    /**
     * ActivityLifecycle 回调 - 在Activity销毁时清理资源
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        // If a callback is still waiting, report the failure now. Clearing waitStartTime makes the
        // still-queued wait runnable do nothing.
        if (waitStartTime > 0) {
            reportPlacementShowFailed();
            waitStartTime = 0;
        }
        // Resets the repeat timeout that onDismiss stores in AdConfigManager.
        AdConfigManager.getInstance(activity).setRepeatShowTimeout(0);
        // Detaches callback and dismiss listener from every ad in these placements, so later ad
        // events no longer reach this instance.
        clearAdListeners();
        activity.getLifecycle().removeObserver(this);
    }

    /**
     * ActivityLifecycle 回调 - 在Activity暂停时处理
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        if (null != handler) {
            // Drops any pending repeat show, because the activity is no longer in front.
            handler.removeCallbacks(showNextRunnable);
        }
        if (null != currentAd) {
            // With the dismiss listener removed, a dismissal after pause no longer schedules a
            // repeat show.
            currentAd.setDismissListener(null);
        }
    }

    /**
     * Builder模式构造函数
     *
     * @param builder 构建器实例
     */
    private BeanAdShow(Builder builder) {
        activity = builder.activity;
        adTypes = builder.adTypes;
        excludedAdTypes = builder.excludedAdTypes;
        placements = builder.placements;
        vpnCountry = builder.vpnCountry;
        callback = builder.callback;
        autoShow = builder.autoShow;
        // Registering here means lifecycle events arrive as soon as build() returns. The builder's
        // activity must be non-null.
        activity.getLifecycle().addObserver(this);  // 注册生命周期监听器
    }

    /**
     * 清除所有广告的回调监听器
     * 在Activity销毁时调用
     */
    private void clearAdListeners() {
        // placements stays null when the builder's placements() was never given any names.
        if (placements != null) {
            for (String placement : placements) {
                // timingConfigs is keyed by placement name. Its AdDisplayConfig's id is the key
                // into placementConfigs for the ad group.
                Object timingConfig = AdConfigManager.timingConfigs.get(placement);
                if (!(timingConfig instanceof AdDisplayConfig)) continue;

                AdDisplayConfig displayConfig = (AdDisplayConfig) timingConfig;
                AdGroup adGroup = AdConfigManager.placementConfigs.get(displayConfig.id);
                if (adGroup == null) continue;

                for (AdModeEntry entry : adGroup.getAds()) {
                    if (null != entry.ad) {
                        entry.ad.setCallback(null);
                        entry.ad.setDismissListener(null);
                    }
                }
            }
        }
    }

    /**
     * 加载各场景配置中展示后要加载的广告
     */
    private void loadAfterShowAds() {
        // Called when pickAd ends without an ad and after any ad reports ready. It starts one
        // AdLoader for each after-show key of every placement.
        if (placements != null) {
            for (String placement : placements) {
                Object timingConfig = AdConfigManager.timingConfigs.get(placement);
                if (!(timingConfig instanceof AdDisplayConfig)) continue;

                AdDisplayConfig displayConfig = (AdDisplayConfig) timingConfig;
                if (displayConfig.afterShowTimings != null) {
                    for (String configKey : displayConfig.afterShowTimings) {
                        loadAd(configKey);  // 加载该配置的广告
                    }
                }
            }
        }
    }

    /**
     * 为当前场景的所有广告上报展示失败
     */
    private void reportPlacementShowFailed() {
        // Returns at once when no ad group is registered under the last visited placement id.
        if (!AdConfigManager.placementConfigs.containsKey(currentPlacement)) return;

        for (AdModeEntry entry : AdConfigManager.placementConfigs.get(currentPlacement).getAds()) {
            if (null != entry.ad) {
                // The placement is set before reporting so the failure is recorded against it. The
                // flag is false here, whereas pickAd passes true for candidates passed over in
                // favour of currentAd.
                entry.ad.setPlacement(currentPlacement);
                entry.ad.reportShowFailed(false);
            }
        }
    }

    /**
     * 选择要展示的广告
     * 根据配置和展示限制选择合适的广告展示
     */
    public AdBase pickAd() {
        // Results of any earlier pick are discarded before the caps are checked.
        currentAd = null;
        nextAd = null;
        if (isGlobalCapped()) {  // 检查全局展示限制
            // A global cap returns null at once, skipping the stats event, the wait and the
            // after-show loads below.
            return currentAd;
        }

        if (placements != null && !placements.isEmpty()) {
            // This holds the showTimeout of the last AdDisplayConfig visited, which is the picked
            // placement because the loop breaks there. It is read as seconds, so a timeout of 5
            // posts the wait timeout after 5000 ms.
            int showTimeout = 0;  // 等待超时秒数，在循环中更新

            // 遍历所有场景
            for (String placement : placements) {
                Object timingConfig = AdConfigManager.timingConfigs.get(placement);
                if (!(timingConfig instanceof AdDisplayConfig)) continue;

                AdDisplayConfig displayConfig = (AdDisplayConfig) timingConfig;
                // showTimeout and currentPlacement are set before the group lookup. A placement
                // with no group still leaves its id in currentPlacement and its timeout in
                // showTimeout.
                showTimeout = displayConfig.showTimeout;
                currentPlacement = displayConfig.id;
                AdGroup adGroup = AdConfigManager.placementConfigs.get(currentPlacement);
                if (adGroup == null) continue;

                // 检查组是否受限（时间、次数等限制）
                if (!isGroupCapped(adGroup)) {
                    // 遍历组内的所有广告
                    for (AdModeEntry entry : adGroup.getAds()) {
                        // Capped ads are skipped entirely and get no callback.
                        if (null != entry.ad && !isAdCapped(entry.ad)) {
                            entry.ad.setPlacement(currentPlacement);
                            entry.ad.setVpnCountry(vpnCountry);

                            // 如果是原生广告，设置通知加载完成的最短延迟
                            if (entry.ad instanceof NativeHomeAd) {
                                ((NativeHomeAd) entry.ad).setHomeDelayShow(displayConfig.homeDelayShow);
                            }

                            // 优先选择已经加载完成的广告
                            if (entry.ad.isLoaded() && currentAd == null) {
                                boolean shouldShow = false;
                                // 检查优先广告类型
                                if (adTypes != null && !adTypes.isEmpty()) {
                                    for (String type : adTypes) {
                                        if (TextUtils.equals(entry.ad.getAdType(), type)) {
                                            shouldShow = true;
                                            break;
                                        }
                                    }
                                } else {
                                    // 如果没有指定优先类型，排除指定的类型
                                    shouldShow = true;
                                    if (excludedAdTypes != null && !excludedAdTypes.isEmpty()) {
                                        for (String type : excludedAdTypes) {
                                            if (TextUtils.equals(entry.ad.getAdType(), type)) {
                                                shouldShow = false;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (shouldShow) {
                                    currentAd = entry.ad;
                                    currentAd.setCallback(internalCallback);
                                    repeatTimeout = currentAd.getShowTimeout();
                                } else {
                                    // A loaded ad that fails the filter is skipped without a
                                    // callback, even after a currentAd exists.
                                    continue;
                                }
                            } else {
                                // Unloaded ads, and loaded ads seen after the pick, are watched
                                // through internalCallback, so their load and ready events still
                                // reach the caller.
                                entry.ad.setCallback(internalCallback);
                                if (currentAd != null) {
                                    // 如果有多个插屏广告，用于重复展示
                                    if (repeatTimeout > 0 && nextAd == null && entry.ad.isLoaded()) {
                                        if (entry.ad instanceof AdmobInterstitialAd || entry.ad instanceof AdxInterstitialAd) {
                                            nextAd = entry.ad;
                                            // The dismiss listener is set only when a nextAd
                                            // exists, so onDismiss is reached only in the repeat
                                            // case.
                                            currentAd.setDismissListener(this);
                                        }
                                    }
                                    // Runs for every entry after the pick that isn't skipped,
                                    // nextAd included.
                                    entry.ad.reportShowFailed(true);
                                }
                            }
                        }
                    }

                    // Before-show loads start for every uncapped placement visited, whether or not
                    // it produced an ad.
                    if (displayConfig.beforeShowTimings != null) {
                        for (String configKey : displayConfig.beforeShowTimings) {
                            loadAd(configKey);
                        }
                    }

                    if (currentAd != null) {
                        sortCarousel(currentPlacement, currentAd);  // 调整轮播广告顺序
                        // Placements after the first one that yields an ad are never examined.
                        break;  // 找到要展示的广告后跳出循环
                    }
                }
            }

            // The expected-show event fires when any placement config was visited, whether or not
            // an ad was found.
            if (!TextUtils.isEmpty(currentPlacement)) {
                Map<String, String> params = new HashMap<>();
                params.put("placement", currentPlacement);
                StatAgent.onEventParams(activity, "ad_show_expected_all", params);

                if (currentAd == null) {
                    if (callback == null) {
                        // With no caller callback there is nothing to wait for, so every ad in the
                        // placement is reported as failed at once.
                        reportPlacementShowFailed();
                    } else {
                        // A nonzero waitStartTime marks that a callback is waiting for an ad.
                        // onAdLoadFinished forwards only while it is set, and the timeout,
                        // onAdLoadFinished and onDestroy each clear it, so the wait ends once. With
                        // showTimeout <= 0 no timeout is posted.
                        waitStartTime = System.currentTimeMillis();
                        if (showTimeout > 0) {
                            if (handler == null) {
                                handler = new Handler(Looper.getMainLooper());
                            }
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // onAdLoadFinished or onDestroy may already have ended the
                                    // wait.
                                    // This check keeps failures from being reported twice.
                                    if (waitStartTime > 0) {
                                        reportPlacementShowFailed();
                                        waitStartTime = 0;
                                    }
                                }
                            }, showTimeout * 1000);
                        }
                    }
                }
            }
        }

        if (currentAd == null) {
            // Also runs when placements is null or empty, but not after a global cap.
            loadAfterShowAds();
        }
        return currentAd;
    }

    /**
     * 检查全局展示限制
     * 检查是否超过全局间隔展示次数限制
     */
    public boolean isGlobalCapped() {
        // A limit of zero or less turns the global cap off.
        int globalLimit = AdConfigManager.getInstance(activity).getIntervalShowTimesLimit();
        if (globalLimit > 0) {
            // Example: limit 3 and count 3 inside the interval means capped. Once
            // isIntervalElapsed reports the interval passed, the timestamp becomes now, the count
            // drops to 0, and the call returns false. A check can therefore write to the store.
            if (SpKvStore.getCount(activity, "interval_show_times_") >= globalLimit) {
                long lastShowTime = SpKvStore.getLong(activity, "show_timestamp_");
                boolean isIntervalPassed = AppUtils.isIntervalElapsed(lastShowTime, AdConfigManager.getInstance(activity).getIntervalMinute());

                if (isIntervalPassed) {
                    SpKvStore.putLong(activity, "show_timestamp_", System.currentTimeMillis());
                    SpKvStore.putInt(activity, "interval_show_times_", 0);
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 加载指定配置的广告
     * 根据配置键加载相应的广告
     *
     * @param configKey 广告配置键
     */
    private void loadAd(String configKey) {
        // A new loader is built for every key. It shares this instance's autoShow, vpnCountry and
        // activity lifecycle.
        AdLoader.Builder loader = new AdLoader.Builder(activity);
        loader.withConfigKey(configKey);
        // The builder has no setter for autoShow, so it keeps its default of true.
        loader.withAutoShow(autoShow);
        loader.withVpnCountry(vpnCountry);
        loader.withActivity(activity);
        loader.withLifecycle(activity.getLifecycle());
        loader.build().showConfiguredAds();
    }

    /**
     * 检查广告展示是否受限
     * 检查间隔内展示次数、总展示次数等限制
     *
     * @param ad 要检查的广告
     * @return true表示受限，false表示不受限
     */
    private boolean isAdCapped(AdBase ad) {
        // 检查间隔内展示次数限制
        if (ad.getIntervalShowTimesLimit() > 0) {
            // getIntervalMinute is the interval passed to isIntervalElapsed. Once that interval
            // elapses, the counter restarts from now.
            if (SpKvStore.getCount(activity, "interval_show_times_" + ad.getAdUnitId()) >= ad.getIntervalShowTimesLimit()) {
                // Keys carry the ad unit id, so each unit keeps its own count and timestamp.
                long lastShowTime = SpKvStore.getLong(activity, "show_timestamp_" + ad.getAdUnitId());
                boolean isIntervalPassed = AppUtils.isIntervalElapsed(lastShowTime, ad.getIntervalMinute());

                if (isIntervalPassed) {
                    SpKvStore.putLong(activity, "show_timestamp_" + ad.getAdUnitId(), System.currentTimeMillis());
                    SpKvStore.putInt(activity, "interval_show_times_" + ad.getAdUnitId(), 0);
                    return false;
                }
                return true;
            }
        }
        // 检查总展示次数限制
        if (ad.getShowTimesLimit() > 0) {
            // The lifetime counter uses the key prefix "show_times" with no separator before the
            // unit id.
            if (SpKvStore.getCount(activity, "show_times" + ad.getAdUnitId()) >= ad.getShowTimesLimit()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查广告组是否受限
     * 检查组级别的展示限制
     *
     * @param adGroup 广告组
     * @return true表示受限，false表示不受限
     */
    private boolean isGroupCapped(AdGroup adGroup) {
        // A group that disallows showing counts as capped before any counter is read.
        if (adGroup == null || !adGroup.isShowAllowed()) {
            return true;
        }

        String placementName = adGroup.getPlacementName();
        // 检查总展示次数限制
        if (adGroup.getShowTimesLimit() > 0) {
            // The lifetime limit is checked first. A group over it stays capped even if its
            // interval has elapsed.
            if (SpKvStore.getCount(activity, "show_times" + placementName) >= adGroup.getShowTimesLimit()) {
                return true;
            }
        }
        // 检查间隔内展示次数限制
        if (adGroup.getIntervalShowTimesLimit() > 0) {
            if (SpKvStore.getCount(activity, "interval_show_times_" + placementName) >= adGroup.getIntervalShowTimesLimit()) {
                long lastShowTime = SpKvStore.getLong(activity, "show_timestamp_" + placementName);

                if (AppUtils.isIntervalElapsed(lastShowTime, adGroup.getIntervalMinute())) {
                    // As in isGlobalCapped, an elapsed interval restarts the group's window from
                    // now and clears its count.
                    SpKvStore.putLong(activity, "show_timestamp_" + placementName, System.currentTimeMillis());
                    SpKvStore.putInt(activity, "interval_show_times_" + placementName, 0);
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 调整轮播广告顺序
     * 将选中的轮播广告与其后的下一个轮播广告交换位置
     *
     * @param placementName 场景名称
     * @param ad            选中的广告
     */
    private void sortCarousel(String placementName, AdBase ad) {
        AdGroup adGroup = AdConfigManager.placementConfigs.get(placementName);
        if (adGroup != null) {
            List<AdModeEntry> entries = adGroup.getAds();
            // Rotates carousel entries. Example: [A carousel, B normal, C carousel] with A picked
            // gives startIndex 0 and endIndex 2, and the swap yields [C, B, A], so C is tried
            // first next time if loaded.
            int count = entries.size();
            int startIndex = -1;  // 选中广告的索引
            int endIndex = -1;    // 其后下一个轮播广告的索引

            // 遍历查找轮播广告的位置
            for (int i = 0; i < count; i++) {
                AdModeEntry entry = entries.get(i);
                if (entry.adMode == BeanAdMode.CAROUSEL) {
                    if (entry.ad == ad) {
                        startIndex = i;
                    } else {
                        if (startIndex >= 0) {
                            // Only the first carousel entry after the picked one counts. If the
                            // picked ad is the last carousel entry, nothing is swapped.
                            endIndex = i;
                            break;
                        }
                    }
                }
            }
            // 交换位置，下次优先使用下一个轮播广告
            if (startIndex >= 0 && endIndex >= 0 && startIndex < endIndex) {
                Collections.swap(entries, startIndex, endIndex);
            }
        }
    }

    /**
     * 广告关闭时的回调
     * 处理广告关闭后的重复展示逻辑
     */
    @Override
    public void onDismiss() {
        // All three must be set, and pickAd sets them together only when a repeat interstitial was
        // found.
        if (currentAd != null && nextAd != null && repeatTimeout > 0) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            // The stored timeout stays until onDestroy resets it to 0.
            AdConfigManager.getInstance(activity).setRepeatShowTimeout(repeatTimeout);
            // Removing the listener allows one repeat per pick. A further dismissal does not
            // schedule again.
            currentAd.setDismissListener(null);
            // Removing first keeps at most one showNextRunnable pending.
            handler.removeCallbacks(showNextRunnable);
            handler.postDelayed(showNextRunnable, repeatTimeout);
        }
    }

    /**
     * 获取指定场景中第一个已加载的广告
     *
     * @param placements 场景名称数组
     * @return 第一个已加载的广告，如果没有则返回null
     */
    public static AdBase getFirstLoadedAd(String... placements) {
        // Cap checks and type filters are skipped. The first loaded ad in argument order and group
        // order is returned. An empty argument list gives null.
        for (String placement : placements) {
            AdGroup adGroup = AdConfigManager.placementConfigs.get(placement);
            if (null != adGroup) {
                for (AdModeEntry entry : adGroup.getAds()) {
                    if (null != entry.ad && entry.ad.isLoaded()) {
                        return entry.ad;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 内部广告回调实现类
     * 处理广告的各种状态回调
     */
    private class ListenerImpl implements AdCallback {

        /**
         * 广告准备就绪回调
         *
         * @param ad 已准备好的广告
         */
        @Override
        public void onAdReady(AdBase ad) {
            // A ready event from any ad with this callback cancels a pending repeat show.
            if (null != handler) {
                handler.removeCallbacks(showNextRunnable);
            }
            // 如果是下一个要展示的广告，记录统计
            if (nextAd == ad) {
                // The stats event is recorded only when the ready ad is the queued nextAd.
                Map<String, String> params = new HashMap<>();
                params.put("timeout", String.valueOf(repeatTimeout));
                StatAgent.onEventParams(activity, "ad_show_next_success_all", params);
            }

            if (callback != null) {
                callback.onAdReady(ad);
            }
            // After-show loads start on every ready event, so several ready events start several
            // loaders.
            loadAfterShowAds();  // 准备就绪后加载后续广告
        }

        /**
         * 广告加载完成回调
         *
         * @param ad 加载完成的广告
         */
        @Override
        public void onAdLoadFinished(AdBase ad) {
            // Only the first load-finished event during a wait is forwarded, and it ends the wait.
            // Events outside a wait are dropped.
            if (callback != null && waitStartTime > 0) {
                waitStartTime = 0;
                callback.onAdLoadFinished(ad);
            }
        }
    }

    /**
     * 超时处理Runnable
     * 处理下一个广告的超时展示
     */
    private Runnable showNextRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentAd != null && nextAd != null) {
                // The event listener is handed from currentAd to nextAd before show, so the
                // caller's listener follows the second ad.
                nextAd.setEventListener(currentAd.getEventListener());
                currentAd.setEventListener(null);
                // Clearing currentAd's dismiss listener keeps a later dismissal from scheduling
                // another repeat.
                currentAd.setDismissListener(null);
                nextAd.show();  // 展示下一个广告
                Map<String, String> params = new HashMap<>();
                params.put("timeout", String.valueOf(repeatTimeout));
                StatAgent.onEventParams(activity, "ad_show_next_expected_all", params);
            }
        }
    };

    /**
     * 建造者模式用于配置BeanAdShow的实例化参数
     * 支持广告类型、放置位置等多种配置选项
     */
    public static class Builder {
        private FragmentActivity activity;
        private AdCallback callback;
        private List<String> adTypes;
        private List<String> excludedAdTypes;
        private List<String> placements;
        private String vpnCountry;
        /**
         * No setter exists, so every built instance has autoShow true.
         */
        private boolean autoShow = true;

        /**
         * Builder构造函数
         * 初始化Builder并传入Activity上下文
         *
         * @param activity 当前的Activity实例
         */
        public Builder(FragmentActivity activity) {
            // The activity must be non-null, since the constructor registers on its lifecycle.
            this.activity = activity;
        }

        /**
         * 设置广告类型
         * 指定要展示的广告类型，同时清空要排除的广告类型
         *
         * @param types 广告类型数组
         * @return 当前Builder实例，支持链式调用
         */
        public Builder adTypes(String... types) {
            // An empty array leaves the previous types unchanged. Setting types also drops
            // excludedAdTypes.
            if (types.length > 0) {
                // 清空要排除的类型
                this.excludedAdTypes = null;
                // A new list is made on each call, so later changes to the argument array don't
                // affect the builder.
                this.adTypes = new ArrayList<>();
                Collections.addAll(this.adTypes, types);
            }
            return this;
        }

        /**
         * 设置放置广告位置
         * 指定广告展示的放置位置列表
         *
         * @param placements 广告放置位置数组
         * @return 当前Builder实例，支持链式调用
         */
        public Builder placements(String... placements) {
            // An empty call keeps the previous list. With placements left null, pickAd returns
            // null after the global check.
            if (placements.length > 0) {
                this.placements = new ArrayList<>();
                Collections.addAll(this.placements, placements);
            }
            return this;
        }

        /**
         * 设置传给广告的 vpnCountry
         *
         * @param vpnCountry 传给广告的 vpnCountry
         * @return 当前Builder实例，支持链式调用
         */
        public Builder vpnCountry(String vpnCountry) {
            // Passed to every ad pickAd considers and to every AdLoader this instance builds.
            this.vpnCountry = vpnCountry;
            return this;
        }

        /**
         * 设置广告回调监听器
         *
         * @param callback 广告回调接口实现
         * @return 当前Builder实例，支持链式调用
         */
        public Builder callback(AdCallback callback) {
            // When this is null, pickAd reports failure as soon as no ad is found, rather than
            // starting a wait.
            this.callback = callback;
            return this;
        }

        /**
         * 构建BeanAdShow实例
         * 根据当前Builder配置创建BeanAdShow对象
         *
         * @return 配置好的BeanAdShow实例
         */
        public BeanAdShow build() {
            // Each call builds a new instance that registers itself as an observer of the
            // activity's lifecycle.
            return new BeanAdShow(this);
        }
    }

}
