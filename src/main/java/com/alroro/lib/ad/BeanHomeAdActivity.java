/*
 * Full-screen page for a loaded HomeInterstitialAd looked up by the home_ad_id extra in
 * AdConfigManager.adInstances. Layout type 3 gets the image layout; types 2, 4, 5 and 6, or a
 * native ad missing its icon or image bitmap, finish the activity at once, and any other type gets
 * the native layout. Once shown, the ad is notified ready and suspended. A back press or the close
 * view unbinds it, notifies closed, clears its listener, unsuspends it and reloads it.
 */
package com.alroro.lib.ad;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alroro.lib.ad.base.AdBase;
import com.alroro.lib.ad.interstitial.HomeInterstitialAd;

import java.util.Map;

public class BeanHomeAdActivity extends Activity implements View.OnClickListener {
    private HomeInterstitialAd homeAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing or unknown id gives a null ad, which fails the instanceof check and leads to
        // finish().
        String adId = getIntent().getStringExtra("home_ad_id");
        try {
            Map<String, AdBase> adInstances = AdConfigManager.adInstances;
            AdBase ad = adInstances.get(adId);
            // Only an ad that has already loaded is shown; anything else finishes.
            if (ad instanceof HomeInterstitialAd && ad.isLoaded()) {
                homeAd = (HomeInterstitialAd) ad;

                // 这些布局类型不展示
                if (homeAd.layoutType == 4
                        || homeAd.layoutType == 5
                        || homeAd.layoutType == 6
                        || homeAd.layoutType == 2) {
                    finish();
                    return;
                }

                // 图片布局
                if (homeAd.layoutType == 3) {
                    setContentView(LayoutRes.activity_home_ad_three);
                    bindImageLayout();
                } else {
                    // The native layout needs both the icon and the main image bitmaps.
                    if (homeAd.iconBitmap == null || homeAd.imageBitmap == null) {
                        finish();
                        return;
                    } else {
                        setContentView(LayoutRes.activity_home_ad_one);
                        // Optional drawable looked up by name in the app's package; 0 means absent
                        // and the layout's own background stays.
                        int bgId = getResources().getIdentifier("native_ad_page_bg1",
                                "drawable", getPackageName());
                        if (bgId != 0) {
                            View adContainerLayout = findViewById(ViewIds.homeAdContainer);
                            adContainerLayout.setBackgroundResource(bgId);
                        }
                    }
                    bindNativeLayout();
                }

                // Reached only after a layout was bound; the suspension set here is lifted in
                // onBackPressed.
                homeAd.notifyReady();
                homeAd.setSuspended(true);
                return;
            }
        } catch (Exception e) {
        }
        // Reached for a missing ad, an unloaded ad or any exception swallowed above.
        finish();
    }

    private void bindImageLayout() {
        View closeView = findViewById(ViewIds.closeAdImageView);
        closeView.setOnClickListener(this);

        ImageView adView = findViewById(ViewIds.adImageView);
        adView.setImageBitmap(homeAd.imageBitmap);

        // In the image layout the whole image is the bound view.
        homeAd.bindView(adView);
    }

    private void bindNativeLayout() {
        ImageView iconImageView = findViewById(ViewIds.imageViewAdIcon);
        TextView titleTextView = findViewById(ViewIds.textViewAppName);
        TextView bodyTextView = findViewById(ViewIds.textViewAppDesc);
        TextView callToActionView = findViewById(ViewIds.textViewAction);
        View closeView = findViewById(ViewIds.closeAdImageView);
        closeView.setOnClickListener(this);

        titleTextView.setText(homeAd.headlineText);
        bodyTextView.setText(homeAd.bodyText);
        callToActionView.setText(homeAd.ctaText);
        iconImageView.setImageBitmap(homeAd.iconBitmap);

        // In the native layout only the call-to-action text is bound to the ad.
        homeAd.bindView(callToActionView);

        int actionBg = getResources().getIdentifier("native_ad_btn",
                "drawable", getPackageName());
        if (actionBg != 0) {
            // The app may supply a native_ad_btn drawable; without one the button keeps its layout
            // background.
            callToActionView.setBackgroundResource(actionBg);
        }

        //shadow
        ImageView shadowImageView = findViewById(ViewIds.imageViewAdPicShadow);
        // The shadow view and the main picture show the same bitmap.
        shadowImageView.setImageBitmap(homeAd.imageBitmap);

        ImageView picImageView = findViewById(ViewIds.imageViewAdPic);
        picImageView.setImageBitmap(homeAd.imageBitmap);
    }

    @Override
    public void onBackPressed() {
        if (homeAd != null) {
            homeAd.unbindView();

            homeAd.notifyClosed();
            homeAd.setEventListener(null);
            homeAd.setSuspended(false);
            homeAd.reload();
            // Clearing homeAd keeps a second back press from repeating the teardown and reload.
            homeAd = null;
        }

        // Exceptions from the default back handling are swallowed.
        try {
            super.onBackPressed();
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
        // Only the close view is handled; it runs the same teardown as the back key.
        if (v.getId() == ViewIds.closeAdImageView) {
            onBackPressed();
        }
    }
}
