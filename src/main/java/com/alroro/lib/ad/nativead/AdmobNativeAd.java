/*
 * Loads one AdMob unified native ad per instance and renders it into a caller's ViewGroup.
 * startLoad first checks a remote-config device rule. It then builds an AdLoader whose listeners
 * update the shared loading flag, retry count and nativeAd field, and pass clicks, failures and
 * successes to the base class. populateWithParams later wraps a layout in a UnifiedNativeAdView,
 * keeps it in adView and calls bindAdView to fill and register its asset views. reload and
 * destroyNativeAd clear the ad, its image fields and the view, so the next startLoad is not
 * skipped.
 */
package com.alroro.lib.ad.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.alroro.lib.ad.BoolIds;
import com.alroro.lib.ad.DrawableIds;
import com.alroro.lib.ad.TestVariant;
import com.alroro.lib.ad.ViewIds;
import com.alroro.lib.ad.LayoutRes;
import com.alroro.lib.stat.firebase.RemoteConfigManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdmobNativeAd extends NativeAdBase {
    private String placementId;
    private String adType;
    private UnifiedNativeAd nativeAd;
    /**
     * The view most recently built by populateWithParams; the click handler and the icon listener
     * read it, and destroyNativeAd and clearAdView clear it.
     */
    private UnifiedNativeAdView adView;
    /**
     * True from a sent request until a listener reports success or failure; startLoad returns
     * early while it is set.
     */
    private boolean loading = false;
    /**
     * 0 means no background color is applied to a new ad view.
     */
    private int backgroundColor = 0;

    // When true, the SDK returns image assets as drawables instead of URLs
    private boolean preferDrawables = true;

    /**
     * Stores the unit id and type that getAdUnitId and getAdType return; adType "native_adx" makes
     * startLoad send a PublisherAdRequest.
     */
    public AdmobNativeAd(Context context, String placementId, String adType) {
        super(context);
        this.placementId = placementId;
        this.adType = adType;
        resetImages();
    }

    /**
     * Clears the inherited asset bitmaps, URLs and listeners so a later ad does not show, or get
     * updated with, the previous ad's images.
     */
    private void resetImages() {
        iconBitmap = null;
        imageBitmap = null;
        iconListener = null;
        imageListener = null;
        iconUrl = null;
        imageUrl = null;
    }

    // On the listed SDK versions, loading is only allowed for the listed brands
    private boolean isAdmobAllowed() {
        // Loading is allowed when the config is absent, when reading it throws JSONException (for
        // example a missing key), or when the current API level is not listed. Example:
        // limit_sdk_versions [27], API 27, include_brands_device ["abc"]: a device branded "ABC"
        // is allowed by the case-insensitive match, and any other brand is refused.
        JSONObject configObj = RemoteConfigManager.getConfigJson("device_brand_admob_native_ad_limit_config");
        int apiLevel = Build.VERSION.SDK_INT;
        boolean result = false;
        if(configObj != null) {
            try {
                JSONArray limitedSdkVer = configObj.getJSONArray("limit_sdk_versions");
                boolean isApiLimited = false;
                if (limitedSdkVer != null) {
                    for (int i = 0; i < limitedSdkVer.length(); i++) {
                        if (apiLevel == limitedSdkVer.getInt(i)) {
                            isApiLimited = true;
                            break;
                        }
                    }
                }
                if(isApiLimited) {
                    String thisBrand = Build.BRAND;
                    JSONArray includedDevices = configObj.getJSONArray("include_brands_device");
                    if (includedDevices != null) {
                        for (int i = 0; i < includedDevices.length(); i++) {

                            String brand = includedDevices.getString(i);
                            // Empty brand entries are skipped, so they match no device.
                            if(TextUtils.isEmpty(brand))
                                continue;

                            if (brand.equalsIgnoreCase(thisBrand)) {
                                result = true;
                                break;
                            }
                        }
                    }
                } else {
                    result = true;
                }
            } catch (JSONException e) {
                result = true;
            }
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Order matters: loading is cleared and the ad destroyed before startLoad, which would
     * otherwise return early while loading is true or a live ad is held.
     */
    @Override
    public void reload() {
        super.reload();

        resetImages();
        this.loading = false;
        destroyNativeAd();
        startLoad();
    }

    @Override
    public boolean show() {
        // Ads of this class are displayed through populate, so show reports false.
        return false;
    }

    @Override
    public void unbindView() {
    }

    /**
     * Image fields are reset only when an ad existed; adView is cleared in every case, so later
     * click and icon callbacks stop touching the old view.
     */
    public void destroyNativeAd() {
        if(this.nativeAd != null) {
            this.nativeAd.destroy();
            this.nativeAd = null;
            resetImages();
        }

        adView = null;
    }

    public void clearAdView() {
        adView = null;
    }

    @Override
    public boolean isLoaded() {
        // An ad the base class judges expired counts as not loaded, which lets startLoad request a
        // replacement.
        return this.nativeAd != null && !isExpired();
    }

    @Override
    public boolean isLoading() {
        return this.loading;
    }

    @Override
    public void startLoad() {
        super.startLoad();

        // When the device rule refuses loading, no request is made but loading is set, so
        // isLoading reports true and the call ends here.
        if(!isAdmobAllowed()) {
            this.loading = true;
            return;
        }

        // An expired ad is reported and the load is tagged; since isLoaded is then false, loading
        // goes ahead unless a request is already running.
        if(isExpired()) {
            reportCacheExpired();
            setTimingTag("auto_load_after_expired");
        }

        if (loading || isLoaded()) {
            return;
        }

        // Reads the right-to-left flag from resources; AdChoices goes top-right for left-to-right
        // layouts and top-left otherwise.
        boolean isLtr = !(context.getResources().getBoolean(BoolIds.ad_is_right_to_left));
        try {
            AdLoader.Builder builder = new AdLoader.Builder(context, TestVariant.pick(placementId, "ca-app-pub-3940256099942544/2247696110"))
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdClicked() {
                            super.onAdClicked();

                            handleClick();

                            // Click feedback shows the optional progress view and sets the
                            // call-to-action by its tag. No tag or "INVISIBLE" gives INVISIBLE,
                            // "GONE" gives GONE, and any other tag leaves it as it is. The layout
                            // must hold a call-to-action view, since it is used without a null
                            // check.
                            if(adView != null) {
                                View progress = adView.findViewById(ViewIds.progressForwarding);
                                if (progress != null)
                                    progress.setVisibility(View.VISIBLE);

                                TextView callToAction = adView.findViewById(ViewIds.ad_call_to_action);
                                if (callToAction.getTag() == null) {
                                    //if no tag is set, set it to invisible by default
                                    callToAction.setVisibility(View.INVISIBLE);
                                } else {
                                    if (callToAction.getTag().toString().equalsIgnoreCase("INVISIBLE")) {
                                        callToAction.setVisibility(View.INVISIBLE);
                                    } else if (callToAction.getTag().toString().equalsIgnoreCase("GONE")) {
                                        callToAction.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);

                            // loading is cleared before a retry so the nested startLoad is not
                            // skipped. Only network and invalid-request errors are retried, at
                            // most maxRetries times; a successful load resets retryCount to zero.
                            loading = false;
                            handleLoadError(errorCode);
                            if ((errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR || errorCode == AdRequest.ERROR_CODE_INVALID_REQUEST)) {
                                if (AdmobNativeAd.this.retryCount < maxRetries) {
                                    AdmobNativeAd.this.retryCount++;
                                    AdmobNativeAd.this.startLoad();
                                }
                            }
                        }

                        @Override
                        public void onAdLeftApplication() {
                            notifyLeftApp();
                        }
                    }).withNativeAdOptions(new NativeAdOptions.Builder().setMediaAspectRatio(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_LANDSCAPE)
                            .setAdChoicesPlacement(isLtr ? NativeAdOptions.ADCHOICES_TOP_RIGHT : NativeAdOptions.ADCHOICES_TOP_LEFT)
                            .setReturnUrlsForImageAssets(!preferDrawables)
                            .build());

            builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                @Override
                public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                    // While drawables are preferred, an ad without call-to-action text is ignored:
                    // nothing is stored or reported for it, it is destroyed and the load ends.
                    if (unifiedNativeAd != null && (unifiedNativeAd.getCallToAction() != null || !preferDrawables)) {
                        // The accepted ad is kept. When its icon comes without a drawable, the
                        // icon URI is downloaded into iconBitmap in the background, while the load
                        // is already reported as finished below.
                        AdmobNativeAd.this.nativeAd = unifiedNativeAd;
                        NativeAd.Image img = nativeAd.getIcon();
                        if (img != null && img.getDrawable() == null) {
                            iconUrl = img.getUri().toString();
                            downloadIcon();
                        }

                        loading = false;
                        AdmobNativeAd.this.retryCount = 0;
                        onLoadSuccess();
                        notifyLoadFinished();
                    } else {
                        loading = false;
                        if (unifiedNativeAd != null) unifiedNativeAd.destroy();
                    }
                }
            });

            AdLoader adLoader = builder.build();

            // Type "native_adx" uses a PublisherAdRequest; every other type uses a plain
            // AdRequest.
            if(TextUtils.equals(adType, "native_adx"))
                adLoader.loadAd(new PublisherAdRequest.Builder().build());
            else
                adLoader.loadAd(new AdRequest.Builder().build());

            // reportLoadStart is reached only if building and sending the request did not throw; a
            // thrown error is discarded.
            reportLoadStart();
        } catch (Throwable drop) {
        }

        // loading is set after the request is sent, whether or not it threw, so a further
        // startLoad returns early until a listener clears it.
        loading = true;
    }

    @Override
    public String getAdType() {
        return this.adType;
    }

    @Override
    public String getAdUnitId() {
        return this.placementId;
    }

    @Override
    public void bindView(View view) {
        // 不支持
    }

    /**
     * Same as populateWithParams with no layout params, so the parent's existing children are
     * removed first.
     */
    public void populate(ViewGroup parent, int layoutId) {
        populateWithParams(parent, layoutId, null);
    }

    public void populateWithParams(ViewGroup parent, int layoutId, ViewGroup.LayoutParams params) {
        // Layout id 0 selects the library's default native ad layout.
        if(layoutId == 0)
            layoutId = LayoutRes.layout_admob_ad_child;
        // Nothing happens without a loaded ad. If the kept adView is already a child of this
        // parent, it is only rebound with the current ad and no view is created.
        if(nativeAd != null) {
            if(adView != null) {
                if(parent.indexOfChild(adView) != -1) {
                    bindAdView(adView, nativeAd);
                    return;
                }
            }

            // Otherwise a new UnifiedNativeAdView wraps the inflated layout; the layout must
            // contain the headline, body and call-to-action views, which bindAdView uses without
            // null checks.
            UnifiedNativeAdView newAdView = new UnifiedNativeAdView(context);
            newAdView.setId(ViewIds.admobRootView);
            View inflatedNativeAdView = LayoutInflater.from(context).inflate(layoutId, null);
            newAdView.addView(inflatedNativeAdView);
            if(this.backgroundColor != 0)
                newAdView.setBackgroundColor(this.backgroundColor);

            // The view is stored and bound before it is attached to the parent.
            adView = newAdView;
            bindAdView(newAdView, nativeAd);

            // With params the view is appended beside existing children; without them the parent
            // is emptied first so it shows only this ad.
            if(params != null) {
                parent.addView(newAdView, params);
            } else {
                parent.removeAllViews();
                parent.addView(newAdView);
            }
        }
    }

    /**
     * Registers the layout's asset views with the SDK, fills text and icon, then attaches the ad
     * and reports a show; that reporting repeats on every rebind from populateWithParams.
     */
    private void bindAdView(UnifiedNativeAdView adView, UnifiedNativeAd nativeAd) {
        adView.setHeadlineView(adView.findViewById(ViewIds.ad_headline));
        adView.setCallToActionView(adView.findViewById(ViewIds.ad_call_to_action));
        adView.setIconView(adView.findViewById(ViewIds.ad_icon));
        // The media view is optional; when present, it stretches images with FIT_XY and is given
        // the ad's media content.
        MediaView mediaView = adView.findViewById(ViewIds.mediaView);
        if(mediaView != null) {
            mediaView.setImageScaleType(ImageView.ScaleType.FIT_XY);
            mediaView.setMediaContent(nativeAd.getMediaContent());
            adView.setMediaView(mediaView);
        }
        adView.setBodyView(adView.findViewById(ViewIds.ad_body));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.findViewById(ViewIds.ad_body)).setText(nativeAd.getBody());

        // An ad with no call-to-action text hides that view with GONE; otherwise the view is made
        // visible and, if it is a TextView, given the text.
        View callToAction = adView.getCallToActionView();
        if (nativeAd.getCallToAction() == null) {
            callToAction.setVisibility(View.GONE);
        } else {
            callToAction.setVisibility(View.VISIBLE);
            if (callToAction instanceof TextView) {
                ((TextView) callToAction).setText(nativeAd.getCallToAction());
            }
        }

        // The optional progress view starts hidden: GONE with no tag, INVISIBLE with any tag.
        View progress = adView.findViewById(ViewIds.progressForwarding);
        if(progress != null) {
            if(progress.getTag() == null) {
                //if no tag is set, set it to gone by default
                progress.setVisibility(View.GONE);
            } else {
                progress.setVisibility(View.INVISIBLE);
            }
        }

        ImageView iconView = (ImageView) adView.getIconView();
        if (iconView != null) {
            // With drawables, a missing icon shows the loading placeholder resource instead.
            if(this.preferDrawables) {
                if (nativeAd.getIcon() == null) {
                    ((ImageView) adView.getIconView()).setImageResource(DrawableIds.native_ad_load_icon);
                } else {
                    ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
                }
            } else {
                // With URLs, a downloaded bitmap is shown at once and no URL hides the icon. A
                // pending download shows the placeholder and registers an icon listener that swaps
                // in the bitmap later, replacing any earlier listener.
                if (this.iconBitmap != null) {
                    iconView.setVisibility(View.VISIBLE);
                    iconView.setImageBitmap(iconBitmap);
                } else if (TextUtils.isEmpty(iconUrl)) {
                    iconView.setVisibility(View.GONE);
                } else {
                    iconView.setVisibility(View.VISIBLE);
                    ((ImageView) adView.getIconView()).setImageResource(DrawableIds.native_ad_load_icon);
                    setIconListener(new AdIconCallback() {
                        @Override
                        public void onIconLoaded(NativeAdBase nativeAdBase, Bitmap bitmap) {
                            // Writes to the view this call bound (the parameter, not the
                            // adView field), and only while the ad and the adView field exist.
                            if(AdmobNativeAd.this.nativeAd != null && AdmobNativeAd.this.adView != null) {
                                ((ImageView) adView.getIconView()).setImageBitmap(iconBitmap);
                            }
                        }
                    });
                }
            }
        }

        // Assign native ad object to the native view.
        adView.setNativeAd(nativeAd);

        // reportShowSuccess and notifyReady run each time a view is bound.
        reportShowSuccess();
        notifyReady();
    }
}
