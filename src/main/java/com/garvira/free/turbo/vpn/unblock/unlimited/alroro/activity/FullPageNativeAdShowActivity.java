/*
 * Shows a full-screen native ad taken from the ad pool for a placement. It ends with
 * RESULT_CANCELED when no native ad is loaded and RESULT_OK when the user closes it. AdMob ads are
 * inflated into the root layout with the placeholder views hidden. Other native ads fill this
 * screen's own icon, image, text and action views. The adClicked flag ties the lifecycle together:
 * after a click, onResume binds the ad again, while onStop reloads only when the VPN is running
 * and no click happened.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.activity;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ContentLoadingProgressBar;

import com.alroro.lib.BeanVpnAgent;
import com.alroro.lib.ad.BeanAdShow;
import com.alroro.lib.ad.base.AdBase;
import com.alroro.lib.ad.base.AdCallbacks;
import com.alroro.lib.ad.base.AdEventListener;
import com.alroro.lib.ad.image.ImageLoader;
import com.alroro.lib.ad.nativead.AdmobNativeAd;
import com.alroro.lib.ad.nativead.NativeAdBase;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;

import app.util.ExitAdGate;

/**
 * 全屏原生广告展示界面。
 */
public class FullPageNativeAdShowActivity extends BaseActivity {

    /* 控件 */
    private TextView actionView;
    private ImageView adImageView;
    private TextView appDescView;
    private ImageView adIconView;
    private TextView appNameView;
    private ContentLoadingProgressBar progressBar;
    private FrameLayout adChoiceLayout;

    private ConstraintLayout rootView;
    private Space actionSpace;
    private Space adSpaceView;

    /**
     * Holds the ad that is currently bound, or null before any bind. onResume closes the page if
     * this is null or not loaded.
     */
    private NativeAdBase adView;
    /**
     * Set by the click callback and cleared on every bind. It decides whether onResume rebinds and
     * whether onStop reloads.
     */
    private boolean adClicked = false;

    /**
     * Used only for non-AdMob ads. The progress bar stays hidden here and appears only after a
     * click.
     */
    private void showAdViews() {
        adImageView.setVisibility(View.VISIBLE);
        adIconView.setVisibility(View.VISIBLE);
        appNameView.setVisibility(View.VISIBLE);
        appDescView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        adChoiceLayout.setVisibility(View.VISIBLE);
        actionSpace.setVisibility(View.VISIBLE);
        actionView.setVisibility(View.VISIBLE);
    }

    private void hideAdViews() {
        adImageView.setVisibility(View.INVISIBLE);
        adIconView.setVisibility(View.INVISIBLE);
        appNameView.setVisibility(View.INVISIBLE);
        appDescView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        adChoiceLayout.setVisibility(View.INVISIBLE);
        actionSpace.setVisibility(View.INVISIBLE);
        actionView.setVisibility(View.INVISIBLE);
    }

    public void closePage(View view) {
        try {
            // Any failure while finishing is swallowed, so closing never throws.
            setResult(RESULT_OK);
            finish();
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    /**
     * On a click, the ad is unbound and the action button is replaced by the spinner. Only
     * non-AdMob ads reload at this point.
     */
    private AdEventListener adClickListener = new AdCallbacks() {
        @Override
        public void onClick() {
            adClicked = true;
            adView.unbindView();
            actionView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            if (!(adView instanceof AdmobNativeAd)) {
                adView.reload();
            }
        }

    };

    @Override
    protected void onDestroy() {
        // Listeners are cleared so that no ad callback reaches this activity after it is
        // destroyed.
        if (adView != null) {
            adView.setIconListener(null);
            adView.setImageListener(null);
            adView.setEventListener(null);
        }
        if (adView instanceof AdmobNativeAd) {
            AdmobNativeAd nativeAd = (AdmobNativeAd) adView;
            nativeAd.clearAdView();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the ad is missing or no longer loaded when the page becomes visible, the page closes
        // as cancelled.
        if (adView == null || !adView.isLoaded()) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            /* 广告被点击过后返回时，重新绑定广告。 */
            if (adClicked) {
                bindAd(adView);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // AdChoices views are dropped on stop. For non-AdMob ads, the next bind clears this layout
        // again.
        if (adChoiceLayout.getChildCount() > 0) {
            adChoiceLayout.removeAllViews();
        }

        /* VPN正在运行且广告未被点击时调用。 */
        if (BeanVpnAgent.getInstance(this).isVpnRunning() && !adClicked) {
            if (adView != null) {
                adView.reload();
            }
        }
    }

    @Override
    public void initViews() {
        String placement = getIntent().getStringExtra("placement");
        // A missing or empty "placement" extra falls back to "return_app".
        if (TextUtils.isEmpty(placement)) {
            placement = "return_app";
        }
        AdBase adBase = BeanAdShow.getFirstLoadedAd(placement);
        // A null result or a non-native ad both fail this test. The page then closes as cancelled
        // without recording a show time.
        if (!(adBase instanceof NativeAdBase)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        } else {
            // bindAd uses the view fields, so it depends on initData having assigned them before
            // this runs.
            bindAd((NativeAdBase) adBase);
        }

        ExitAdGate.recordShowTime();
    }

    @Override
    public void initData() {
        rootView = findViewById(R.id.rootView);
        adImageView = findViewById(R.id.imageViewAdPic);
        adIconView = findViewById(R.id.imageViewAdIcon);
        appNameView = findViewById(R.id.textViewAppName);
        appDescView = findViewById(R.id.textViewAppDesc);
        actionView = findViewById(R.id.textViewAction);
        progressBar = findViewById(R.id.progressForwardingAd);
        adChoiceLayout = findViewById(R.id.adChoiceLayout);
        actionSpace = findViewById(R.id.actionSpace);
        adSpaceView = findViewById(R.id.adSpaceView);
    }

    private void bindAd(NativeAdBase nativeAd) {
        // The previous ad is unbound first. This is what lets onResume rebind the same ad after a
        // click.
        if (adView != null)
            adView.unbindView();

        // A view with id admobRootView left over from an earlier bind is removed from rootView, so
        // repeated binds don't stack copies.
        View admobRootView = findViewById(R.id.admobRootView);
        if (null != admobRootView) {
            rootView.removeView(admobRootView);
        }

        if (nativeAd instanceof AdmobNativeAd) {
            hideAdViews();
            // The inflated AdMob layout takes the adSpaceView placeholder's layout params, so it
            // fills that slot.
            ViewGroup.LayoutParams lp = adSpaceView.getLayoutParams();
            ((AdmobNativeAd) nativeAd).populateWithParams(rootView, R.layout.layout_return_admob_install, lp);
            nativeAd.setEventListener(adClickListener);
            adClicked = false;

        } else {
            showAdViews();
            adChoiceLayout.removeAllViews();
            appNameView.setText(nativeAd.headlineText);
            // An empty body hides the description instead of leaving blank text.
            if (!TextUtils.isEmpty(nativeAd.bodyText))
                appDescView.setText(nativeAd.bodyText);
            else
                appDescView.setVisibility(View.INVISIBLE);

            actionView.setText(nativeAd.ctaText);

            // An already decoded bitmap is used first. A null or recycled one falls back to
            // loading from the URL.
            if (null != nativeAd.iconBitmap && !nativeAd.iconBitmap.isRecycled()) {
                adIconView.setImageBitmap(nativeAd.iconBitmap);
            } else {
                ImageLoader.loadIcon(this, nativeAd.iconUrl, adIconView);
            }

            if (null != nativeAd.imageBitmap && !nativeAd.imageBitmap.isRecycled()) {
                adImageView.setImageBitmap(nativeAd.imageBitmap);
            } else {
                ImageLoader.loadIconOrDefault(this, nativeAd.imageUrl, adImageView);
            }

            // On this path, only the action view is bound for clicks.
            nativeAd.bindView(actionView);

            adClicked = false;
            nativeAd.setEventListener(adClickListener);

        }

        this.adView = nativeAd;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_full_native_ad_view;
    }
}
