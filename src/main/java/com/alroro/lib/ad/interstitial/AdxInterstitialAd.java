/*
 * Wraps one PublisherInterstitialAd for the AdBase load and show cycle, in the same shape as the
 * AdMob wrapper but with less state. Only the opened flag is shared with the listener: it is set
 * on open and cleared on close. While it is set, reload and startLoad do nothing and isLoaded
 * reports true. There is no pending-show guard, load lock or logging, and failures store nothing.
 * Network and invalid-request errors retry at once up to maxRetries, with no remote ban check.
 */
package com.alroro.lib.ad.interstitial;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.alroro.lib.ad.AdLoader;
import com.alroro.lib.ad.base.AdBase;

public class AdxInterstitialAd extends AdBase {

    private boolean opened = false;
    private PublisherInterstitialAd publisherInterstitial;
    private String placementId;

    public AdxInterstitialAd(Context context, String adUnitId) {
        super(context);
        placementId = adUnitId;
        createInterstitial();
    }

    private void createInterstitial() {
        publisherInterstitial = new PublisherInterstitialAd(context);
        // The configured id goes to the SDK unchanged; no test variant is picked here.
        publisherInterstitial.setAdUnitId(placementId);
        publisherInterstitial.setAdListener(new AdxListener());
    }

    @Override
    public void reload() {
        super.reload();
        if (opened) {
            return;
        }
        createInterstitial();
        startLoad();
    }

    @Override
    public boolean show() {
        // show() is not wrapped in try, so any exception from it reaches the caller of show.
        if (publisherInterstitial != null && publisherInterstitial.isLoaded()) {
            reportShowInvoke();
            publisherInterstitial.show();
            if (dismissListener != null) {
                // 展示广告后, 第一时间调用展示广告的监听回调...
                dismissListener.onDismiss();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isLoaded() {
        // opened short-circuits the check, so expiry is not tested while the ad is on screen.
        if (opened) {
            return true;
        }
        return publisherInterstitial != null && publisherInterstitial.isLoaded()
                && !isExpired();
    }

    @Override
    public boolean isLoading() {
        return publisherInterstitial != null && publisherInterstitial.isLoading();
    }

    @Override
    @SuppressLint("MissingPermission")
    public void startLoad() {
        super.startLoad();
        // super.startLoad runs before this guard, so it is invoked even when the load is skipped
        // during a show.
        if (opened) {
            return;
        }
        // Any throw in this block is swallowed, which skips reportLoadStart and leaves no retry
        // scheduled.
        try {
            if (isExpired()) {
                reportCacheExpired();
                createInterstitial();
                setTimingTag("auto_load_after_expired");
            }
            setEventListener(null);
            publisherInterstitial.loadAd(new PublisherAdRequest.Builder().build());
            reportLoadStart();
        } catch (Throwable ignore) {
            // skip
        }
    }

    @Override
    public String getAdUnitId() {
        return placementId;
    }

    @Override
    public String getAdType() {
        return "full_adx";
    }

    private class AdxListener extends AdListener {
        @Override
        public void onAdLoaded() {
            retryCount = 0;
            onLoadSuccess();
            notifyLoadFinished();
        }

        @Override
        public void onAdFailedToLoad(int error) {
            try {
                handleLoadError(error);
                if (error == PublisherAdRequest.ERROR_CODE_NETWORK_ERROR
                        || error == PublisherAdRequest.ERROR_CODE_INVALID_REQUEST) {
                    // A retry is a direct startLoad with no delay. Other codes only pass through
                    // handleLoadError, with nothing stored and no retry.
                    if (retryCount < maxRetries) {
                        retryCount++;
                        startLoad();
                    }
                }
            } catch (OutOfMemoryError e) {
                // Only OutOfMemoryError is caught; other throws from handleLoadError or startLoad
                // leave this callback.
                AdLoader.destroyPending();
            }
        }

        @Override
        public void onAdOpened() {
            reportShowSuccess();
            opened = true;
            notifyReady();
        }

        @Override
        public void onAdLeftApplication() {
            handleClick();
        }

        @Override
        public void onAdClosed() {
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
