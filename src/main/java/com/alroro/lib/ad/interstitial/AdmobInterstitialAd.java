/*
 * Wraps one AdMob interstitial for the AdBase load and show cycle. createInterstitial builds a
 * fresh SDK object bound to an inner listener, and startLoad requests an ad. The listener's
 * callbacks update the shared flags pendingShow and opened and the inherited retry counter. A show
 * holds pendingShow until the SDK opens the ad, leaves the app or closes, and holds opened from
 * open to close; while either flag is set, loads are skipped. Some failure codes are timestamped
 * per unit, so isLoadLocked can hold off loads for a remotely set period.
 */
package com.alroro.lib.ad.interstitial;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.alroro.lib.ad.AdConfigManager;
import com.alroro.lib.ad.AdLoader;
import com.alroro.lib.ad.TestVariant;
import com.alroro.lib.ad.base.AdBase;
import com.alroro.lib.ad.storage.SpKvStore;
import com.alroro.lib.stat.firebase.RemoteConfigManager;
import com.alroro.lib.stat.util.StatLogger;

import org.json.JSONObject;

public class AdmobInterstitialAd extends AdBase {

    /**
     * True from onAdOpened until onAdClosed. While it is set, reload and startLoad return early so
     * the ad on screen is not replaced, and isLoaded reports true without checking expiry.
     */
    private boolean opened = false;
    /**
     * True from a show() call until the first open, leave-app or close callback, or until a throw.
     * While it is set, show and isLoaded return false and startLoad does nothing, so a second show
     * cannot begin before the SDK answers.
     */
    private boolean pendingShow = false;
    private InterstitialAd interstitial;
    /**
     * The configured unit id; getAdUnitId and the failure-time keys use it even when
     * TestVariant.pick hands the SDK a different id.
     */
    private String placementId;

    public AdmobInterstitialAd(Context context, String adUnitId) {
        super(context);
        placementId = adUnitId;
        createInterstitial();
    }

    /**
     * Each call replaces the SDK object, so any ad loaded into the old one is dropped. The
     * listener is an inner class, so its callbacks act on this object's flags.
     */
    private void createInterstitial() {
        interstitial = new InterstitialAd(context);
        // Whatever TestVariant.pick returns from placementId and the fixed id is what the SDK
        // loads and what the log prints as the real id.
        String unitId = TestVariant.pick(placementId,
                "ca-app-pub-3940256099942544/1033173712");
        interstitial.setAdUnitId(unitId);
        interstitial.setAdListener(new AdmobListener());
        StatLogger.info("AdmobFullAd", "[%s]init! %s with real id: %s", placementId,
                interstitial, unitId);
    }

    @Override
    public void reload() {
        super.reload();
        if (opened) {
            return;
        }
        StatLogger.info("AdmobFullAd", "[%s]reload!", placementId);
        createInterstitial();
        startLoad();
    }

    @Override
    public boolean show() {
        if (pendingShow) {
            return false;
        }
        if (interstitial != null && interstitial.isLoaded()) {
            try {
                // pendingShow is set before show(); the listener callbacks reset it, and so does a
                // throw from show(), together with the finish-on-background setting.
                reportShowInvoke();
                pendingShow = true;
                // Finish-on-background is true only for the window that pendingShow covers; every
                // path that clears pendingShow also sets this setting back to false.
                AdConfigManager.getInstance(context).setFinishOnBackground(true);
                interstitial.show();
                // The dismiss listener is called as soon as interstitial.show() returns, inside
                // the try. A throw from the listener also lands in the catch, which resets
                // pendingShow, and show then returns false.
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
                StatLogger.info("AdmobFullAd", "[%s]show!", placementId);
                return true;
            } catch (Throwable t) {
                pendingShow = false;
                AdConfigManager.getInstance(context).setFinishOnBackground(false);
            }
        }
        return false;
    }

    @Override
    public boolean isLoaded() {
        // pendingShow is tested first, so a show in flight reads as not loaded. After onAdOpened,
        // opened alone makes this true while the ad is on screen.
        if (pendingShow) {
            return false;
        }
        if (opened) {
            return true;
        }
        return interstitial != null && interstitial.isLoaded() && !isExpired();
    }

    @Override
    public boolean isLoading() {
        return interstitial != null && interstitial.isLoading();
    }

    @Override
    @SuppressLint("MissingPermission")
    public void startLoad() {
        super.startLoad();
        if (opened || pendingShow) {
            StatLogger.info("AdmobFullAd", "[%s]load! display: %b, wait: %b",
                    placementId, opened, pendingShow);
            return;
        }
        // Every throw in this block, from the expiry rebuild through loadAd, is swallowed.
        // reportLoadStart and the log line are then skipped, and nothing schedules a retry.
        try {
            if (isExpired()) {
                reportCacheExpired();
                createInterstitial();
                setTimingTag("auto_load_after_expired");
            }
            setEventListener(null);
            interstitial.loadAd(new AdRequest.Builder().build());
            reportLoadStart();
            StatLogger.info("AdmobFullAd", "[%s]load!", placementId);
        } catch (Throwable ignore) {
            // skip
        }
    }

    // True while a recent no-fill or internal error is still within its remote lock period.
    @Override
    public boolean isLoadLocked() {
        // The limits are read from remote config on each call. Without an ad_load_error_limits
        // object or an admob section, loading is never locked.
        JSONObject limits = RemoteConfigManager.fetchRemoteJson("ad_load_error_limits");
        if (limits != null) {
            JSONObject section = limits.optJSONObject("admob");
            if (section != null) {
                int lockSecs;
                long lastTime;

                // Example: with lock_secs_no_fill at 60 and a no-fill stored 59999 ms ago, integer
                // division gives 59, which is under 60, so loading is locked; at 60000 ms it gives
                // 60 and the check passes. A missing setting reads 0, which locks only if the wall
                // clock has moved back. A time that was never stored reads 0 and gives an elapsed
                // span far above any lock.
                lockSecs = section.optInt("lock_secs_no_fill", 0);
                lastTime = SpKvStore.getLongWithDefault(context,
                        getAdUnitId() + "/" + AdRequest.ERROR_CODE_NO_FILL, 0L);
                if ((System.currentTimeMillis() - lastTime) / 1000 < lockSecs) {
                    return true;
                }

                lockSecs = section.optInt("lock_secs_internal_error", 0);
                lastTime = SpKvStore.getLongWithDefault(context,
                        getAdUnitId() + "/" + AdRequest.ERROR_CODE_INTERNAL_ERROR, 0L);
                if ((System.currentTimeMillis() - lastTime) / 1000 < lockSecs) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String getAdUnitId() {
        return placementId;
    }

    @Override
    public String getAdType() {
        return "full_admob";
    }

    private class AdmobListener extends AdListener {
        @Override
        public void onAdLoaded() {
            StatLogger.info("AdmobFullAd", "[%s]onAdLoaded", placementId);
            retryCount = 0;
            onLoadSuccess();
            notifyLoadFinished();
        }

        @Override
        public void onAdFailedToLoad(int error) {
            StatLogger.info("AdmobFullAd", "[%s]onAdFailedToLoad: %d", placementId, error);
            try {
                handleLoadError(error);
                // Network and invalid-request errors are retried at once, up to maxRetries, unless
                // the remote ban flag is set. They never record a timestamp, so they never trigger
                // the lock in isLoadLocked.
                if (error == AdRequest.ERROR_CODE_NETWORK_ERROR
                        || error == AdRequest.ERROR_CODE_INVALID_REQUEST) {
                    if (retryCount < maxRetries && !AdConfigManager.isAdBanned("admob_full_ad_ban_reload_config")) {
                        retryCount++;
                        // The retry calls startLoad at once with no delay; if the cache has
                        // expired in the meantime, that call also rebuilds the SDK object.
                        startLoad();
                    }
                } else {
                    // Other codes, such as no-fill and internal error, store the failure time that
                    // isLoadLocked reads.
                    SpKvStore.putLong(context, getAdUnitId() + "/" + error,
                            System.currentTimeMillis());
                }
            } catch (OutOfMemoryError e) {
                // Only OutOfMemoryError is caught here, and AdLoader.destroyPending is called in
                // response; any other throw from the handling above leaves this callback.
                AdLoader.destroyPending();
            }
        }

        @Override
        public void onAdOpened() {
            StatLogger.info("AdmobFullAd", "[%s]onAdOpened", placementId);
            pendingShow = false;
            AdConfigManager.getInstance(context).setFinishOnBackground(false);
            reportShowSuccess();
            opened = true;
            notifyReady();
        }

        @Override
        public void onAdLeftApplication() {
            StatLogger.info("AdmobFullAd", "[%s]onAdLeftApplication", placementId);
            pendingShow = false;
            AdConfigManager.getInstance(context).setFinishOnBackground(false);
            handleClick();
        }

        @Override
        public void onAdClosed() {
            StatLogger.info("AdmobFullAd", "[%s]onAdClosed", placementId);
            pendingShow = false;
            AdConfigManager.getInstance(context).setFinishOnBackground(false);
            opened = false;
            // The close is reported even when disabled; only notifyShown and the reload
            // depend on autoReload.
            notifyClosed();
            if (autoReload) {
                notifyShown();
                startLoad();
            }
            setEventListener(null);
        }
    }
}
