// Stand-in for the Google Mobile Ads SDK's appopen.AppOpenAd, written for this project: a load
// gives a plain ad naming its unit id; show opens ads.AdActivity, which reports shown, then
// dismissed when it finishes. An ad is shown once: a second show opens nothing and reports a
// failure to show.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

public class AppOpenAd {
    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;
    /** The error code of a show of an ad that was already shown. */
    private static final int AD_REUSED = 1;

    private final String adUnitId;
    private boolean shown;

    private AppOpenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest request, int orientation,
                            AppOpenAdLoadCallback callback) {
        // The orientation and request are not used, while the SDK applies the orientation to the
        // ad it loads.
        MobileAds.answerLoad(() -> callback.onAppOpenAdLoaded(new AppOpenAd(adUnitId)),
                code -> callback.onAppOpenAdFailedToLoad(new LoadAdError(code)));
    }

    public void show(Activity activity, FullScreenContentCallback callback) {
        if (shown) {
            callback.onAdFailedToShowFullScreenContent(new AdError(AD_REUSED));
            return;
        }
        shown = true;
        AdActivity.show(activity, "App open ad " + adUnitId, callback::onAdShowedFullScreenContent,
                callback::onAdDismissedFullScreenContent);
    }

    public abstract static class AppOpenAdLoadCallback {
        public void onAppOpenAdLoaded(AppOpenAd ad) {
        }

        public void onAppOpenAdFailedToLoad(LoadAdError error) {
        }
    }
}
