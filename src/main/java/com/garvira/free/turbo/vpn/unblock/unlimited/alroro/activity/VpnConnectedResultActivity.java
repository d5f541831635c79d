/*
 * Shows the screen reached after a VPN connects: the server's flag, country and area, then either
 * a rating fragment or a message with an inner ad. initData finds the views and may show a
 * non-native "connected" ad through ExitAdGate, and initViews needs those views, so initData must
 * run first. The inner ad is a native ad rendered by showNativeAd, or else a banner agent that
 * calls back into onPreloadAds, shouldShow and onAllFailed, where showBannerView keeps the banner
 * with the lowest priority number. A click on the native ad sets adClicked, and onResume then
 * swaps in a fresh native ad through refreshInnerAd.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.alroro.lib.BeanVpnAgent;
import com.alroro.lib.ad.AdCallback;
import com.alroro.lib.ad.AdConfigManager;
import com.alroro.lib.ad.AdLoader;
import com.alroro.lib.ad.BeanAdShow;
import com.alroro.lib.ad.BeanBannerAdAgent;
import com.alroro.lib.ad.banner.AdMobBanner;
import com.alroro.lib.ad.banner.AdxBanner;
import com.alroro.lib.ad.base.AdBase;
import com.alroro.lib.ad.base.AdCallbacks;
import com.alroro.lib.ad.base.AdEventListener;
import com.alroro.lib.ad.nativead.AdmobNativeAd;
import com.alroro.lib.ad.nativead.NativeAdBase;
import com.alroro.lib.model.BeanVpnServer;
import com.alroro.lib.rate.RateDialog;
import com.alroro.lib.rate.RateListenerAdapter;
import com.alroro.lib.rate.StarRateManager;
import com.alroro.lib.stat.util.StatLogger;
import com.alroro.lib.vpn.VpnServerUtils;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.app.AdShowLimiter;
import app.util.ExitAdGate;
import app.util.AppUtils;
import app.util.CurrentNode;

import java.util.HashMap;
import java.util.List;

public class VpnConnectedResultActivity extends BaseActivity  implements AdCallback {
    private Context context;
    /**
     * Set by a click on the native ad and cleared whenever a native ad is shown or the ad area is
     * emptied; onResume reads it to decide on a refresh.
     */
    private boolean adClicked = false;
    private BeanVpnAgent vpnAgent;
    /**
     * Native ad now bound to adContainer; showNativeAd unbinds it before binding the next one, and
     * onDestroy releases it.
     */
    private NativeAdBase currentAd;
    /**
     * Read in onResume and cleared by the native ad's onAdClosed; while it is true, a stopped VPN
     * does not close this screen.
     */
    private boolean adLoading = false;


    private ImageView flagImage;
    private TextView connectedMsgText;
    private TextView countryText;
    private TextView areaText;
    private FrameLayout connectedContainer;
    private FrameLayout adContainer;


    @Override
    public int getLayoutId() {
        return R.layout.activity_bean_connect_result;
    }


    /**
     * Shows a ready native ad for "connected_inner" under the current flag. If pickAd() returns
     * null, it falls back to a banner agent whose size argument is two thirds of the screen width
     * in dp.
     */
    private void loadInnerAd() {
        AdBase adBase= new BeanAdShow.Builder(this).placements("connected_inner").vpnCountry(AppUtils.getCurrentFlag()).build().pickAd();
        if (adBase!=null){
            // A non-null pick that is not an AdmobNativeAd is neither shown nor replaced by the
            // banner fallback.
            if(adBase instanceof AdmobNativeAd){
                try{
                    // Rendering errors are swallowed so that show() still runs for this ad.
                    showNativeAd((AdmobNativeAd)adBase);
                }catch (Throwable e){
                    e.printStackTrace();
                }
                adBase.show();
            }
        }else{
            // show default
            try{
                // Example: 1080 px at density 3.0 is 360 dp, which gives 240. Results come back
                // through onPreloadAds, shouldShow and onAllFailed on this activity.
                new BeanBannerAdAgent(this,true, (int)( getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density * 2.0f / 3.0f),this,false);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the native inner ad after a click. The flag passed to canShowAt is the current
     * server's host in strict mode or its flag otherwise, and it stays null when the VPN is off or
     * has no server. The first AdmobNativeAd in the "connected_inner" list that accepts this flag
     * is shown. If none does, or any step throws, the click state is reset and the ad area is
     * emptied.
     */
    private void refreshInnerAd() {
        String flag = null;
        try{
            if (vpnAgent.isVpnRunning() && vpnAgent.getCurrentServer() != null) {
                flag = VpnServerUtils.isStrictMode() ? vpnAgent.getCurrentServer().host :  vpnAgent.getCurrentServer().flag;
            }
            List<AdBase> adList = AdLoader.getAdsFor("connected_inner");
            for (AdBase ad : adList) {
                if (ad.canShowAt(flag) && ad instanceof AdmobNativeAd) {
                    showNativeAd((AdmobNativeAd) ad);
                    return;
                }
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
        adClicked = false;
        adContainer.removeAllViews();
    }



    @Override
    protected void onDestroy() {
        if (currentAd != null) {
            currentAd.unbindView();
            currentAd.setCallback(null);
        }
        if (currentAd instanceof  AdmobNativeAd ){
            ((AdmobNativeAd)currentAd).destroyNativeAd();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Leaves the result screen once the VPN has stopped, unless adLoading is set. Otherwise a
        // clicked native ad is swapped for a fresh one on return.
        if ( !vpnAgent.isVpnRunning() && !adLoading) {
            finish();
        }
        else if (adClicked) {
            refreshInnerAd();
        }
    }

    @Override
    public void initViews() {
        // The server card is filled only when a current server exists; a blank area hides the area
        // text instead of leaving empty space.
        BeanVpnServer server = CurrentNode.getCurrentServer();
        if (server != null) {
            flagImage.setImageBitmap(AppUtils.loadFlagBitmap(this,server.flag));
            countryText.setText(server.country);
            if (!TextUtils.isEmpty(server.area)) {
                areaText.setText(server.area);
            }else{
                areaText.setVisibility(View.GONE);
            }
        }

        // With no rating scene, the ad path runs at once. Otherwise the rating fragment goes into
        // connected_container, and the message and inner ad wait until the user gives feedback or
        // dismisses it.
        RateDialog rateDialog = StarRateManager.getRateScene(this, "main");
        if (rateDialog == null) {
            connectedMsgText.setVisibility(View.VISIBLE);
            connectedContainer.setVisibility(View.GONE);
            loadInnerAd();
            return;
        }
        connectedContainer.setVisibility(View.VISIBLE);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.connected_container, rateDialog);
        fragmentTransaction.commit();
        rateDialog.setListener(new RateListenerAdapter() {
            @Override
            public void onStarSelected(int star) {
            }

            @Override
            public void onFeedback() {
                AppUtils.sendFeedbackEmail(VpnConnectedResultActivity.this, "card");
                connectedContainer.setVisibility(View.GONE);
                connectedMsgText.setVisibility(View.VISIBLE);
                loadInnerAd();
            }

            @Override
            public void onDismiss() {
                connectedContainer.setVisibility(View.GONE);
                connectedMsgText.setVisibility(View.VISIBLE);
                loadInnerAd();
            }
        });
    }

    @Override
    public void initData() {
        context = this;
        vpnAgent = BeanVpnAgent.getInstance(this);
        // A "connected" ad is offered to ExitAdGate only when AdShowLimiter allows it and the pick
        // is not a native ad; native picks are skipped here.
        if (AdShowLimiter.shouldShow (context, "connected")) {
            AdBase adBase = new BeanAdShow.Builder(this).placements("connected").vpnCountry(AppUtils.getCurrentFlag()).build().pickAd();
            if (adBase!=null && ! (adBase instanceof NativeAdBase)){
                ExitAdGate.tryShowAd (context, adBase);
            }
        }
        flagImage = findViewById(R.id.connected_flag_iv);
        connectedMsgText = findViewById(R.id.connected_msg_tv);

        countryText = findViewById(R.id.server_country_tv);
        areaText = findViewById(R.id.server_area_tv);
        connectedContainer = findViewById(R.id.connected_container);
        adContainer = findViewById(R.id.ad_layout);


        findViewById(R.id.back_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Binds a native ad into adContainer with the connect_inner layout at full width and content
     * height. Any previous ad is unbound and the container cleared first, so only one ad view is
     * present. Its callback reloads the ad once shown, clears adLoading on close and records
     * clicks for onResume. The ad becomes currentAd and adClicked starts false.
     */
    private void showNativeAd(final  AdmobNativeAd ad) {

        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,ConstraintLayout.LayoutParams.WRAP_CONTENT);
        if (currentAd != null) {
            currentAd.unbindView();
        }
        adContainer.removeAllViews();
        ad.populateWithParams(adContainer, R.layout.layout_bean_admob_connect_inner, layoutParams);
        ad.setCallback(new AdCallbacks() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                adLoading = false;
            }

            @Override
            public void onAdShown() {
                super.onAdShown();
                ad.reload();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }


            @Override
            public void onClick() {
                super.onClick();
                adClicked = true;
            }

        });
        currentAd = ad;
        adClicked = false;
    }




    /**
     * Places a banner in banner_ad, using the tag on an existing banner view as its priority. An
     * existing AdMob or Adx banner view is removed only when its tag is an Integer larger than
     * position; otherwise the new banner is refused. Example: shown tag 2 and new position 1
     * replaces it, while shown tag 1 and new position 1 or 2 returns false. It also returns false
     * when banner_ad is absent or the ad is neither banner type.
     */
    private boolean showBannerView(AdBase ad, int position) {
        StatLogger.debug("ad-admobBanner", "showBannerAD : " + ad.getAdUnitId() + " -- priority : " + position);
        // This local container is the banner_ad view, not the adContainer field used for native
        // ads.
        FrameLayout adContainer = findViewById(R.id.banner_ad);
        if (adContainer == null) {
            return false;
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        View oldView = adContainer.findViewById(R.id.admobBannerRootView);
        if (oldView != null) {
            Object priority = oldView.getTag();
            if (priority instanceof Integer && (int) priority > position) {
                adContainer.removeView(oldView);
            } else {
                return false;
            }
        }
        oldView = adContainer.findViewById(R.id.adxBannerRootView);
        if (oldView != null) {
            Object priority = oldView.getTag();
            if (priority instanceof Integer && (int) priority > position) {
                adContainer.removeView(oldView);
            } else {
                return false;
            }
        }

        StatLogger.debug("ad-admobBanner", "showBannerAD : show -- " + ad.getAdUnitId());
        View newView;

        if (ad instanceof AdMobBanner) {
            newView = ((AdMobBanner) ad).getAdView();
            adContainer.addView(newView, layoutParams);
            // The position tag is what the next call compares against.
            newView.setTag(position);
            return true;
        } else if (ad instanceof AdxBanner) {
            newView = ((AdxBanner) ad).getAdView();
            adContainer.addView(newView, layoutParams);
            newView.setTag(position);
            return true;
        }
        return false;
    }



    /**
     * Builds a fresh banner object for the same unit id and stores it in
     * AdConfigManager.adInstances under that id, replacing the entry just shown, and starts its
     * load. Preloaded banners get a fixed size of full screen width by two thirds of that width in
     * dp, for example 360 x 240 on a 360 dp screen. Others get an anchored adaptive size for the
     * current orientation.
     */
    private void createBannerAd(AdBase adBase) {
        if (adBase instanceof AdMobBanner) {
            AdView view = new AdView(this);
            view.setId(R.id.admobBannerRootView);
            int adWidth = (int) (getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density);
            view.setAdSize(adBase.isPreloaded() ?  new AdSize(adWidth,(int) (context.getResources().getDisplayMetrics().widthPixels / context.getResources().getDisplayMetrics().density * 2.0f / 3.0f)) : AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth));
            AdMobBanner  adMob = new AdMobBanner(this,view , adBase.getAdUnitId());
            adMob.setPlacement(adBase.getPlacement());
            adMob.startLoad();
            adMob.setPreloaded(adBase.isPreloaded());
            AdConfigManager.adInstances.put(adBase.getAdUnitId(), adMob);

        } else if (adBase instanceof AdxBanner) {
            PublisherAdView view = new PublisherAdView(this);
            view.setId(R.id.adxBannerRootView);
            int adWidth = (int) (getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density);
            view.setAdSizes(adBase.isPreloaded() ?  new AdSize(adWidth,(int) (context.getResources().getDisplayMetrics().widthPixels / context.getResources().getDisplayMetrics().density * 2.0f / 3.0f)) :
                    AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth));
            AdxBanner ad = new AdxBanner(this,view , adBase.getAdUnitId());
            ad.setPlacement(adBase.getPlacement());
            // Only the Adx path copies the timing tag and id description from the source ad.
            ad.setTimingTag(adBase.getAdType());
            ad.setAdIdDescription(adBase.getAdIdDescription());
            ad.setPreloaded(adBase.isPreloaded());
            ad.startLoad();
            AdConfigManager.adInstances.put(adBase.getAdUnitId(), ad);
        }
    }
    /**
     * Banner agent callback: the banner counts as shown only if showBannerView placed it.
     */
    @Override
    public boolean shouldShow(AdBase ad, int position) {
        return showBannerView(ad, position);
    }

    @Override
    public String getShowKey() {
        return "banner_connected_inner";
    }

    /**
     * Returns true for every flag, so no banner is filtered by country here.
     */
    @Override
    public boolean isAdTypeEnabled(String flag) {
        return true;
    }

    // stays true until a banner has loaded
    boolean reloadOnError = true;
    /**
     * Called by the banner agent when every banner failed. One instant-banner request is made, but
     * only while no banner has loaded and none was requested before.
     */
    @Override
    public void onAllFailed() {
        StatLogger.debug("ad-admobBanner", "onerror");
        if(reloadOnError && !instantBannerRequested) {
            StatLogger.debug("ad-admobBanner", "to ----- reload");
            instantBannerRequested = true;
            new BeanBannerAdAgent(this, true, (int) (getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density * 2.0f / 3.0f), this, true);

        }
    }

    // set once the instant banner request has been made
    boolean instantBannerRequested = false;
    @Override
    public void onPreloadAds(HashMap<Integer, String> result, boolean isInstantBanner) {
        try {
            for(Integer priority : result.keySet()) {
                StatLogger.debug("ad-admobBanner", priority + " ---- " + result.get(priority));
                AdBase adBase = AdConfigManager.adInstances.get(result.get(priority));
                if (adBase != null && adBase.isLoaded()) {
                    if (reloadOnError) {
                        reloadOnError = false;
                    }
                    StatLogger.debug("ad-admobBanner","isload");
                    showBannerView(adBase,priority);
                    createBannerAd(adBase );
                }
            }
            // If a regular result loaded nothing, one instant-banner request is made. The flag
            // caps this at a single request and also blocks the retry in onAllFailed.
            if(reloadOnError && !isInstantBanner && !instantBannerRequested) {
                instantBannerRequested = true;
                StatLogger.debug("ad-admobBanner","instant banner ad");
                new BeanBannerAdAgent(this, true, (int) (getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density * 2.0f / 3.0f), this, true);
            }

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onAdClicked() {

    }
}
