/*
 * Wraps the AdMob rewarded-video instance for the ad base class and acts as its listener. reload
 * fetches the instance, registers this object and starts a load. The listener callbacks clear the
 * loading flag and track whether the reward was earned, and on close they destroy the instance and
 * load the next ad. RewardCallback receives each reward and the outcome at close.
 */
package com.alroro.lib.ad.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.alroro.lib.ad.TestVariant;
import com.alroro.lib.ad.base.AdBase;

public class AdmobRewardedAd extends AdBase implements RewardedVideoAdListener {
    private final String adUnitId;
    private RewardedVideoAd rewardedAd;
    private boolean loading = false;
    /**
     * Reset to false when playback starts, and set to true on completion or on a reward; its value
     * at close is passed to onVideoClosed.
     */
    private boolean rewarded;
    private RewardCallback rewardCallback;

    public AdmobRewardedAd(Context context, String adUnitId) {
        super(context);
        this.adUnitId = adUnitId;
        createRewardedAd();
    }

    private void createRewardedAd() {
        loading = false;
        // Fetches the instance and registers this listener again. Runs before every load, so a
        // load after destroy gets a fresh instance.
        rewardedAd = MobileAds.getRewardedVideoAdInstance(context);
        rewardedAd.setRewardedVideoAdListener(this);
    }

    @Override
    public void reload() {
        this.createRewardedAd();
        this.loading = true;
        // TestVariant.pick chooses between the configured unit id and a fixed alternative id.
        rewardedAd.loadAd(TestVariant.pick(adUnitId, "ca-app-pub-3940256099942544/5224354917"), new AdRequest.Builder().build());
        reportLoadStart();
    }

    @Override
    public boolean show() {
        if (this.rewardedAd != null && this.rewardedAd.isLoaded()) {
            rewardedAd.show();
            // Returns true as soon as show is requested, before the SDK reports the ad opened.
            return true;
        }
        return false;
    }

    public void destroy() {
        if (this.rewardedAd != null) {
            // Destroys and nulls the instance. The next reload obtains a new one.
            this.rewardedAd.destroy(this.context);
            this.rewardedAd = null;
        }
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public boolean isLoaded() {
        return rewardedAd != null && rewardedAd.isLoaded();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void startLoad() {
        // Delegates to reload, so every startLoad fetches the instance anew and begins a fresh
        // request.
        reload();
    }

    @Override
    public String getAdType() {
        return "reward_video_admob";
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        rewarded = true;
        if (rewardCallback != null) {
            rewardCallback.onRewardReceived(rewardItem);
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        handleClick();
    }

    @Override
    public void onRewardedVideoAdClosed() {
        if (rewardCallback != null) {
            rewardCallback.onVideoClosed(rewarded);
        }
        // Destroying and then reloading requests a new ad after every close, whether or not the
        // reward was earned.
        this.destroy();
        this.reload();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        this.loading = false;
        // The raw SDK error code goes to the base class's handleLoadError.
        handleLoadError(errorCode);
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        this.loading = false;
        onLoadSuccess();
        notifyLoadFinished();
    }

    @Override
    public void onRewardedVideoAdOpened() {
        reportShowSuccess();
        notifyReady();
    }

    @Override
    public void onRewardedVideoStarted() {
        rewarded = false;
    }

    @Override
    public void onRewardedVideoCompleted() {
        rewarded = true;
    }

    public interface RewardCallback {
        void onRewardReceived(RewardItem rewardItem);

        void onVideoClosed(boolean rewarded);
    }
}
