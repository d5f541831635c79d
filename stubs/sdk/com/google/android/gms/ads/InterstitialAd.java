// Stand-in for the Google Mobile Ads SDK's InterstitialAd (legacy API), written for this project:
// a load gives a plain ad naming its unit id; show opens AdActivity, which reports opened, then
// closed when it finishes.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener listener;
    private boolean loading;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // Loads even with no unit id set, where the SDK throws IllegalStateException.
        loading = true;
        MobileAds.answerLoad(() -> {
            loading = false;
            loaded = true;
            if (listener != null) listener.onAdLoaded();
        }, code -> {
            loading = false;
            if (listener != null) listener.onAdFailedToLoad(code);
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isLoading() {
        return loading;
    }

    /** Does nothing unless an ad is loaded; an ad is shown once. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        AdActivity.show(context, "Interstitial ad " + adUnitId, () -> {
            if (listener != null) listener.onAdOpened();
        }, () -> {
            if (listener != null) listener.onAdClosed();
        });
    }
}
