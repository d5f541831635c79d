/*
 * Reads a remote JSON config keyed by the callback's show key and builds AdMob or AdxBanner
 * (Google Mobile Ads PublisherAdView) banners for entries that pass a stored show-count threshold
 * and the callback's type check. Each entry is either loaded now, optionally after a delay, or,
 * when marked preload, only reported to the callback by priority and ad unit id. Each
 * BannerAdWrapper owns one ad, can follow the activity lifecycle to pause, resume and destroy it,
 * and on load asks callback.shouldShow with its priority. activeWrappers holds the started
 * wrappers that have not failed, and when it empties while loading is true, onAllFailed fires
 * once. All delayed loads and shows go through one main-looper handler.
 */
package com.alroro.lib.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.alroro.lib.ad.banner.AdMobBanner;
import com.alroro.lib.ad.banner.AdxBanner;
import com.alroro.lib.ad.base.AdBase;
import com.alroro.lib.ad.base.AdCallbacks;
import com.alroro.lib.ad.nativead.AdmobNativeAd;
import com.alroro.lib.ad.storage.SpKvStore;
import com.alroro.lib.stat.firebase.RemoteConfigManager;
import com.alroro.lib.stat.util.StatLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeanBannerAdAgent implements LifecycleObserver {
    /**
     * Supplies the show key, the type switch and the show decision, and receives click, failure
     * and preload notices; when null, loadBanners returns before creating anything.
     */
    private AdCallback callback;
    private Context context;
    private AppCompatActivity activity;
    /**
     * Banner width in dp, computed on the first AdMob banner and reused for later ones; 0 means
     * not computed yet.
     */
    private int bannerAdmobWidth;
    /**
     * Bound to the main looper, so delayed loads and shows run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    // 当前的广告列表
    private List<BannerAdWrapper> adWrappers = new ArrayList<BannerAdWrapper>();
    // 尚未加载失败的广告列表
    private CopyOnWriteArrayList<BannerAdWrapper> activeWrappers = new CopyOnWriteArrayList<BannerAdWrapper>();
    /**
     * Set at the start of loadBanners and cleared when no wrapper was started or when every
     * started one has failed; it keeps onAllFailed from firing more than once.
     */
    private boolean loading = false;

    /**
     * Priority to ad unit id for entries marked preload; an entry with the same priority as an
     * earlier one overwrites its id.
     */
    private HashMap<Integer, String> preloadAdIds = new HashMap<Integer, String>();

    private class BannerAdWrapper implements LifecycleObserver {
        private AdBase ad;
        /**
         * -1 (default) or 0 shows right after load; set from delay_show_millis only for entries
         * loaded here.
         */
        private long showDelayMillis = -1;
        /**
         * Falls back to the entry's index in the config array when the config gives no priority.
         */
        private int priority = 0;

        private Runnable showRunnable = new Runnable() {
            @Override
            public void run() {
                show();
            }
        };

        private Runnable loadRunnable = new Runnable() {
            @Override
            public void run() {
                // Passing 0 makes loadAd call startLoad instead of posting this runnable again.
                loadAd(0);
            }
        };

        private AdCallbacks adLoadListener = new AdCallbacks() {
            @Override
            public void onLoaded() {
                // For example, delay_show_millis 1500 shows the banner 1.5 s after load.
                if (showDelayMillis > 0) {
                    handler.postDelayed(showRunnable, showDelayMillis);
                } else {
                    show();
                }
            }

            @Override
            public void onError() {
                super.onError();

                StatLogger.debug("ad-admobBanner", "onError : " + ad.getAdUnitId());
                // 从活动列表中移除广告适配器
                if (activeWrappers != null) {
                    if (ad != null) {
                        // A CopyOnWriteArrayList iterates over a snapshot, so removing inside the
                        // loop does not throw.
                        for (BannerAdWrapper adAdapter : activeWrappers) {
                            // Only AdMobBanner and AdxBanner wrappers are matched; other ad types
                            // stay in the list.
                            if (adAdapter.ad instanceof AdMobBanner) {
                                if (adAdapter.ad.equals(ad)) {
                                    activeWrappers.remove(adAdapter);
                                }
                            } else if (adAdapter.ad instanceof AdxBanner) {
                                if (adAdapter.ad.equals(ad)) {
                                    activeWrappers.remove(adAdapter);
                                }
                            }
                        }
                    }

                    // 如果所有广告都加载失败则回调
                    if (loading) {
                        // With two started banners, the first error leaves size 1 and the second
                        // leaves 0, which reports onAllFailed and clears loading.
                        if (activeWrappers.size() == 0) {
                            if (callback != null) {
                                callback.onAllFailed();
                            }
                            loading = false;
                        }
                    }
                }
            }
        };

        /**
         * Installed by show() after load; both opened and click events report onAdClicked.
         */
        private AdCallbacks adClickListener = new AdCallbacks() {
            @Override
            public void onOpened() {
                super.onOpened();

                if (callback != null) {
                    callback.onAdClicked();
                }
            }

            @Override
            public void onClick() {
                super.onClick();

                if (callback != null) {
                    callback.onAdClicked();
                }
            }
        };

        /**
         * 生命周期
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void onDestroy() {
            // Drops pending load and show runnables so neither runs on an ad that is being
            // destroyed.
            handler.removeCallbacks(showRunnable);
            handler.removeCallbacks(loadRunnable);
            // The listener is cleared before destroy so no further callbacks reach this wrapper.
            if (ad instanceof AdMobBanner) {
                ad.setEventListener(null);
                ((AdMobBanner) ad).destroy();
            } else if (ad instanceof AdmobNativeAd) {
                ad.setEventListener(null);
                ((AdmobNativeAd) ad).destroyNativeAd();
            } else if (ad instanceof AdxBanner) {
                ad.setEventListener(null);
                ((AdxBanner) ad).destroy();
            }

            if (activity != null) {
                activity.getLifecycle().removeObserver(this);
            }

            // This clears the agent's whole adWrappers list, not just this wrapper's entry.
            adWrappers.clear();
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        public void onPause() {
            if (ad instanceof AdMobBanner) {
                ((AdMobBanner) ad).pauseView();
            } else if (ad instanceof AdxBanner) {
                ((AdxBanner) ad).pauseView();
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        public void onResume() {
            if (ad instanceof AdMobBanner) {
                ((AdMobBanner) ad).resumeView();
            } else if (ad instanceof AdxBanner) {
                ((AdxBanner) ad).resumeView();
            }
        }

        /**
         * An ad that is already loaded is shown at once. Otherwise the listener is set before
         * startLoad() so that onLoaded and onError are not missed.
         */
        private void loadAd(int delayMillis) {
            // An ad already loaded skips the listener and load and goes straight to show().
            if (ad.isLoaded()) {
                show();
            } else {
                ad.setEventListener(adLoadListener);
                if (delayMillis > 0) {
                    // For example, delay_load_millis 2000 runs loadRunnable after 2 s, which calls
                    // loadAd(0) and then startLoad().
                    handler.postDelayed(loadRunnable, delayMillis);
                } else {
                    ad.startLoad();
                }
            }
        }

        /**
         * The callback decides whether the banner is displayed. A show is counted only for an
         * accepted AdMobBanner. Switching to the click listener means later load events no longer
         * reach adLoadListener.
         */
        private void show() {
            if (callback != null) {
                // The callback gets the ad and its priority; only an AdMobBanner has show() called
                // here.
                if (callback.shouldShow(ad, priority)) {
                    if (ad instanceof AdMobBanner) {
                        ad.show();
                    }
                }

                // The listener is switched whether or not shouldShow accepted the ad.
                ad.setEventListener(adClickListener);
            }
        }
    }

    public BeanBannerAdAgent(AppCompatActivity activity, boolean fixHeight, int bannerHeight,
                             AdCallback callback, boolean closePreload) {
        // Observes the activity lifecycle (observerHome true) with the given fixed height setting.
        this(activity, callback, true, fixHeight, bannerHeight, closePreload);
    }

    public BeanBannerAdAgent(AppCompatActivity activity, AdCallback callback, boolean closePreload) {
        // Observes the lifecycle and uses an adaptive height, so the height argument is unused.
        this(activity, callback, true, false, 0, closePreload);
    }

    /**
     * @param activity     activity
     * @param callback     横幅广告监听器
     * @param observerHome 是否监听home键pause banner广告
     * @param fixHeight    是否固定高度
     * @param bannerHeight 如果固定高度，设置高度
     */
    public BeanBannerAdAgent(AppCompatActivity activity, AdCallback callback, boolean observerHome,
                             boolean fixHeight, int bannerHeight, boolean closePreload) {
        this.activity = activity;
        // AdMob views and the adaptive size use the application context; the Adx view is built
        // with the activity.
        context = activity.getApplicationContext();
        // callback must be set before loadBanners, because loading can call back into it before
        // the constructor returns.
        this.callback = callback;

        loadBanners(observerHome, fixHeight, bannerHeight, closePreload);
    }

    /**
     * 读取横幅广告开关表
     */
    private void loadBanners(boolean observerHome, boolean fixHeight, int bannerHeight, boolean closePreload) {
        if (activeWrappers == null) {
            activeWrappers = new CopyOnWriteArrayList<BannerAdWrapper>();
        }
        // Reset so a new load starts with no active or preload entries.
        activeWrappers.clear();

        if (preloadAdIds == null) {
            preloadAdIds = new HashMap<Integer, String>();
        }
        preloadAdIds.clear();

        if (callback == null) {
            return;
        }
        String showKey = callback.getShowKey();

        // Set before any wrapper starts, so an error raised during startLoad still sees loading
        // and can report onAllFailed.
        loading = true;

        // A separate debug config key is read when StatLogger.isLoggable(Log.DEBUG) is true.
        JSONObject bannerAdOpenSwitch = RemoteConfigManager.getConfigJson(StatLogger.isLoggable(Log.DEBUG)
                ? "debug_bean_all_banner_ad_show_msg_config"
                : "bean_all_banner_ad_show_msg_config");
        try {
            StatLogger.debug("ad-admobBanner", bannerAdOpenSwitch.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing config or an empty show key creates no wrappers; loading is then cleared
        // below.
        if (bannerAdOpenSwitch != null && !TextUtils.isEmpty(showKey)) {
            JSONArray openSwitches = bannerAdOpenSwitch.optJSONArray(showKey);
            if (openSwitches != null) {
                // An entry is enabled when show_times is at least enable_after_show_times; a
                // missing threshold reads as 0. For example, a threshold of 3 with show_times 2
                // skips the entry.
                int showTimes = SpKvStore.getInt(activity, "show_times", 0);
                for (int i = 0; i < openSwitches.length(); ++i) {
                    JSONObject openSwitch = openSwitches.optJSONObject(i);
                    if (openSwitch == null) {
                        continue;
                    }

                    if (showTimes >= openSwitch.optInt("enable_after_show_times")) {
                        String id = openSwitch.optString("admob_id");

                        // optString returns an empty string for a missing admob_id, so such
                        // entries are skipped.
                        if (!TextUtils.isEmpty(id)) {
                            String adType = openSwitch.optString("ad_type");
                            if (isAdTypeEnabled(adType)) {
                                String desc = openSwitch.optString("desc");

                                BannerAdWrapper wrapper = null;
                                long delayLoadMillis = 0;
                                // Type names are matched case-insensitively; an enabled type other
                                // than these two creates no wrapper.
                                if ("banner_admob".equalsIgnoreCase(adType)) {
                                    AdMobBanner banner = createAdmobBannerAd(id, showKey, desc, fixHeight, bannerHeight);

                                    wrapper = new BannerAdWrapper();
                                    wrapper.ad = banner;

                                    // For example, the third entry without a priority gets
                                    // priority 2.
                                    wrapper.priority = openSwitch.optInt("priority", i);
                                    boolean isPreload = openSwitch.optBoolean("preload", false);
                                    // Preload is honoured only when closePreload is false; such
                                    // entries are not added to either list, loaded or observed
                                    // here.
                                    if (isPreload && !closePreload) {
                                        // 把需预加载的广告存起来，不在启动的时候预加载
                                        preloadAdIds.put(wrapper.priority, wrapper.ad.getAdUnitId());
                                    } else {
                                        // Missing delay keys read as 0, meaning no delay.
                                        wrapper.showDelayMillis = openSwitch.optInt("delay_show_millis");
                                        delayLoadMillis = openSwitch.optInt("delay_load_millis");
                                        if (observerHome) {
                                            if (activity != null) {
                                                activity.getLifecycle().addObserver(wrapper);
                                            }
                                        }

                                        // Added to activeWrappers before loadAd so that an early
                                        // error can find and remove it.
                                        adWrappers.add(wrapper);
                                        activeWrappers.add(wrapper);
                                        wrapper.loadAd((int) delayLoadMillis);
                                    }
                                } else if ("banner_adx".equalsIgnoreCase(adType)) {
                                    // Same steps as the AdMob branch, with an Ad Manager view
                                    // instead of an AdView.
                                    AdxBanner banner = createAdxBannerAd(id, showKey, desc, fixHeight, bannerHeight);

                                    wrapper = new BannerAdWrapper();
                                    wrapper.ad = banner;
                                    wrapper.priority = openSwitch.optInt("priority", i);
                                    boolean isPreload = openSwitch.optBoolean("preload", false);
                                    if (isPreload && !closePreload) {
                                        // 把需预加载的广告存起来，不在启动的时候预加载
                                        preloadAdIds.put(wrapper.priority, wrapper.ad.getAdUnitId());
                                    } else {
                                        wrapper.showDelayMillis = openSwitch.optInt("delay_show_millis");
                                        delayLoadMillis = openSwitch.optInt("delay_load_millis");
                                        if (observerHome) {
                                            if (activity != null) {
                                                activity.getLifecycle().addObserver(wrapper);
                                            }
                                        }

                                        adWrappers.add(wrapper);
                                        activeWrappers.add(wrapper);
                                        wrapper.loadAd((int) delayLoadMillis);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // If every entry was skipped or held for preload, nothing can fail, so loading is cleared
        // here.
        if (activeWrappers.size() <= 0) {
            loading = false;
        }

        if (preloadAdIds != null && callback != null) {
            // Called even with an empty map; loading tells the callback whether any banner is
            // still in flight.
            callback.onPreloadAds(preloadAdIds, loading);
        }
    }

    private AdxBanner createAdxBannerAd(String id, String showKey, String desc, boolean fixHeight, int bannerHeight) {
        PublisherAdView publisherAdView = new PublisherAdView(activity);
        publisherAdView.setId(ViewIds.adxBannerRootView);
        DisplayMetrics outMetrics = activity.getResources().getDisplayMetrics();
        float density = outMetrics.density;
        // Screen width in dp, for example 1080 px at density 2.75 gives 392 dp; unlike the AdMob
        // path, it is recomputed on each call.
        int width = (int) (outMetrics.widthPixels / density);
        // With fixHeight, bannerHeight is used as the height in dp; otherwise an anchored adaptive
        // size for the current orientation is used and bannerHeight is ignored.
        AdSize adSize = fixHeight ?
                new AdSize(width, bannerHeight)
                : AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, width);
        publisherAdView.setAdSizes(adSize);
        AdxBanner ad = new AdxBanner(context, publisherAdView, id);
        ad.setTimingTag(showKey);
        ad.setPlacement(showKey);
        ad.setAdIdDescription(desc);
        return ad;
    }

    private AdMobBanner createAdmobBannerAd(String id, String showKey, String desc, boolean fixHeight,
                                            int bannerHeight) {
        AdView adView = new AdView(context);
        adView.setId(ViewIds.admobBannerRootView);
        // Computed from the application context's metrics on the first call only.
        if (bannerAdmobWidth == 0) {
            DisplayMetrics outMetrics = context.getResources().getDisplayMetrics();
            float density = outMetrics.density;
            bannerAdmobWidth = (int) (outMetrics.widthPixels / density);
        }
        AdSize adSize = fixHeight ?
                new AdSize(bannerAdmobWidth, bannerHeight)
                : AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, bannerAdmobWidth);
        adView.setAdSize(adSize);
        AdMobBanner ad = new AdMobBanner(context, adView, id);
        ad.setTimingTag(showKey);
        ad.setPlacement(showKey);
        ad.setAdIdDescription(desc);
        return ad;
    }

    private boolean isAdTypeEnabled(String adType) {
        boolean ret = false;

        if (callback != null) {
            // Returns false when there is no callback.
            ret = callback.isAdTypeEnabled(adType);
        }

        return ret;
    }
}
