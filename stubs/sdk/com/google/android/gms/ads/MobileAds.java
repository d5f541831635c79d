// Stand-in for the Google Mobile Ads SDK's MobileAds (legacy API), written for this project: no ad
// network is reached. Every load of the stand-in ads is answered later on the main looper through
// answerLoad, with a plain ad, or with the error code a test set through failNextLoad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.function.IntConsumer;

public class MobileAds {
    private static int nextLoadError = -1;

    public static void initialize(Context context) {
        Log.i("MobileAds", "stand-in initialized; ads are plain local ads");
    }

    /** Test hook: the next load of any ad fails with this error code (an AdRequest.ERROR_CODE_*). */
    public static synchronized void failNextLoad(int errorCode) {
        nextLoadError = errorCode;
    }

    /** Answers a load later on the main looper: loaded, or failed with the code set by failNextLoad. */
    public static void answerLoad(Runnable loaded, IntConsumer failed) {
        final int error;
        synchronized (MobileAds.class) {
            error = nextLoadError;
            nextLoadError = -1;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error < 0) {
                loaded.run();
            } else {
                failed.accept(error);
            }
        });
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        // A new object on every call, where the SDK returns a singleton.
        return new RewardedVideo(context);
    }

    /** A rewarded ad shown on AdActivity: it reports opened and started, then closed when finished. */
    private static class RewardedVideo implements RewardedVideoAd {
        private final Context context;
        private RewardedVideoAdListener listener;
        private String adUnitId;
        private boolean loaded;

        RewardedVideo(Context context) {
            this.context = context;
        }

        @Override
        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
        }

        @Override
        public void loadAd(String adUnitId, AdRequest request) {
            this.adUnitId = adUnitId;
            answerLoad(() -> {
                loaded = true;
                if (listener != null) listener.onRewardedVideoAdLoaded();
            }, code -> {
                if (listener != null) listener.onRewardedVideoAdFailedToLoad(code);
            });
        }

        @Override
        public boolean isLoaded() {
            return loaded;
        }

        @Override
        public void show() {
            if (!loaded) {
                return;
            }
            loaded = false;
            // Never reports onRewardedVideoCompleted or onRewarded, which the SDK calls once the
            // video has played through.
            AdActivity.show(context, "Rewarded ad " + adUnitId, () -> {
                if (listener != null) {
                    listener.onRewardedVideoAdOpened();
                    listener.onRewardedVideoStarted();
                }
            }, () -> {
                if (listener != null) listener.onRewardedVideoAdClosed();
            });
        }

        @Override
        public void destroy(Context context) {
            listener = null;
            loaded = false;
        }
    }
}
