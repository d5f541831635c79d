/*
 * Loads and shows one AdMob app-open ad in portrait orientation, and tracks loading, showing and
 * timing for the ad base class. startLoad builds a request and hands it to AppOpenAd.load with
 * LoadCallback, which stores the ad or retries on network or invalid-request errors.
 * showWithActivity keeps a weak Activity reference and calls show. FullScreenCallback then updates
 * the showing flag, the app-wide finish-on-background setting and the listener. showWithActivity
 * has to come before show, and show does nothing until an ad is loaded.
 */
package com.alroro.lib.ad.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.alroro.lib.ad.AdConfigManager;
import com.alroro.lib.ad.AdLoader;
import com.alroro.lib.ad.base.AdBase;
import com.alroro.lib.stat.util.StatLogger;

import java.lang.ref.WeakReference;

/**
 * Wraps one AdMob app-open ad. reload starts the load, and showing needs an Activity
 * supplied through showWithActivity.
 */
public class AdmobAppOpenAd extends AdBase {
    private String adUnitId;
    /**
     * Held weakly so the ad does not keep the Activity reachable; only showWithActivity sets it.
     */
    private WeakReference<Activity> activityRef;
    private AppOpenAd appOpenAd;
    private boolean loading = false;
    /**
     * True from onAdShowedFullScreenContent until dismissal or a failed show. While it is set,
     * isLoaded reports true and startLoad starts no request.
     */
    private boolean showing = false;
    private LoadCallback loadCallback = new LoadCallback();
    private FullScreenCallback showCallback = new FullScreenCallback();
    /**
     * Wall-clock millis of the latest load request and of the latest successful load;
     * getLoadDuration subtracts one from the other.
     */
    private long loadStartTime = 0;
    private long loadedTime = 0;

    public AdmobAppOpenAd(Context context, String adUnitId) {
        super(context);
        // Replaces the stored context with the application context, which later loads and config
        // lookups use.
        this.context = context.getApplicationContext();
        this.adUnitId = adUnitId;
    }

    @Override
    public void reload() {
        super.reload();

        startLoad();
    }

    @Override
    public boolean show() {
        // Plain show without an Activity set by showWithActivity throws rather than returning
        // false.
        if (activityRef == null || activityRef.get() == null) {
            throw new IllegalStateException("AdMob Open Ads can't invoke 'show()' method, need to invoke 'show(Activity)'");
        }

        if (appOpenAd == null || !isLoaded()) {
            return false;
        }

        // Set to true for as long as the ad is on screen; each FullScreenCallback outcome sets it
        // back to false.
        AdConfigManager.getInstance(context).setFinishOnBackground(true);
        appOpenAd.show(activityRef.get(), showCallback);
        reportShowInvoke();

        // Reports the showing flag, which only onAdShowedFullScreenContent sets to true.
        return showing;
    }

    /**
     * Drops the ad and the listener but leaves loading alone, so a load still in flight reaches
     * LoadCallback and fills appOpenAd again.
     */
    public void destroy() {
        appOpenAd = null;
        showing = false;
        this.eventListener = null;
    }

    public long getLoadDuration() {
        // Measures only the most recent attempt, since each retry resets loadStartTime; a start at
        // 1000 and a success at 1350 give 350. Before any success, loadedTime is 0, so once a load
        // has started the result is negative.
        return loadedTime - loadStartTime;
    }

    @Override
    public boolean isLoaded() {
        if (showing) {
            return true;
        }

        // A held ad counts as loaded until the base class's isExpired reports it stale.
        return appOpenAd != null && !isExpired();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void startLoad() {
        super.startLoad();
        // No load starts while an ad is on screen; when autoReload is set, the dismissal callback
        // starts the next one.
        if (showing) {
            return;
        }
        try {this.eventListener = null;
            AdRequest request = new AdRequest.Builder().build();
            loadStartTime = System.currentTimeMillis();
            StatLogger.warn("ad-admobOpen", "load %s ad, id %s, placement %s,time %s", this.getAdType(), this.getAdUnitId(), this.getPlacement(), loadStartTime);
            // The result arrives later in loadCallback, which clears loading again.
            AppOpenAd.load(this.context, adUnitId, request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
            loading = true;
            reportLoadStart();
        } catch (Throwable e) {

        }
    }

    public void showWithActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
        show();
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public String getAdType() {
        return "open_admob";
    }

    private class LoadCallback extends AppOpenAd.AppOpenAdLoadCallback {

        @Override
        public void onAppOpenAdLoaded(AppOpenAd ad) {
            loadedTime = System.currentTimeMillis();
            StatLogger.warn("ad-admobOpen", "load %s ad success, id %s, placement %s,time %s,use time %s", getAdType(), getAdUnitId(), getPlacement(), loadedTime, loadedTime - loadStartTime);
            loading = false;
            reportLoaded();
            appOpenAd = ad;
            notifyLoadSuccess();
            notifyLoadFinished();
        }

        @Override
        public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
            int errCode = loadAdError.getCode();
      StatLogger.warn("ad-admobOpen", "load %s ad error %d, id %s, placement %s", getAdType(), errCode, getAdUnitId(), getPlacement());
            loading = false;
            appOpenAd = null;
            try {
                notifyLoadFailed();

                reportLoadFailed(String.valueOf(errCode));
                // 网络错误或请求无效，失败重试
                if ((errCode == AdRequest.ERROR_CODE_NETWORK_ERROR || errCode == AdRequest.ERROR_CODE_INVALID_REQUEST) && retryCount < maxRetries) {
                    // Each retry counts against maxRetries from the base class before the load is
                    // issued again.
                    retryCount++;
                    startLoad();
                }
            }catch (OutOfMemoryError err){
                // An OutOfMemoryError raised by the notifications or the retry is handled by
                // destroying pending loads through AdLoader.
                AdLoader.destroyPending();
            }
        }
    }

    private class FullScreenCallback extends FullScreenContentCallback {

        @Override
        public void onAdDismissedFullScreenContent() {
            StatLogger.warn("ad-admobOpen", "close %s ad, id %s, placement %s", getAdType(), getAdUnitId(), getPlacement());
            AdConfigManager.getInstance(context).setFinishOnBackground(false);
            showing = false;
            appOpenAd = null;
            notifyClosed();
            // onShown and the automatic reload run only with autoReload set. The listener is cleared
            // afterwards in both cases.
            if (autoReload) {
                notifyShown();
                // 展示完成后，自动加载下一个广告
                setTimingTag("auto_load_after_show");
                startLoad();
            }
            eventListener = null;
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            StatLogger.warn("ad-admobOpen", "Error display %s ad, id %s, placement %s", getAdType(), getAdUnitId(), getPlacement());
            AdConfigManager.getInstance(context).setFinishOnBackground(false);
            showing = false;
            // appOpenAd is kept, so after a failed show isLoaded still reports true until the ad
            // expires; listeners receive this as a load failure.
            notifyLoadFailed();
        }

        @Override
        public void onAdShowedFullScreenContent() {
            StatLogger.warn("ad-admobOpen", "display %s ad, id %s, placement %s", getAdType(), getAdUnitId(), getPlacement());
            AdConfigManager.getInstance(context).setFinishOnBackground(false);
            reportShowSuccess();
            showing = true;
            notifyReady();
        }
    }

}
